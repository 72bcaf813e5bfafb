/*
 * Fetches network time into controller.lastSearchTime, making up to three attempts separated by
 * SYNC_DELAY_MS waits. It stops early on interrupt or when searchCancelled is set. If no attempt
 * succeeds, local time is used instead, and controller.searchThread is cleared at the end.
 */
package com.elvora.control.core;

import com.elvora.quickset.nativecrypto.NtpClient;

class InternetClockThread extends Thread {

    final DeviceManager controller;


    InternetClockThread(DeviceManager service)
    {
		super();
		
		controller = service;
    }


    @Override
    public void run()
    {
    	try {
    		long networkTime = 0;
    		int attempts = 0;
			final long start_t = System.currentTimeMillis();

    		while (!this.isInterrupted() && !controller.searchCancelled && attempts < 3) {
 
    			if (QSApp.isNetworkAvailable()) {
    				networkTime = NtpClient.getNetworkTime();
        			   				
    				if (networkTime > 0) {
    	    			controller.logger.developer("----- getInternetClock: " + networkTime);
    	    			
    	    			long ct = System.currentTimeMillis();
    	    			
    	    			long diff = ct - start_t;
    	    			
    	    			// Subtracts the time spent retrying so the stored value approximates
    	    			// network time when the thread started: a reading N taken 10000 ms after
    	    			// start stores N - 10000.
    	    			controller.lastSearchTime = networkTime - diff;
    	    			
    					break;
    				}
    			}

    			//--- Retry every 5 seconds
    			
    			synchronized (this) {
    				try {
    					wait(DeviceManager.SYNC_DELAY_MS);
    				}
    				catch (Exception e)
    				{
    		        	controller.logger.error(e.toString());
    				}
				
    				attempts++;
    			}
    		}			
		}
        catch (Exception e)
        {
        	e.printStackTrace();
			
            controller.logger.logException(e);
        }
        
        //--- Use Local time if Internet is not available
        
        if (controller.lastSearchTime == 0)
        	controller.lastSearchTime = System.currentTimeMillis();
        
        controller.searchThread = null;
    }
}
