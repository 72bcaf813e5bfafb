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
	public void updateFinished(int code) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.IFirmwareUpdateCallback");
			_data.writeInt(code);
			binder.transact(2, _data, null, IBinder.FLAG_ONEWAY);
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
			binder.transact(1, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
}
