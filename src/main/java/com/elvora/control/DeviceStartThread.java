/*
 * Reloads the service's device manager on a separate thread, printing and logging any Throwable
 * instead of letting it escape.
 */
package com.elvora.control;

class DeviceStartThread extends Thread
{
	final Service service;
	DeviceStartThread(Service svc)
	{
		super();
		service = svc;
	}
	@Override
	public void run()
	{
		try
		{
			if (service.deviceManager != null)
				service.deviceManager.reload();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			service.logger.logException(t);
		}
	}
}
