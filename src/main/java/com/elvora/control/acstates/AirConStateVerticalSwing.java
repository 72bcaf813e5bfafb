/*
 * Maps vertical swing positions to the codes 0 to 19 and back through the base lookups. It also
 * offers a static test for whether some text names an up or down position.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;
import java.util.Locale;

public final class AirConStateVerticalSwing extends AirConStateBase 
{
	/**
	 * Lowercase keywords, matched as substrings of the lowercased input.
	 */
	public static final String[] KeyWords = {"up","down"};
	public static boolean hasKeyword(String toTest)
	{
		// Lowercasing with Locale.US makes the test ignore case. For example, "Full Down" becomes
		// "full down", which contains "down", so the result is true. "Center", "Auto", "Off" and
		// "Full Swing" match neither keyword and give false, as does null.
		if (toTest != null)
		{
			for (String key : AirConStateVerticalSwing.KeyWords)
				if (toTest.toLowerCase(Locale.US).contains(key))
					return true;
		}
		return false;
	}

	@Override
	protected void initValues() 
	{
		// Codes rise from the lowest position to the highest: Down 5 is 2, Center is 9 and Up 5 is
		// 16. Off, Auto, Full Up, Full Down and Full Swing take 0, 1, 17, 18 and 19. Each text is
		// distinct, so every entry parses back to a single code.
		displayValues = new Hashtable();
		displayValues.put(0,AirConStateVerticalSwingNames.OFF);
		displayValues.put(1,AirConStateVerticalSwingNames.AUTO);
		displayValues.put(2,AirConStateVerticalSwingNames.DOWN_5);
		displayValues.put(3,AirConStateVerticalSwingNames.DOWN_4);
		displayValues.put(4,AirConStateVerticalSwingNames.DOWN_3);
		displayValues.put(5,AirConStateVerticalSwingNames.DOWN_2);
		displayValues.put(6,AirConStateVerticalSwingNames.DOWN_1);
		displayValues.put(7,AirConStateVerticalSwingNames.DOWN_CENTER_2);
		displayValues.put(8,AirConStateVerticalSwingNames.DOWN_CENTER_1);
		displayValues.put(9,AirConStateVerticalSwingNames.CENTER);
		displayValues.put(10,AirConStateVerticalSwingNames.UP_CENTER_1);
		displayValues.put(11,AirConStateVerticalSwingNames.UP_CENTER_2);
		displayValues.put(12,AirConStateVerticalSwingNames.UP_1);
		displayValues.put(13,AirConStateVerticalSwingNames.UP_2);
		displayValues.put(14,AirConStateVerticalSwingNames.UP_3);
		displayValues.put(15,AirConStateVerticalSwingNames.UP_4);
		displayValues.put(16,AirConStateVerticalSwingNames.UP_5);
		displayValues.put(17,AirConStateVerticalSwingNames.FULL_UP);
		displayValues.put(18,AirConStateVerticalSwingNames.FULL_DOWN);
		displayValues.put(19,AirConStateVerticalSwingNames.FULL_SWING);
	}
}
