/*
 * Holds the key names for stored device records, including the file format version "2.0", together
 * with a reference to the owning DeviceManager.
 */
package com.elvora.control.core;

public class DeviceRecordKeys {
	public static final String DEVICES_KEY = "DEVICES";
	public static final String MAC_KEY = "MAC";
	public static final String SN_KEY = "SN";
	public static final String VER_KEY = "VER";
	public static final String FILEVER_KEY = "FILEVER";
	public static final String FILE_FORMAT_VERSION = "2.0";
	
	final DeviceManager controller;
	
	public DeviceRecordKeys(DeviceManager owner)
	{
		controller = owner;
	}
};
