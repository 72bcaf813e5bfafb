/*
 * Checks the blaster status every 5 ms for up to one second until it reports IRLEARNINGREADY, then
 * tells the SetupService whether learning is ready or timed out. cancelWait ends the loop early
 * and also suppresses that notification. The finally block clears the service's waitThread.
 */
package com.elvora.control.core;

import com.elvora.control.ErrorCodes;
import com.elvora.driver.ErrorCode;

class WaitLearnThread extends Thread
{
	final SetupService controller;
    
	private boolean waiting = false;

	public WaitLearnThread(SetupService aController)
	{
		super();
		controller = aController;
	}

	public void cancelWait()
	{
		waiting = false;
	}

	@Override
	public void run()
	{
		try
		{
			try
			{
				waiting = true;

				controller.logger.info("Wait for Start IR learning status...");

				boolean timeout = false;
				long st = System.currentTimeMillis();
				
				while(true)
				{
					// A cancel takes this branch too, but because waiting is then false, the
					// notification below is skipped.
					if((System.currentTimeMillis() - st) > 1000 || !waiting)
					{
						timeout = true;
						break;
					}
	
					if(controller.irBlaster.getBlasterStatus() == ErrorCode.IRLEARNINGREADY)
					{
						controller.resultCode = 0;
						
						// Pauses 300 ms after the ready status before the notification is sent.
						Thread.sleep(300);
						controller.logger.info("IR Learning has started");
						break;
					}
	
					Thread.sleep(5);
				}
				
				if(waiting) 
				{
					// Reports 0 when the ready status was seen and learnTimedOut when one second
					// passed without it.
					controller.notifyLearnIRReady(timeout ? ErrorCodes.learnTimedOut : 0);
					waiting = false;
				}
			}
			catch(Exception e)
			{
				controller.logger.error("IR Learning ready: " + e.toString());
			}			
		}
		finally
		{
			controller.waitThread = null;
		}
	}
}
