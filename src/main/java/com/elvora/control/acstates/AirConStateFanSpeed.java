/*
 * Fills the fan-speed state table with twelve display names, keyed 0 to 11.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;

public final class AirConStateFanSpeed extends AirConStateBase 
{
	@Override
	protected void initValues()
	{
		// Values 0 to 11 follow the order of AirConStateFanSpeedNames.
		displayValues = new Hashtable();
		// Keys are autoboxed Integer, so a lookup must also use an Integer: a Long or Short
		// holding the same number finds nothing in the Hashtable.
		displayValues.put(0,AirConStateFanSpeedNames.AUTO);
		displayValues.put(1,AirConStateFanSpeedNames.VERY_LOW);
		displayValues.put(2,AirConStateFanSpeedNames.LOW);
		displayValues.put(3,AirConStateFanSpeedNames.MEDIUM);
		displayValues.put(4,AirConStateFanSpeedNames.LOW_HIGH);
		displayValues.put(5,AirConStateFanSpeedNames.HIGH);
		displayValues.put(6,AirConStateFanSpeedNames.VERY_HIGH);
		displayValues.put(7,AirConStateFanSpeedNames.QUIET);
		displayValues.put(8,AirConStateFanSpeedNames.SUPER_QUIET);
		displayValues.put(9,AirConStateFanSpeedNames.BREEZE);
		displayValues.put(10,AirConStateFanSpeedNames.LONG);
		// 11 is the largest key, so a value of 12 or more has no display name here.
		displayValues.put(11,AirConStateFanSpeedNames.STATIC);
	}
}
