/*
 * Stores an air-con device: the DeviceRecord fields, a sorted map of AirConFunction by Id, and a
 * saved descriptor state string with its expiry. store sets the state and expiry, and loadFromXml
 * drops an expired state before rebuilding functionMap from ACFI elements. saveToXml writes the
 * same layout back, so the reader and the writer must change together. Every iteration over
 * functionMap locks on the map, because it is a synchronized sorted map.
 */
package com.elvora.control.core;

import com.elvora.control.AirConDevice;
import com.elvora.control.AirConFunction;
import com.elvora.util.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * An air-con device. Its data holds the code set (the descriptor the AirConEngine loads), and its
 * air-con functions are kept in functionMap, apart from the IR functions of DeviceRecord, which stay
 * empty. It is stored as an ACD element: the descriptor state string (STS) and its expiry time
 * (EXP, ms since the epoch, 0 for none), the DeviceRecord attributes with their empty FL child, and the
 * functions as ACFI elements under ACFL.
 */
public class ACDevice extends DeviceRecord implements AirConEntry
{
	/** Air-con functions by Id: keys (widget type 1) and state tables (widget type 2)
	 */
	public Map functionMap = Collections.synchronizedSortedMap(new TreeMap());

	/** The descriptor state string to restore when the descriptor is loaded, or null
	 */
	public String initialState = null;

	/** The time initialState expires (ms since the epoch), 0 when it never does
	 */
	private long expiry = 0;

	/** Initialize the device
	 */
	public ACDevice()
	{
	}

	/** Initialize the device, as the DeviceRecord constructor with the same parameters
	 */
	public ACDevice(int aId, String aName, String aDeviceType, String aBrand, String aModel, String aTag)
	{
		// The name falls back to "brand - type" when aName is null or empty, as DeviceRecord does.
		super(aId, aName, aDeviceType, aBrand, aModel, aTag);
	}

	/** Replace the air-con functions
	 * @param aFunctions a list of AirConFunction
	 */
	public void setFunctions(List aFunctions)
	{
		// The map is cleared even when aFunctions is null, so passing null leaves the device with
		// no air-con functions.
		functionMap.clear();

		if(aFunctions != null)
		{
			for(Object item : aFunctions)
			{
				AirConFunction func = (AirConFunction)item;
				// Keys are the Integer Ids. If two functions share an Id, only the last one in the
				// list is kept.
				functionMap.put(func.Id, func);
			}
		}
	}

	/** Set the descriptor version
	 */
	public void setVersion(String aVersion)
	{
		version = aVersion;
	}

	@Override
	public AirConFunction getAirConFunction(int aId)
	{
		// aId is autoboxed to Integer to match the keys. An unknown Id gives null.
		return (AirConFunction)functionMap.get(aId);
	}

	/** Get the functions of one widget type (1 keys, 2 state tables), by Id
	 */
	public Map getFunctionsByType(int aWidgetType)
	{
		// The result is a separate, unsynchronized TreeMap, so callers can iterate it without
		// holding the lock.
		Map ret = new TreeMap();

		// Iterating a synchronized map needs its lock, or a concurrent put can throw
		// ConcurrentModificationException.
		synchronized(functionMap)
		{
			Iterator i = functionMap.values().iterator();
			while(i.hasNext())
			{
				AirConFunction func = (AirConFunction)i.next();
				if(func.getWidgetType() == aWidgetType)
				{
					ret.put(func.Id, func);
				}
			}
		}

		return ret;
	}

	/** Keep the descriptor state string
	 * @param aStates the state string (see AcDescriptor.getCurrentStates)
	 * @param aTimeout how long it stays valid in ms, 0 for ever
	 */
	public void store(String aStates, long aTimeout)
	{
		initialState = aStates;
		// A timeout of 60000 stored at time T expires at T + 60000. A timeout of zero or less
		// stores 0, which loadFromXml treats as never expiring.
		expiry = (aTimeout > 0) ? System.currentTimeMillis() + aTimeout : 0;
	}

	/** Convert to an AirConDevice
	 */
	public AirConDevice toAirConDevice()
	{
		ArrayList list = new ArrayList();

		synchronized(functionMap)
		{
			// The values are copied under the lock, so the AirConDevice gets a snapshot in
			// ascending Id order.
			list.addAll(functionMap.values());
		}

		return new AirConDevice(id, name, deviceType, brand, model, version, list);
	}

	/** Load the device from its ACD element
	 */
	@Override
	public boolean loadFromXml(XmlPullParser aParser)
	{
		boolean ret = false;

		if(aParser != null)
		{
			try
			{
				// Attributes are read while the parser is still on the ACD start tag.
				initialState = aParser.getAttributeValue(null, ACDeviceTags.ATTR_STATE);
				String s = aParser.getAttributeValue(null, ACDeviceTags.ATTR_EXPIRY);
				// A non-numeric EXP throws NumberFormatException, which the catch below turns into
				// a false result.
				expiry = (s != null) ? Long.parseLong(s) : 0;

				// An expired state string is dropped, so the descriptor starts from its defaults.
				if(expiry > 0 && expiry < System.currentTimeMillis())
				{
					initialState = null;
				}

				// Reads the DeviceRecord attributes and stops on the FL child.
				ret = readAttributes(aParser);

				// The map is cleared only after readAttributes, so a parse failure before this
				// point leaves the old functions in place.
				functionMap.clear();

				int eventType = aParser.getEventType();
				// The loop resumes from wherever readFunctions stopped, the end of FL or an empty
				// FL, and collects every ACFI start tag until the closing ACD tag.
				while(eventType != XmlPullParser.END_DOCUMENT)
				{
					if(eventType == XmlPullParser.END_TAG && aParser.getName().equalsIgnoreCase(ACDeviceTags.TAG_AC_DEVICE))
					{
						break;
					}

					if(eventType == XmlPullParser.START_TAG && aParser.getName().equalsIgnoreCase(ACDeviceTags.TAG_FUNCTION))
					{
						AirConFunction func = new AirConFunction();
						// A function that fails to read is skipped, and reading goes on with the
						// next event.
						if(func.read(aParser))
						{
							functionMap.put(func.Id, func);
						}
					}

					eventType = aParser.next();
				}
			}
			catch(Exception e)
			{
				AppLogger.getInstance().logException(e);
				ret = false;
			}
		}

		return ret;
	}

	/** Save the device as an ACD element
	 */
	@Override
	public boolean saveToXml(XmlSerializer aSerializer)
	{
		boolean ret = false;

		if(aSerializer != null)
		{
			try
			{
				aSerializer.startTag(null, ACDeviceTags.TAG_AC_DEVICE);

				// Own attributes first: writeAttributes ends with the FL child tag.
				if(initialState != null)
				{
					aSerializer.attribute(null, ACDeviceTags.ATTR_STATE, initialState);
				}
				// EXP is always written, 0 included, so loading restores exactly the stored
				// expiry.
				aSerializer.attribute(null, ACDeviceTags.ATTR_EXPIRY, Long.toString(expiry));

				// The result of writeAttributes decides the return value, but the ACFL list and
				// the end tags are still written when it is false.
				ret = writeAttributes(aSerializer);

				// ACFL comes after FL, so the reader must get past FL first, which readFunctions
				// does.
				aSerializer.startTag(null, ACDeviceTags.TAG_FUNCTION_LIST);

				synchronized(functionMap)
				{
					Iterator i = functionMap.values().iterator();
					while(i.hasNext())
					{
						((AirConFunction)i.next()).write(aSerializer);
					}
				}

				aSerializer.endTag(null, ACDeviceTags.TAG_FUNCTION_LIST);
				aSerializer.endTag(null, ACDeviceTags.TAG_AC_DEVICE);
			}
			catch(Exception e)
			{
				AppLogger.getInstance().logException(e);
				ret = false;
			}
		}

		return ret;
	}
}
