/*
 * Accepts file names whose lower-cased form starts with the DeviceConfig string resource followed
 * by a dot; the prefix is read once, when the filter is built.
 */
package com.elvora.control.core;

import com.elvora.quicksetsdk.zte.R;

import java.io.File;
import java.io.FilenameFilter;

class DeviceConfigFilter implements FilenameFilter {
	
	final DeviceManager controller;
	
	String fileNamePrefix;
	
	DeviceConfigFilter(DeviceManager service)
	{
		controller = service;
		
		fileNamePrefix = service.service.getResources().getString(R.string.DeviceConfig) + ".";
	}
	
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().startsWith(fileNamePrefix);
	}
};
