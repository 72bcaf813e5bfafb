/*
 * Runnable that shows a long toast with the given text, using the service as context;
 * Service.showToast posts it to the main thread, and exceptions are logged.
 */
package com.elvora.control;

import android.util.Log;
import android.widget.Toast;

class ShowToastTask implements Runnable
{
	final Service service;
	private final String message;
	
	ShowToastTask(Service _service, String txt)
	{
		service = _service;
		message = txt;
	}
	@Override
    public void run()
    {
    	try
    	{
    	Toast.makeText(service, this.message, Toast.LENGTH_LONG).show();
    	}
    	catch (Exception ex)
    	{
			Log.e("Acme.SmartControl.Partner", ex.toString());
    	}
    }
}
