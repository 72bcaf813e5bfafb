/*
 * Tells a listener over Binder when infrared learning is ready and when it has completed, and each
 * event carries one int. A Stub subclass implements both methods. asInterface returns the local
 * Stub for a same-process binder or a LearnIRStatusCallbackProxy for a remote one, and onTransact
 * verifies the descriptor before reading the int and dispatching by transaction code.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ILearnIRStatusCallback
    extends IInterface
{

    public abstract void learnIRReady(int status) throws RemoteException;

    public abstract void learnIRCompleted(int result) throws RemoteException;

public abstract class Stub extends Binder implements ILearnIRStatusCallback {
    private static final String DESCRIPTOR = "com.elvora.control.ILearnIRStatusCallback";
    /**
     * The numbering runs opposite to the method order in the interface: learnIRCompleted is 1 and
     * learnIRReady is 2, and the proxy has to send these same codes.
     */
    static final int TRANSACTION_learnIRCompleted = 1;
    static final int TRANSACTION_learnIRReady = 2;

    public Stub() {
        this.attachInterface(this, DESCRIPTOR);
    }

    public static ILearnIRStatusCallback asInterface(IBinder binder) {
        ILearnIRStatusCallback callback;
        if(binder == null) {
            callback = null;
        }
        else {
            // queryLocalInterface finds the object registered by attachInterface in the
            // constructor, so in-process callers get it without a proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if((localInterface != null) && ((localInterface instanceof ILearnIRStatusCallback))) {
                callback = ((ILearnIRStatusCallback)localInterface);
            }
            else {
                callback = new LearnIRStatusCallbackProxy(binder);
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
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }
            case TRANSACTION_learnIRCompleted: {
                data.enforceInterface(DESCRIPTOR);
                this.learnIRCompleted(data.readInt());
                break;
            }
            case TRANSACTION_learnIRReady: {
                data.enforceInterface(DESCRIPTOR);
                this.learnIRReady(data.readInt());
                break;
            }
            default: {
                // Codes outside this interface fall through to Binder, and its result becomes the
                // return value.
                handled = super.onTransact(code, data, reply, flags);
            }
        }

        return handled;
    }
}
}
