/*
 * Carries air-conditioner state updates across a Binder connection: a sender passes a device id
 * with arrays of AirConState and AirConWidgetStatus, and a subclass of Stub receives them in
 * statesChanged. asInterface returns the local Stub for a same-process binder and otherwise wraps
 * the binder in ACStateChangedCallbackProxy. onTransact unpacks each incoming parcel in the fixed
 * order int, state array, status array, so the sending side has to write the parcel in exactly
 * that order.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IACStateChangedCallback
    extends IInterface
{
    public abstract void statesChanged(int deviceID, AirConState[] states, AirConWidgetStatus[] widgetStatuses)
        throws RemoteException;

public abstract class Stub extends Binder implements IACStateChangedCallback {
    /**
     * Both sides must use this exact string, because enforceInterface rejects any parcel stamped
     * with a different descriptor.
     */
    private static final String DESCRIPTOR = "com.elvora.control.IACStateChangedCallback";
    static final int TRANSACTION_statesChanged = 1;

    public Stub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IACStateChangedCallback asInterface(IBinder binder) {
        IACStateChangedCallback callback;
        if(binder == null) {
            callback = null;
        }
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process match returns the Stub itself, so calls run directly without going
            // through a parcel.
            if((localInterface != null) && ((localInterface instanceof IACStateChangedCallback))) {
                callback = ((IACStateChangedCallback)localInterface);
            }
            else {
                callback = new ACStateChangedCallbackProxy(binder);
            }
        }

        return callback;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        switch(code) {
            case TRANSACTION_statesChanged: {
                data.enforceInterface(DESCRIPTOR);
                // Both arrays are rebuilt through each class's CREATOR, and nothing is written to
                // reply.
                this.statesChanged(data.readInt(), (AirConState[]) data.createTypedArray(AirConState.CREATOR), (AirConWidgetStatus[]) data.createTypedArray(AirConWidgetStatus.CREATOR));
                handled = true;
                break;
            }
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                handled = true;
                break;
            }
            default: {
                return super.onTransact(code, data, reply, flags);
            }
        }

        return handled;
    }
}
}
