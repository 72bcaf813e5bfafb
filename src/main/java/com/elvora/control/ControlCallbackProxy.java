/*
 * Binder proxy that tells a remote control callback the device list has changed. devicesChanged
 * sends only the interface token, one-way, so the call carries no arguments and reads no reply.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ControlCallbackProxy implements IControlCallback
{
	ControlCallbackProxy(IBinder r)
	{
		binder=r;
	}
	private IBinder binder;
	public String getDescriptor()
	{
		return "com.elvora.control.IControlCallback";
	}
	@Override
	public IBinder asBinder()
	{
		return binder;
	}
	@Override
	public void devicesChanged() throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.IControlCallback");
			binder.transact(Stub.TRANSACTION_devicesChanged, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
}
