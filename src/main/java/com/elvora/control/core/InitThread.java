/*
 * Every 20 ms it checks whether QuicksetService has started and the controller's services are
 * ready, and if both hold it sets the shared DeviceManager.ready flag. The loop also ends when
 * controller.connecting turns false or after TIMEOUT_MS. notifySetupReady runs after any of these
 * exits, but not after an exception such as an interrupt during sleep. The finally block clears
 * controller.initThread in every case.
 */
package com.elvora.control.core;

class InitThread extends Thread {

    final DeviceManager controller;


    InitThread(DeviceManager service)
    {
		super();
		
		controller = service;
    }


    @Override
    public void run()
    {
    	try {
    		final long start_t = System.currentTimeMillis();

    		while (!DeviceManager.ready && controller.connecting) {

    			Thread.sleep(20);

    			if (QuicksetService.isStarted() && controller.servicesReady) {
    				DeviceManager.ready = true;
    				
    				break;
    			}
    			
        		//------ Time out after 30 seconds
        		
    			if (System.currentTimeMillis() - start_t > DeviceManager.TIMEOUT_MS) {
    	    		controller.logger.debug(" --- Timeout on initialization after 30000ms");
    				break;
    			}
    		}
    		
        	controller.notifySetupReady();
		}
        catch (Exception e)
        {
        	e.printStackTrace();
			
            controller.logger.logException(e);
        }
        finally {
        	controller.initThread = null;
        }
    }
}
