package com.elvora.control.core;

/**
 * Runs backup pruning on its own thread, off the caller.
 */
class StartupThread extends Thread {

    final DeviceManager controller;


    StartupThread(DeviceManager service)
    {
		super();
		
		controller = service;
    }


    @Override
    public void run()
    {
    	controller.pruneExternalBackups();
    }
}
