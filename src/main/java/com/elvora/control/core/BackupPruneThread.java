/*
 * Wraps one DeviceManager reference and calls its pruneExternalBackups once from run. start() runs
 * that on a new thread; calling run() directly would run it on the caller's thread.
 */
package com.elvora.control.core;

/**
 * Runs backup pruning on its own thread, off the caller.
 */
class BackupPruneThread extends Thread {

    final DeviceManager controller;


    BackupPruneThread(DeviceManager service)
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
