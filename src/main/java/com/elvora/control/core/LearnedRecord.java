package com.elvora.control.core;

import android.util.Base64;

import com.elvora.util.AppLogger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** Learned IR code data record
 */
public class LearnedRecord
{
	/** Learned code Id
	 */
	public short id = 0;

	/** Owner device Id
	 */
	public int deviceId = 0;

	/** Learned code raw data
	 */
	public byte[] data = new byte[0];

	/** Time stamp (the time that this code is learned)
	 * milliseconds
	 */
	public long timestamp = 0;

	/** Create an instance of this class
	 */
	public LearnedRecord()
	{
	}

	/** Create an instance of this class with the give value
	 */
	public LearnedRecord(short aId, int aDeviceId, byte[] aData)
	{
		// Stores the given array reference as-is.
		id = aId;
		deviceId = aDeviceId;
		data = aData;

		// Stamps the record with the current time in milliseconds.
		timestamp = System.currentTimeMillis();
	}

	/** Write the xml data to the given XmlSerializer
	 * @return true on success, otherwise return false
	 * @see readRecord
	 */
	public boolean writeRecord(XmlSerializer aSerializer)
	{
		boolean ret = false;

		if(aSerializer != null)
		{
			try
			{
				aSerializer.startTag(null, RecordTags.TAG_RECORD);
				aSerializer.attribute(null, RecordTags.ATTR_ID, Short.toString(id));
				aSerializer.attribute(null, RecordTags.ATTR_DEVICE_ID, Integer.toString(deviceId));
				aSerializer.attribute(null, RecordTags.ATTR_TIMESTAMP, Long.toString(timestamp));
	
				// With null data, the data attribute is left out and the record is still written.
				if(data != null)
				{
					aSerializer.attribute(null, RecordTags.ATTR_DATA, Base64.encodeToString(data, Base64.DEFAULT));
				}
	
				aSerializer.endTag(null, RecordTags.TAG_RECORD);
			
				ret = true;
			}
			catch(IOException ioe)
			{
				AppLogger.getInstance().logException(ioe);
			}
			catch(Exception e)
			{
				AppLogger.getInstance().logException(e);
			}
		}

		return ret;
	}

	/** Read the xml data from the given XmlPullParser
	 *
	 * @return true on success, otherwise return false
	 * @see writeRecord
	 */
	public boolean readRecord(XmlPullParser aParser)
	{
		boolean ret = false;

		try
		{

			if(aParser != null)
			{
				String s;

				// Read learn Id
				s = aParser.getAttributeValue(null, RecordTags.ATTR_ID);
				if(s != null)
				{
					try
					{
						id = Short.parseShort(s);
					}
					catch(Exception e)
					{
						AppLogger.getInstance().error("Invalid Id: " + s);
						AppLogger.getInstance().logException(e);
					}
				}

				// Read device Id
				s = aParser.getAttributeValue(null, RecordTags.ATTR_DEVICE_ID);
				if(s != null)
				{
					try
					{
						deviceId =Integer.parseInt(s);
					}
					catch(Exception e)
					{
						AppLogger.getInstance().error("Invalid device Id: " + s);
						AppLogger.getInstance().logException(e);
					}
				}

				// Read timestamp
				s = aParser.getAttributeValue(null, RecordTags.ATTR_TIMESTAMP);
				if(s != null)
				{
					// A bad timestamp or bad Base64 throws to the outer catch, so the method
					// returns false with earlier fields already set.
					timestamp = Long.parseLong(s);
				}

				// Read raw data
				s = aParser.getAttributeValue(null, RecordTags.ATTR_DATA);
				if(s != null)
				{
					data = Base64.decode(s, Base64.DEFAULT);
				}

				ret = true;
			}
		}
		catch(Exception e)
		{
			AppLogger.getInstance().logException(e);
		}

		return ret;
	}
}
