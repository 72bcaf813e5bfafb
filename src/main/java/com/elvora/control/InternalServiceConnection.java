/*
 * Receives the result of the service binding to itself and stores it in the static
 * Service.internalBinder. unbindInternalService and ServiceTimeoutTask read that field and only
 * unbind while it is non-null. A disconnect clears it, so a later timer expiry skips the unbind.
 */
package com.elvora.control;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class InternalServiceConnection implements ServiceConnection
{
	final Service service;
	InternalServiceConnection(Service s)
	{
		service = s;
	}
	@Override
    public void onServiceConnected(ComponentName className, IBinder iservice) {
        // This is called when the connection with the service has been
        // established.
    	Service.internalBinder = iservice;
        	// The stored binder is not used for calls; this same connection object is what
        	// unbindService later receives.
        	service.logger.debug("Internal service binding...");
    }

	@Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
    			Service.internalBinder = null;
    }
}
