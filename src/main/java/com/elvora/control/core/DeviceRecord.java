/*
 * Holds one device's identity strings, raw data and a sorted map of IRFunction entries, and stores
 * them as attributes on a device tag. On write, an F attribute lists every function Id and an FL
 * child holds only the learned functions. On read, readAttributes rebuilds unlearned entries from
 * F, and readFunctions then overlays the learned ones. deleteFunction and learnFunction keep
 * DeviceManager's learned-code records in step with each entry's IsLearned flag.
 */
package com.elvora.control.core;

import android.util.Base64;

import com.elvora.control.Device;
import com.elvora.control.IRFunction;
import com.elvora.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one device's attributes and its functions keyed by Integer function Id in ascending order,
 * and reads and writes itself as a single device XML node.
 */
public class DeviceRecord
{
	/** Device name
	 */
	public String name = "";

	/** Device Brand
	 */
	public String brand = "";

	/** Device Model
	 */
	public String model = "";

	/** Device type
	 */
	public String deviceType = "";

	/** User tag
	 */
	public String tag = "";

	/** Device Id
	 */
	public int id = 0;

	/** IR Functions
	 */
	public SortedMap functions = Collections.synchronizedSortedMap(new TreeMap());

	/** Learned codes
	 */
	public short[] learnedCodes = new short[0];

	/** Raw device data
	 */
	public byte[] data = new byte[0];

	/** Device version
	 */
	public String version = "";

	/** The last updated time (timestamp) of the device settings.
	 */
	public long timestamp = 0;

	/** Initialize the device
	 */
	public DeviceRecord()
	{
	}

	/** Initialize the device with parameters
	 */
	public DeviceRecord(int aId, String aDeviceType, String aBrand, String aModel, String aTag)
	{
		id = aId;
		// The name is built from brand and type, e.g. brand "X" and type "TV" give "X - TV".
		name = aBrand + " - " + aDeviceType;
		deviceType = aDeviceType;
		brand = aBrand;
		model = aModel;
		tag = aTag;
	}

	/** Initialize the device
	 */
	public DeviceRecord(int aId, String aName, String aDeviceType, String aBrand, String aModel, String aTag)
	{
		// Unlike the five-parameter constructor, this one derives the name only when none is
		// given.
		id = aId;
		deviceType = aDeviceType;
		brand = aBrand;
		model = aModel;
		tag = aTag;

		// A null or empty name falls back to the same "brand - type" form as the other
		// constructor.
		if(aName == null || aName.length() == 0)
		{
			name = aBrand + " - " + aDeviceType;
		}
		else
		{
			name = aName;
		}
	}

	/** Load device info from the given XmlPullParser
	 *
	 * @param aParser any XmlPullParser that has one device node
	 * @return true if success else return false
	 */
	public boolean loadFromXml(XmlPullParser aParser)
	{
		boolean ret = false;

		if(aParser != null)
		{
			try
			{
				// readAttributes catches its own exceptions and returns false, so failure shows up
				// here as the return value.
				ret = readAttributes(aParser);
			}
			catch(Exception e)
			{
				AppLogger.getInstance().logException(e);
			}
		}

		return ret;
	}

	/** Save this device info to the given XmlSerializer
	 *
	 * @param aSerializer the XmlSerializer used to save device info
	 * @return true on success, otherwise return false
	 */
	public boolean saveToXml(XmlSerializer aSerializer)
	{
		boolean ret = false;

		// Makes sure the string attributes written below are never null.
		normalizeStrings();

		if(aSerializer != null)
		{
			try
			{
				// All device attributes must be written right after this start tag and before any
				// child tag, because a serializer accepts attributes only at that point.
				aSerializer.startTag(null, DeviceTags.TAG_DEVICE);
				writeAttributes(aSerializer);
				aSerializer.endTag(null, DeviceTags.TAG_DEVICE);

				// true is set only after the end tag is written, so any exception on the way
				// leaves false.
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

	/** Create a new learned function
	 *
	 * @param aCode the learned code
	 * @param aName the function name
	 * @return the Id of the learned function,
	 * if 0 then failed (no empty slot available)
	 * The learned functions Id is between 256 to 511
	 */
	public int addLearnedFunction(Short aCode, String aName)
	{
		// Learned Ids are taken from 256 to 511, lowest free Id first. When all 256 slots are
		// used, the result is 0 and nothing is added.
		int ret = 256;

		if(functions != null)
		{
			// The scan takes the lowest free slot. With 256 and 257 taken, it stops at 258.
			while(ret <= 511)
			{
				if(functions.get(ret) == null)
				{
					break;
				}

				ret++;
			}

			if(ret > 511)
			{
				ret = 0;
			}
			else
			{
				IRFunction func = new IRFunction(ret, aName, true);
				func.LearnedCode = aCode;

				// Keys must stay Integer, as everywhere else in this class, because the TreeMap
				// compares keys and mixing key types fails with ClassCastException.
				functions.put(ret, func);
			}
		}

		return ret;
	}

	/** Convert to a Device
	 * @return the equivalent Device object
	 */
	public Device toDevice()
	{
		// The list follows map order, so functions come in ascending Id.
		ArrayList list = new ArrayList();

		if(functions != null)
		{
			list.addAll(functions.values());
		}

		return new Device(id, name, deviceType, brand, model, list);
	}

	/** Get the function with given Id
	 * @return the function object if found, otherwise return null
	 */
	public IRFunction getFunction(int aId)
	{
		// Gives null for an unknown Id. The cast assumes that every stored value is an IRFunction.
		return (IRFunction)functions.get(aId);
	}

	/** Called when a function changed
	 * @param aId the function Id of the function that changed
	 */
	public void onFunctionChanged(int aId)
	{
		// Do nothing here
	}

	/** Get the function list as a CSV string of the function Id
	 */
	private String joinFunctionIds()
	{
		String ret = "";

		if(functions != null)
		{
			// Ids are joined in ascending order, e.g. functions 3, 17 and 256 give "3,17,256". An
			// empty map gives "".
			Collection values = functions.values();
			StringBuilder b = new StringBuilder();
			int count = 0;

			Iterator i = values.iterator();
			while(i.hasNext())
			{
				IRFunction func = (IRFunction)i.next();
				b.append(func.Id);

				// The comma goes in only while entries remain, so the string never ends with a
				// separator.
				if(++count < values.size())
				{
					b.append(",");
				}
			}

			ret = b.toString();
		}

		return ret;
	}

	/** Extract the CSV list of function Id
	 */
	private ArrayList parseFunctionIds(String aIds)
	{
		// aIds must not be null. Empty pieces are skipped, and pieces that don't parse are logged
		// and skipped, so "3,,x,17" gives [3, 17] and "" gives an empty list.
		String[] ids = aIds.split(",");
		ArrayList ret = new ArrayList();

		if(ids != null)
		{
			for(String id : ids)
			{
				try
				{
					if(id.length() > 0)
					{
						// Spaces make a piece fail to parse, so "3, 17" yields only [3]. A sign
						// such as "-3" parses.
						ret.add(Integer.parseInt(id));
					}
				}
				catch(Exception e)
				{
					AppLogger.getInstance().logException(e);
				}
			}
		}

		return ret;
	}

	/** Set the device function list
     * @param aFunctionIds an array of function Ids
	 */
	public void setFunctionIds(int[] aFunctionIds)
	{
		// Replaces the whole map, dropping earlier functions and their learned state. Every new
		// entry is not learned, and a duplicate Id keeps only its last entry.
		functions = Collections.synchronizedSortedMap(new TreeMap());

		if(aFunctionIds != null)
		{
			for(int i : aFunctionIds)
			{
				String label = KeyLabelTable.getLabel(i);

				IRFunction func = new IRFunction(i, label, false);

				// Ids are autoboxed to Integer, the same key type that getFunction and
				// addLearnedFunction use.
				functions.put(i, func);
			}
		}
	}

	/** Normalize all strings
	 */
	private void normalizeStrings()
	{
		// tag and version are not covered here. Read and write handle them on their own.
		if(name == null)
			name = "";

		if(deviceType == null)
			deviceType = "";

		if(brand == null)
			brand = "";

		if(model == null)
			model = "";

		if(name == null)
			name = "";
	}

	/** Remove or delete the function from the device.
	 * If the function is a default one, it will only be marked as 'Not Learned'.
	 * @return true if the function is deleted or marked as 'Not Learned'
	 */
	public boolean deleteFunction(int aId)
	{
		boolean ret = false;

		if(functions != null)
		{
			IRFunction func = (IRFunction)functions.get(aId);
			if(func != null)
			{
				// The learned code is released before the entry is removed or reset, so it is
				// never left held by a missing function.
				if(func.IsLearned)
				{
					DeviceManager.getInstance().removeLearnedCode(func.LearnedCode);
				}

				// If it is a custom function, remove it from the functions list, otherwise set it not learned
				if(func.Id >= 256)
				{
					functions.remove(aId);
				}
				else
				{
					func.IsLearned = false;
					func.LearnedCode = 0;
				}

		 		ret = true;

		 		// Saves after both removal and reset, not only after removal.
		 		DeviceManager.getInstance().saveAll();
			}
		}

		return ret;
	}

	/** Mark this function as 'Learned'
	 * @return true if the function is found, otherwise return false
	 */
	public boolean learnFunction(int aId, Short aCode)
	{
		boolean ret = false;

		if(functions != null)
		{
			IRFunction func = (IRFunction)functions.get(aId);
			if(func != null)
			{
				// Any previous learned code is released before it is overwritten. Unlike
				// deleteFunction, this method does not call saveAll.
				if(func.IsLearned)
				{
					DeviceManager.getInstance().removeLearnedCode(func.LearnedCode);
				}

				// Any Id in the map can be learned, not only those from 256 to 511.
				func.IsLearned = true;
				func.LearnedCode = aCode;

				ret = true;
			}
		}

		return ret;
	}

	/** Get all the available functions from this device
	 */
	public Collection getFunctions()
	{
		// This is a live view backed by the map. Per Collections.synchronizedSortedMap, iterating
		// it needs synchronizing on functions.
		return functions.values();
	}

	/** Read functions from this device
	 */
	private void readFunctions(XmlPullParser aParser)
	{
		try
		{
			String tagName = null;
			// Moves past the device start tag. The parser must be on that tag when this is called.
			int eventType = aParser.next();
			boolean done = false;

			while(!done && eventType != XmlPullParser.END_DOCUMENT)
			{
				// getName is null for text events, so it is only used in the START_TAG and END_TAG
				// branches.
				tagName = aParser.getName();

			    switch(eventType)
			    {
			    	case XmlPullParser.START_TAG:
			    	{
			    		// A non-empty FL start tag does not end reading. Its ACFI children follow.
			    		if(tagName.equalsIgnoreCase(DeviceTags.TAG_FUNCTION_LIST))
			    		{
			    			// An empty <FL/> has no function children, so reading stops here
			    			// instead of waiting for its end tag.
			    			if(aParser.isEmptyElementTag())
			    			{
			    				AppLogger.getInstance().developer(" ----- Reading empty function list...");
			    				done = true;
			    			}
			    		}

			    		if(tagName.equalsIgnoreCase(DeviceTags.TAG_FUNCTION))
			    		{
			    			IRFunction func = new IRFunction();
							// Entries read from function nodes replace the unlearned placeholders
							// that setFunctionIds made for the same Id. Entries that fail to read
							// are left out.
							if(func.read(aParser))
							{
								functions.put(func.Id, func);
							}
			    		}

			    		break;
			    	}
			    	case XmlPullParser.END_TAG:
			    	{
			    		// Reading stops at the end of FL or of the device, so anything after FL
			    		// inside the element is left for the caller, as ACDevice relies on.
			    		if(tagName.equalsIgnoreCase(DeviceTags.TAG_FUNCTION_LIST) || tagName.equalsIgnoreCase(DeviceTags.TAG_DEVICE))
			    		{
			    			done = true;
			    		}
			    		break;
			    	}
		    	}

		    	if(done)
				{
		    		// The loop breaks before calling next, so the parser stays on the tag that
		    		// ended the list.
		    		break;
				}

			    eventType = aParser.next();
			} // while
		} // try
		catch(Exception e)
		{
			AppLogger.getInstance().logException(e);
		}
	}

	/** Read the device attribute from the XML
	 */
	protected boolean readAttributes(XmlPullParser aParser)
	{
		try
		{
			if(aParser != null)
			{
				// The parser must be on the device start tag. Each missing string attribute
				// becomes "".
				name = aParser.getAttributeValue(null, DeviceTags.ATTR_NAME);
				if(name == null)
				{
					name = "";
				}

				brand = aParser.getAttributeValue(null, DeviceTags.ATTR_BRAND);
				if(brand == null)
				{
					brand = "";
				}

				model = aParser.getAttributeValue(null, DeviceTags.ATTR_MODEL);
				if(model == null)
				{
					model = "";
				}

				tag = aParser.getAttributeValue(null, DeviceTags.ATTR_TAG);
				if(tag == null)
				{
					tag = "";
				}

				deviceType = aParser.getAttributeValue(null, DeviceTags.ATTR_DEVICE_TYPE);
				if(deviceType == null)
				{
					deviceType = "";
				}

				version = aParser.getAttributeValue(null, DeviceTags.ATTR_VERSION);
				if(version == null)
				{
					version = "";
				}

				String s;

				s = aParser.getAttributeValue(null, DeviceTags.ATTR_ID);
				if(s != null)
				{
					try
					{
						// An unparsable Id is logged, and the previous id is kept.
						id =Integer.parseInt(s);
					}
					catch(Exception e)
					{
						AppLogger.getInstance().error("Invalid device Id: " + s);
						AppLogger.getInstance().logException(e);
					}
				}

				// Get the update time
				s = aParser.getAttributeValue(null, DeviceTags.ATTR_TIMESTAMP);
				if(s != null)
				{
					// An unparsable timestamp throws to the outer catch. This method then returns
					// false with the fields read so far already changed.
					timestamp = Long.parseLong(s);
				}

				// Read device data
				s = aParser.getAttributeValue(null, DeviceTags.ATTR_DATA);
				if(s != null)
				{
					// A malformed Base64 value throws IllegalArgumentException here, which reaches
					// the outer catch and makes the method return false.
					data = Base64.decode(s, Base64.DEFAULT);
				}
				// readData decodes the same attribute again and catches its own decode errors.
				readData(aParser);

				// Read function Ids
				s = aParser.getAttributeValue(null, DeviceTags.ATTR_FUNCTIONS);
				if(s != null)
				{
					ArrayList list = parseFunctionIds(s);
					// The parsed Ids go into an int array, the form setFunctionIds takes.
					int[] ids = new int[list.size()];

					for(int i = 0; i < list.size(); i++)
					{
						ids[i] = (Integer)list.get(i);
					}

					// Builds unlearned entries for every listed Id. This must run before
					// readFunctions so that learned nodes can overwrite them.
					setFunctionIds(ids);
				}

				// Must come after every getAttributeValue call, because it advances the parser
				// away from the device tag.
				readFunctions(aParser);

				// Only a parser positioned on a device tag reaches this point, and it returns true
				// even if some functions failed to read.
				AppLogger.getInstance().debug("----------- reading device:" + name);

				// Remove null strings
				normalizeStrings();

				return true;
			}
		}
		catch(Exception e)
		{
			AppLogger.getInstance().logException(e);
		}

		return false;
	}

	/** Write the device data
	 */
	protected void writeData(XmlSerializer aSerializer)
	{
		// A null data array writes no D attribute. Reading then keeps the empty default array.
		if(aSerializer != null && data != null)
		{
			try
			{
				// Uses the same DEFAULT flags as the decode in readData.
				aSerializer.attribute(null, DeviceTags.ATTR_DATA, Base64.encodeToString(data, Base64.DEFAULT));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Read the device data
	 */
	protected boolean readData(XmlPullParser aParser)
	{
		// true also covers a missing attribute, in which case data is left as it was.
		boolean ret = true;

		if(aParser != null)
		{
			try
			{
				String s = aParser.getAttributeValue(null, DeviceTags.ATTR_DATA);
				if(s != null)
				{
					data = Base64.decode(s, Base64.DEFAULT);
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				ret = false;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				ret = false;
			}
		}

		return ret;
	}

	/** Write the device attribute to the XML
	 */
	protected boolean writeAttributes(XmlSerializer aSerializer)
	{
		// The null checks below repeat the normalization for tag and version, which
		// normalizeStrings leaves alone.
		normalizeStrings();

		if(aSerializer != null)
		{
			try
			{
				if(name == null)
				{
					name = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_NAME, name);

				if(brand == null)
				{
					brand = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_BRAND, brand);

				if(model == null)
				{
					model = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_MODEL, model);

				if(deviceType == null)
				{
					deviceType = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_DEVICE_TYPE, deviceType);

				if(version == null)
				{
					version = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_VERSION, version);

				if(tag == null)
				{
					tag = "";
				}
				aSerializer.attribute(null, DeviceTags.ATTR_TAG, tag);

				// id and timestamp are written as decimal strings, the form readAttributes parses
				// back.
				aSerializer.attribute(null, DeviceTags.ATTR_ID, Integer.toString(id));
				aSerializer.attribute(null, DeviceTags.ATTR_TIMESTAMP, Long.toString(timestamp));

				// Write device data
				writeData(aSerializer);

				// Write function list (only learned functions are written as nodes)
				if(functions != null)
				{
					// The F attribute must be written before the FL start tag, since attributes
					// are not accepted after a child tag. It lists every Id, while FL holds only
					// learned functions, so reading can rebuild both.
					aSerializer.attribute(null, DeviceTags.ATTR_FUNCTIONS, joinFunctionIds());

					aSerializer.startTag(null, DeviceTags.TAG_FUNCTION_LIST);

					Iterator iter = functions.values().iterator();
					while(iter.hasNext())
					{
						IRFunction func = (IRFunction)iter.next();

						// Unlearned functions appear only in the F attribute, so reading gets them
						// back through setFunctionIds.
						if(func.IsLearned)
						{
							func.write(aSerializer);
						}
					}

					aSerializer.endTag(null, DeviceTags.TAG_FUNCTION_LIST);
				}

				return true;
			}
			catch(IOException ioe)
			{
				AppLogger.getInstance().logException(ioe);
				// Any failure, IOException or another exception, ends in false, possibly after
				// some attributes were already written.
				return false;
			}
			catch(Exception e)
			{
				AppLogger.getInstance().logException(e);
			}
		}

		return false;
	}

	/** Get the device name
	 * @return the name of the device
	 */
	@Override
	public String toString()
	{
		// name is kept non-null by normalizeStrings after any load or save.
		return name;
	}
}
