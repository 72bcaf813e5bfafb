/*
 * Reports firmware update progress and completion over Binder to a Stub subclass that implements
 * updateProgress and updateFinished. asInterface returns the same-process Stub directly or wraps a
 * remote binder in FirmwareUpdateCallbackProxy. onTransact dispatches on the transaction code,
 * checks the descriptor, reads one int and calls the matching method.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IFirmwareUpdateCallback
    extends IInterface
{
    public abstract void updateProgress(int progress)
        throws RemoteException;
    public abstract void updateFinished(int result) throws RemoteException;

public abstract class Stub extends Binder implements IFirmwareUpdateCallback {
    private static final String DESCRIPTOR = "com.elvora.control.IFirmwareUpdateCallback";
    /**
     * These codes are the wire contract with the proxy: progress is 1 and finished is 2, and both
     * sides must agree on them.
     */
    static final int TRANSACTION_updateFinished = 2;
    static final int TRANSACTION_updateProgress = 1;

    public Stub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IFirmwareUpdateCallback asInterface(IBinder binder) {
        IFirmwareUpdateCallback callback;
        if(binder == null) {
            callback = null;
        }
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if((localInterface != null) && ((localInterface instanceof IFirmwareUpdateCallback))) {
                callback = ((IFirmwareUpdateCallback)localInterface);
            }
            else {
                callback = new FirmwareUpdateCallbackProxy(binder);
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
        // handled starts true because each known code is fully served here, and only the default
        // branch can turn it false, by passing on Binder's answer.
        boolean handled = true;
        switch(code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_updateProgress: {
                data.enforceInterface(DESCRIPTOR);
                // The int is passed on unchanged, and its range and meaning are left to the
                // implementing subclass.
                this.updateProgress(data.readInt());
                break;
            }
            case TRANSACTION_updateFinished: {
                data.enforceInterface(DESCRIPTOR);
                this.updateFinished(data.readInt());
                break;
            }
            default: {
                handled = super.onTransact(code, data, reply, flags);
            }
        }

        return handled;
    }
}
}
