/*
 * Binder proxy that reports IR learning status to a remote callback. learnIRReady and
 * learnIRCompleted each send the interface token and one status int as a one-way transaction, and
 * differ only in the transaction code.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class LearnIRStatusCallbackProxy implements ILearnIRStatusCallback
{
	LearnIRStatusCallbackProxy(IBinder r)
	{
		binder=r;
	}
	private IBinder binder;
	public String getDescriptor()
	{
		return "com.elvora.control.ILearnIRStatusCallback";
	}
	@Override
	public IBinder asBinder()
	{
		return binder;
	}
	@Override
	public void learnIRCompleted(int status) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.ILearnIRStatusCallback");
			_data.writeInt(status);
			binder.transact(Stub.TRANSACTION_learnIRCompleted, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
	@Override
	public void learnIRReady(int status) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.ILearnIRStatusCallback");
			_data.writeInt(status);
			// Being one-way, this returns without waiting for the receiver to handle it. A dead
			// receiver still surfaces as a RemoteException thrown from transact.
			binder.transact(Stub.TRANSACTION_learnIRReady, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
}
