/*
 * Binder interface that tells a client the device list has changed; devicesChanged takes no
 * arguments and returns nothing. Stub is the receiving side. Its constructor registers it under
 * DESCRIPTOR, which lets asInterface give same-process callers the object itself, and onTransact
 * turns transaction 1 into a devicesChanged call. Both sides must use the same descriptor string
 * and the same transaction code.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IControlCallback extends IInterface
{
    public abstract void devicesChanged() throws RemoteException;

public abstract class Stub extends Binder implements IControlCallback {
    private static final String DESCRIPTOR = "com.elvora.control.IControlCallback";
    /**
     * Equal to IBinder.FIRST_CALL_TRANSACTION, the first code available for interface methods.
     */
    static final int TRANSACTION_devicesChanged = 1;

    public Stub() {
        // Without this registration, queryLocalInterface would return null and even same-process
        // callers would get a proxy.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A same-process binder returns the local object, and any other is
     * wrapped in a proxy.
     */
    public static IControlCallback asInterface(IBinder binder) {
        IControlCallback callback;
        if(binder == null) {
            callback = null;
        }
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if((localInterface != null) && ((localInterface instanceof IControlCallback))) {
                callback = ((IControlCallback)localInterface);
            }
            else {
                callback = new ControlCallbackProxy(binder);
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
        boolean handled = true;
        switch(code) {
            // This is the descriptor query (IBinder.INTERFACE_TRANSACTION). It writes the
            // descriptor and needs no interface check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_devicesChanged: {
                // A parcel with a different interface token is rejected before devicesChanged
                // runs. No arguments follow the token.
                data.enforceInterface(DESCRIPTOR);
                // Nothing is written to reply, so the caller gets no result data back.
                this.devicesChanged();
                break;
            }
            default: {
                // Binder's own handling covers its other built-in codes and returns false for
                // unknown ones.
                handled = super.onTransact(code, data, reply, flags);
            }
        }

        return handled;
    }
}
}
