/*
 * Maps horizontal swing positions to the codes 0 to 18 and back through the base lookups. It also
 * offers a static test for whether some text names a left or right position.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;
import java.util.Locale;

public final class AirConStateHorizontalSwing extends AirConStateBase
{
	/**
	 * Lowercase keywords, matched as substrings of the lowercased input.
	 */
	public static final String[] KeyWords = {"left","right"};
	public static boolean hasKeyword(String toTest)
	{
		// Lowercasing with Locale.US keeps the match case-insensitive whatever the default locale
		// is. For example, "Right Center 1" becomes "right center 1", which contains "right", so
		// the result is true. "Center", "Chaos" and "Full Swing" contain neither keyword, so they
		// give false, as does null.
		if (toTest != null)
		{
			for (String key : AirConStateHorizontalSwing.KeyWords)
				if (toTest.toLowerCase(Locale.US).contains(key))
					return true;
		}
		return false;
	}
	
	@Override
	protected void initValues()
	{
		// Codes rise from the far left to the far right: Left 5 is 2, Center is 9 and Right 5 is
		// 16. Off, Auto, Chaos and Full Swing take 0, 1, 17 and 18. Each text is distinct, so
		// getValue resolves every entry to exactly one code.
		displayValues = new Hashtable();
		displayValues.put(0,AirConStateHorizontalSwingNames.OFF);
		displayValues.put(1,AirConStateHorizontalSwingNames.AUTO);
		displayValues.put(2,AirConStateHorizontalSwingNames.LEFT_5);
		displayValues.put(3,AirConStateHorizontalSwingNames.LEFT_4);
		displayValues.put(4,AirConStateHorizontalSwingNames.LEFT_3);
		displayValues.put(5,AirConStateHorizontalSwingNames.LEFT_2);
		displayValues.put(6,AirConStateHorizontalSwingNames.LEFT_1);
		displayValues.put(7,AirConStateHorizontalSwingNames.LEFT_CENTER_2);
		displayValues.put(8,AirConStateHorizontalSwingNames.LEFT_CENTER_1);
		displayValues.put(9,AirConStateHorizontalSwingNames.CENTER);
		displayValues.put(10,AirConStateHorizontalSwingNames.RIGHT_CENTER_1);
		displayValues.put(11,AirConStateHorizontalSwingNames.RIGHT_CENTER_2);
		displayValues.put(12,AirConStateHorizontalSwingNames.RIGHT_1);
		displayValues.put(13,AirConStateHorizontalSwingNames.RIGHT_2);
		displayValues.put(14,AirConStateHorizontalSwingNames.RIGHT_3);
		displayValues.put(15,AirConStateHorizontalSwingNames.RIGHT_4);
		displayValues.put(16,AirConStateHorizontalSwingNames.RIGHT_5);
		displayValues.put(17,AirConStateHorizontalSwingNames.CHAOS);
		displayValues.put(18,AirConStateHorizontalSwingNames.FULL_SWING);
	}
}
