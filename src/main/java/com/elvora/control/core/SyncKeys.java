/*
 * Holds the key names for timestamp, online sync and counter values, with a reference to the
 * owning DeviceManager.
 */
package com.elvora.control.core;

public class SyncKeys {
	
	public static final String TIMESTAMP_KEY = "TIMESTAMP";
	public static final String ONLINESYNC_KEY = "ONLINESYNC";
	public static final String COUNTER_KEY = "COUNTER";
	
	final DeviceManager controller;
	
	public SyncKeys(DeviceManager owner)
	{
		controller = owner;
	}
};
