package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IACStateChangedCallback
    extends IInterface
{
    /**
     * Either array arrives null when the sender wrote a null typed array.
     */
    public abstract void statesChanged(int deviceID, AirConState[] states, AirConWidgetStatus[] widgetStatuses)
        throws RemoteException;
}
