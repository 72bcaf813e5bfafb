/*
 * Binder proxy that tells a remote callback setup is ready. QSSetupIsReady writes the interface
 * token and a status int and sends them one-way, so the caller never waits for a reply or reads
 * one.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class SetupReadyCallbackProxy implements ISetupReadyCallback
{
	SetupReadyCallbackProxy(IBinder r)
	{
		binder=r;
	}
	private IBinder binder;
	@Override
	public void QSSetupIsReady(int status) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			// This token has to match the descriptor the receiving side checks; getDescriptor
			// below returns the same string.
			_data.writeInterfaceToken("com.elvora.control.ISetupReadyCallback");
			_data.writeInt(status);
			binder.transact(Stub.TRANSACTION_QSSetupIsReady, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
	public String getDescriptor()
	{
		return "com.elvora.control.ISetupReadyCallback";
	}
	@Override
	public IBinder asBinder()
	{
		return binder;
	}
}
