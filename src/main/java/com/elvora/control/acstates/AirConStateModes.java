/*
 * Fills the air-con mode state table with eight display names, keyed 0 to 7.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;

public final class AirConStateModes extends AirConStateBase 
{
	@Override
	protected void initValues()
	{
		// Values 0 to 7 follow the order of AirConStateModesNames.
		displayValues = new Hashtable();
		// Keys are Integer, as in the other state tables, and 0 is the automatic mode.
		displayValues.put(0,AirConStateModesNames.AUTO);
		displayValues.put(1,AirConStateModesNames.DRY);
		displayValues.put(2,AirConStateModesNames.COOL);
		displayValues.put(3,AirConStateModesNames.FAN);
		displayValues.put(4,AirConStateModesNames.FEEL);
		displayValues.put(5,AirConStateModesNames.HEAT);
		displayValues.put(6,AirConStateModesNames.SMART);
		displayValues.put(7,AirConStateModesNames.OTHER);
	}
}
