/*
 * Converts Fahrenheit settings between codes and text, where the code is simply the temperature,
 * with no named commands and no map.
 */
package com.elvora.control.acstates;

import com.elvora.util.AppLogger;

public final class AirConStateTemperatureFahrenheit extends AirConStateBase 
{
	@Override
	protected void initValues()
	{}

	@Override
	public String getDisplay(int value) 
	{
		return Integer.toString(value);
	}
	
	@Override
	public int getValue(String display)
	{
		int ret = InvalidStateValue;
		if ((display != null) && (display.length() > 0))
		{
			try
			{
				// "72" gives 72, and "59" is out of range and gives -1. Text that is not a number
				// is logged and also gives -1. getDisplay accepts any code without checking it.
				int val = Integer.parseInt(display);
				if ((val >= AirConStateTemperatureFahrenheitRange.MIN_TEMPERATURE) && (val <= AirConStateTemperatureFahrenheitRange.MAX_TEMPERATURE))
					ret = val;
			}
			catch(Exception ex)
			{
				AppLogger.getInstance().error(ex.toString());
			}
		}
		return ret;
	}
}
