package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * On the wire, updateProgress is transaction 1 and updateFinished is 2.
 */
public abstract interface IFirmwareUpdateCallback
    extends IInterface
{
    public abstract void updateProgress(int progress)
        throws RemoteException;
    public abstract void updateFinished(int result) throws RemoteException;
}
