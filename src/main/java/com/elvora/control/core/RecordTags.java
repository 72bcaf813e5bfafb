/*
 * Holds the XML tag and attribute names LearnedRecord uses to write and read a record; the
 * constructor only stores the given record.
 */
package com.elvora.control.core;

public class RecordTags
{
	public static final String TAG_RECORDS 		= "LRS";
	public static final String TAG_RECORD 		= "RD";
	public static final String ATTR_ID 			= "ID";
	public static final String ATTR_DATA 		= "DT";
	public static final String ATTR_DEVICE_ID 	= "DID";
	public static final String ATTR_TIMESTAMP 	= "TM";
	
	final LearnedRecord record;
	
	public RecordTags(LearnedRecord aRecord)
	{
		record = aRecord;
	}
}
