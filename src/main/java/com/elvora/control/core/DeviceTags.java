/*
 * The constants are static and need no instance; the constructor only stores the DeviceRecord it
 * is given.
 */
package com.elvora.control.core;

/** Contains device XML tag and attribute names
 */
public class DeviceTags
{
	/**
	 * Names are one to three letters long, so every value must stay distinct from the others used
	 * in the same element.
	 */
	public static final String TAG_DEVICE 		= "D";
	public static final String ATTR_NAME 		= "N";
	public static final String ATTR_BRAND 		= "B";
	public static final String ATTR_MODEL 		= "M";
	public static final String ATTR_DEVICE_TYPE = "DT";
	public static final String ATTR_TAG 		= "TG";
	public static final String ATTR_ID 			= "ID";
	public static final String ATTR_FUNCTIONS 	= "F";

	public static final String TAG_FUNCTION_LIST 	= "FL";
	public static final String TAG_FUNCTION 		= "FI";
	public static final String TAG_LEARN = "LRN";
	public static final String ATTR_LEARN_ID 	  	= "LID";
	public static final String ATTR_FUNCTION_UPDATE	= "FU";

	/**
	 * ATTR_TIMESTAMP has the same value "TM" as RecordTags.ATTR_TIMESTAMP, but the two are
	 * separate constants, so changing one leaves the other as it is.
	 */
	public static final String ATTR_DATA = "DA";
	public static final String ATTR_VERSION 	= "V";
	public static final String ATTR_TIMESTAMP 	= "TM";
	
	final DeviceRecord device;
	
	public DeviceTags(DeviceRecord aDevice)
	{
		device = aDevice;
	}
}
