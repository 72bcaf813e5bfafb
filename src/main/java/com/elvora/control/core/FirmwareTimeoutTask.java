/*
 * Timer task that runs when the firmware timer fires. If an update is still flagged or its thread
 * is still set, it cancels the update, logs an error and reports the timed-out code to the
 * SetupService.
 */
package com.elvora.control.core;

import android.util.Log;

import com.elvora.control.ErrorCodes;

import java.util.TimerTask;

class FirmwareTimeoutTask extends TimerTask
{	
	final SetupService controller;
	
	public FirmwareTimeoutTask(SetupService aController)
	{
		super();
		
		controller = aController;
	}
	
	@Override
	public void run()
	{
		// Exceptions are caught here so that a failure while cancelling or notifying does not
		// escape run and end the timer's thread.
		try
		{
			// See if the process was already started 
			if(SetupService.firmwareUpdating || controller.firmwareThread != null)
			{ 
				// Abort the firmware update
				controller.cancelFirmwareUpdate();
				
				controller.logger.error("---- Firmware update timed out, unknown error!!!");

				controller.notifyFirmwareFinished(ErrorCodes.firmwareUpdateTimedOut);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("UEI.SmartControl.ZTE", e.toString()); 
		}
	}
}
