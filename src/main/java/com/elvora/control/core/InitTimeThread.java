/*
 * When controller.lastSearchTime is still 0, sets it from network time and saves settings. If
 * network time also comes back 0 and no search thread exists, it starts one first. searchPending
 * is cleared on every run, whether or not the time was set.
 */
package com.elvora.control.core;

import com.elvora.quickset.nativecrypto.NtpClient;

import java.util.Date;

class InitTimeThread extends Thread {

    final DeviceManager controller;


    InitTimeThread(DeviceManager service)
    {
		super();

		controller = service;
    }


    @Override
    public void run()
    {    	
        //--- Initialize Model Search time here
        
        if (controller.lastSearchTime==0) {
        	controller.lastSearchTime = NtpClient.getNetworkTime();
    		controller.logger.developer("Set last Model search time: " + new Date(controller.lastSearchTime).toGMTString());
        	
        	if (controller.lastSearchTime == 0 && controller.searchThread == null)
        		controller.startSearchThread();
        	
        	controller.saveSettings();
        }
        
        controller.searchPending = false;
    }
}
