package com.elvora.control.core;

import com.elvora.control.AirConFunction;

/** A saved device whose functions are air-con functions (implemented by ACDevice)
 */
public interface AirConEntry
{
	/** Get the air-con function with the given Id
	 * @return the function if found, otherwise null
	 */
	public AirConFunction getAirConFunction(int aId);
}
