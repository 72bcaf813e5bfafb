/*
 * Holds the key names for device usage and test reports, a default value of 0, and a reference to
 * the owning DeviceManager.
 */
package com.elvora.control.core;

public class ReportKeys {
	public static final int DEFAULT_VALUE = 0;
	public static final String DEVICE_USAGE_KEY = "DeviceUsage";
	public static final String TEST_REPORT_KEY = "TestReport";
	public static final String TEST_BLASTER_ID_KEY = "TestBlasterId";
	
	final DeviceManager controller;
	
	public ReportKeys(DeviceManager owner)
	{
		controller = owner;
	}
};
