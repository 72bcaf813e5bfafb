/*
 * Converts Celsius settings between codes and text without a map. Codes 0 and 1 show as the
 * continuous down and up names, and any other code shows as its digits. Parsing accepts those
 * names or whole numbers inside the allowed range.
 */
package com.elvora.control.acstates;

import com.elvora.util.AppLogger;

public final class AirConStateTemperatureCelsius extends AirConStateBase 
{
	/**
	 * Leaves displayValues null on purpose, since both lookups below are overridden and never read
	 * the map.
	 */
	@Override
	protected void initValues()
	{}
	
	@Override
	public String getDisplay(int value)
	{
		String ret = "";
		// There is no range check here: 25 shows as "25" and -1 shows as "-1", while only 0 and 1
		// become names.
		if (value == AirConStateTemperatureCelsiusRange.CONT_DOWN_VALUE)
			ret = AirConStateTemperatureCelsiusNames.CONT_DOWN;
		else if (value == AirConStateTemperatureCelsiusRange.CONT_UP_VALUE)
			ret = AirConStateTemperatureCelsiusNames.CONT_UP;
		else 
			ret = Integer.toString(value);
		
		return ret;
	}
	
	@Override
	public int getValue(String display)
	{
		int ret = InvalidStateValue;
		if ((display != null) && (display.length() > 0))
		{
			// Values 0 and 1 are reserved for continuous down/up; real temperatures must lie in the allowed range
			if (display.compareToIgnoreCase(AirConStateTemperatureCelsiusNames.CONT_DOWN) == 0)
				ret = AirConStateTemperatureCelsiusRange.CONT_DOWN_VALUE;
			else if (display.compareToIgnoreCase(AirConStateTemperatureCelsiusNames.CONT_UP) == 0)
				ret = AirConStateTemperatureCelsiusRange.CONT_UP_VALUE;
			else
			{
				// For example, "25" gives 25, while "9" is below the minimum and gives -1. "abc"
				// throws a NumberFormatException, which is logged, and the result stays -1.
				try
				{
					int tempVal = Integer.parseInt(display);
					if ((tempVal >= AirConStateTemperatureCelsiusRange.MIN_VALUE) && (tempVal <= AirConStateTemperatureCelsiusRange.MAX_VALUE))
						ret = tempVal;
				}
				catch(Exception ex)
				{
					AppLogger.getInstance().error(ex.toString());
				}
			}
		}
		return ret;
	}
}
