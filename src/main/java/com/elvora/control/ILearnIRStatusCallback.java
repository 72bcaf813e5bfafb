package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * learnIRCompleted is transaction 1 and learnIRReady is 2, the reverse of declaration order.
 */
public abstract interface ILearnIRStatusCallback
    extends IInterface
{

    public abstract void learnIRReady(int idx) throws RemoteException;

    public abstract void learnIRCompleted(int result) throws RemoteException;
}
