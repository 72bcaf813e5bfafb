/*
 * Binder proxy that reports firmware update progress and the final result to a remote callback.
 * Each method writes the interface token and one int, then sends a one-way transaction under its
 * own code. Neither method blocks for a reply or reads one.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class FirmwareUpdateCallbackProxy implements IFirmwareUpdateCallback
{
	FirmwareUpdateCallbackProxy(IBinder r)
	{
		binder=r;
	}
	private IBinder binder;
	public String getDescriptor()
	{
		return "com.elvora.control.IFirmwareUpdateCallback";
	}
	@Override
	public IBinder asBinder()
	{
		return binder;
	}
	@Override
	public void updateFinished(int result) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.IFirmwareUpdateCallback");
			_data.writeInt(result);
			binder.transact(Stub.TRANSACTION_updateFinished, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
	@Override
	public void updateProgress(int progress) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.IFirmwareUpdateCallback");
			_data.writeInt(progress);
			// Same shape as updateFinished but under a different transaction code, so the receiver
			// tells progress from completion by that code alone. No range is checked on progress
			// here.
			binder.transact(Stub.TRANSACTION_updateProgress, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
}
