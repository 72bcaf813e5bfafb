/*
 * Client-side binder proxy that passes air-conditioner state changes to a remote callback.
 * statesChanged packs the device ID and both typed arrays into a Parcel and sends them one-way, so
 * nothing is read back.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ACStateChangedCallbackProxy implements IACStateChangedCallback
{
	ACStateChangedCallbackProxy(IBinder r)
	{
		binder=r;
	}
	private IBinder binder;
	public String getDescriptor()
	{
		return "com.elvora.control.IACStateChangedCallback";
	}
	@Override
	public IBinder asBinder()
	{
		return binder;
	}
	@Override
	public void statesChanged(int deviceID, AirConState[] states, AirConWidgetStatus[] widgetsState) throws RemoteException
	{
		Parcel _data = Parcel.obtain();
		try
		{
			_data.writeInterfaceToken("com.elvora.control.IACStateChangedCallback");
			_data.writeInt(deviceID);
			_data.writeTypedArray(states, 0);
			_data.writeTypedArray(widgetsState, 0);
			// A null reply Parcel with FLAG_ONEWAY lets transact return without waiting. The
			// receiver must read the token, the int and the two arrays in this same order.
			binder.transact(Stub.TRANSACTION_statesChanged, _data, null, IBinder.FLAG_ONEWAY);
		}
		finally
		{
			_data.recycle();
		}
	}
}
