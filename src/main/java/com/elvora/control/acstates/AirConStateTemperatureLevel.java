/*
 * Fills the temperature-level state table with fifteen display names, one for each step from seven
 * below standard to seven above.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;

public final class AirConStateTemperatureLevel extends AirConStateBase 
{
	@Override
	protected void initValues()
	{
		// Values 0 to 14 run from Down 7 to Up 7, with Standard at 7; negative values are not
		// used, since -1 is InvalidStateValue.
		displayValues = new Hashtable();
		displayValues.put(0,AirConStateTemperatureLevelNames.DOWN_7);
		displayValues.put(1,AirConStateTemperatureLevelNames.DOWN_6);
		displayValues.put(2,AirConStateTemperatureLevelNames.DOWN_5);
		displayValues.put(3,AirConStateTemperatureLevelNames.DOWN_4);
		displayValues.put(4,AirConStateTemperatureLevelNames.DOWN_3);
		displayValues.put(5,AirConStateTemperatureLevelNames.DOWN_2);
		displayValues.put(6,AirConStateTemperatureLevelNames.DOWN_1);
		// Because standard is key 7, n steps from standard map to key 7 + n. For example, Up 3 is
		// 10 and Down 2 is 5.
		displayValues.put(7,AirConStateTemperatureLevelNames.STANDARD);
		displayValues.put(8,AirConStateTemperatureLevelNames.UP_1);
		displayValues.put(9,AirConStateTemperatureLevelNames.UP_2);
		displayValues.put(10,AirConStateTemperatureLevelNames.UP_3);
		displayValues.put(11,AirConStateTemperatureLevelNames.UP_4);
		displayValues.put(12,AirConStateTemperatureLevelNames.UP_5);
		displayValues.put(13,AirConStateTemperatureLevelNames.UP_6);
		displayValues.put(14,AirConStateTemperatureLevelNames.UP_7);
	}
}
