/*
 * Makes one blocking IR learn call for the given code on its own thread and keeps the returned
 * bytes. The service's learning flag is true while the call runs. The finally block clears that
 * flag and the service's learnThread whether the call returns or throws.
 */
package com.elvora.control.core;

class LearnThread extends Thread
{
	final SetupService controller;
	
	private boolean running = false;
	private short code = 0;
	private byte[] learnedData = null;

	public LearnThread(SetupService aController, short aCode)
	{
		super();
		controller = aController;
		code = aCode;		
	}

	/** Set the learning process status to false
     * The learning process will not cancelled yet
     */
	public void cancelLearning()
	{
		running = false;
	}
	
	public byte[] getLearnedData()
	{		
		// This stays null until startIRLearning returns, and remains null if it throws.
		return learnedData;
	}
	
	@Override
	public void run()
	{
		try
		{
			controller.logger.info("Start IR Learning...");

			controller.learning = true;

			learnedData = controller.irBlaster.startIRLearning(code);

			controller.logger.info("IR Learning finished!");
		}
		catch(Exception e)
		{
			controller.logger.error("startIRLearning: " + e.toString());
		}
		finally
		{
			controller.learning = false;
			controller.learnThread = null;
		}
	}
}
