/*
 * Defines a Binder callback with one method that reports setup readiness as an int status. Stub is
 * the receiving side: a subclass implements QSSetupIsReady, and onTransact turns transaction 1
 * into that call once the interface token matches. asInterface turns a binder from the other side
 * into an object that can be called directly, so callers never build parcels themselves.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISetupReadyCallback extends IInterface
{
    public abstract void QSSetupIsReady(int status) throws RemoteException;

public abstract class Stub extends Binder implements ISetupReadyCallback {
    /**
     * Both sides must use the same descriptor string, because enforceInterface and
     * queryLocalInterface compare against it.
     */
    private static final String DESCRIPTOR = "com.elvora.control.ISetupReadyCallback";
    /**
     * Transaction code 1 equals IBinder.FIRST_CALL_TRANSACTION, the first code free for interface
     * methods.
     */
    static final int TRANSACTION_QSSetupIsReady = 1;

    public Stub() {
        // Registering this object under the descriptor is what lets queryLocalInterface find it
        // when the caller is in the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A same-process binder returns the local object; otherwise a proxy
     * carries the calls across processes.
     */
    public static ISetupReadyCallback asInterface(IBinder binder) {
        ISetupReadyCallback callback;
        if(binder == null) {
            callback = null;
        }
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if((localInterface != null) && ((localInterface instanceof ISetupReadyCallback))) {
                callback = ((ISetupReadyCallback)localInterface);
            }
            else {
                callback = new SetupReadyCallbackProxy(binder);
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
            // descriptor with no interface check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_QSSetupIsReady: {
                // A parcel written for another interface throws SecurityException here, before any
                // argument is read.
                data.enforceInterface(DESCRIPTOR);
                // One int argument is read after the interface token, and no reply is written.
                this.QSSetupIsReady(data.readInt());
                break;
            }
            default: {
                // Binder's default handling covers the other codes and gives false for codes it
                // does not know.
                handled = super.onTransact(code, data, reply, flags);
            }
        }

        return handled;
    }
}
}
