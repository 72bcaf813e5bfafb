/*
 * Aborts an IR learn in progress. It marks the learn as aborted and asks the blaster to stop, then
 * checks the service's learning flag every 5 ms for up to 3 seconds.
 */
package com.elvora.control.core;

class StopLearningThread extends Thread
{
	final SetupService controller;

	StopLearningThread(SetupService aController)
	{
		super();

		controller = aController;
	}

	@Override
	public void run()
	{
		controller.logger.info("Stop IR Learning...");
		controller.learnAborted = true;

		controller.logger.error("aborting current IR Learning process...");

		// Abort the learning operation
		controller.irBlaster.stopLearning();

		try
		{
			boolean timeout = false;
			long st = System.currentTimeMillis();

			while(true)
			{
				if((System.currentTimeMillis() - st) > 3000)
				{
					timeout = true;
					break;
				}

				if(!controller.learning)
				{
					controller.logger.info("IR Learning has cancelled");
					break;
				}

				Thread.sleep(5);
			}

			// If the flag never dropped within 3 seconds, abortLearning is sent before
			// stopLearnThreads runs.
			if(timeout)
			{
				controller.irBlaster.abortLearning();
			}

			controller.stopLearnThreads();
		}
		catch(Exception e)
		{
			controller.logger.error(e.toString());
		}

		// These are cleared even after a timeout or an exception, so the service's learn state is
		// always reset when this thread finishes.
		controller.learning = false;
		controller.learnThread = null;

	} // End of run
}
