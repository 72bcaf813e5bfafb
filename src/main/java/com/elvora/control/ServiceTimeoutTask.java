/*
 * Timer task that releases the service's self-binding when its delay expires. It acts only if the
 * binding is still connected and its generation still equals Service.timerGeneration; it then sets
 * stopping so later onUnbind calls only log.
 */
package com.elvora.control;

import android.util.Log;

import java.util.TimerTask;

class ServiceTimeoutTask extends TimerTask
{
	final Service service;
	public int generation = 0;
	public ServiceTimeoutTask(Service s, int g)
	{
		service = s;
		generation = g;
	}
    @Override
    public void run()
    {
		if(Service.internalBinder != null)
		{
			Log.d("Acme.SmartControl.Partner", "Internal timer expired: " + generation);
			
			// Only the most recently scheduled timer releases the internal binding
			if (generation == Service.timerGeneration)
			{
				Service.stopping = true;
				try{
				service.unbindInternalService();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e("Acme.SmartControl.Partner", ex.toString());
				}
			}						
		}
    }
}
