/*
 * Names the XML tags and attributes used for code entries, and keeps the SetupService passed at
 * construction.
 */
package com.elvora.control.core;

public class CodeTags
{
	public static final String TAG_CODES = "Codes";
	public static final String ATTR_COUNT = "Count";
	public static final String TAG_CODE = "Code";
	public static final String ATTR_INDEX = "Index";
	public static final String TAG_KEYS = "Keys";
		
	final SetupService controller;
	
	public CodeTags(SetupService aController)
	{
		controller = aController;
	}
}
