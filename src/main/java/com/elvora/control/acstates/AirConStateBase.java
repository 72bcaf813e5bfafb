/*
 * Base for state types that turn integer codes into display text and back, using a map that each
 * subclass fills in initValues, which the constructor calls once.
 */
package com.elvora.control.acstates;

import java.util.Iterator;
import java.util.Map;

public abstract class AirConStateBase 
{
	public static final int InvalidStateValue = -1;
	protected Map displayValues = null;
	
	public AirConStateBase() 
	{
		initValues();
	}

	protected abstract void initValues();
	
	public String getDisplay(int value)
	{
		// With no map this gives an empty string; with a map, a code that is not in it gives null.
		return displayValues != null ? (String)displayValues.get(value) : "";
	}
	
	public int getValue(String display)
	{
		if ((display != null) && (display.length() > 0) && (displayValues != null))
		{
			Iterator it = displayValues.keySet().iterator();
			while (it.hasNext())
			{
				int value = (Integer)it.next();
				String disp = (String)displayValues.get(value);
				// Matching ignores case, so "left 5" returns the code stored for "Left 5"; null,
				// empty or unmatched text falls through to -1.
				if (disp.compareToIgnoreCase(display) == 0)
					return value;
			}
		}
		return InvalidStateValue;
	}
}
