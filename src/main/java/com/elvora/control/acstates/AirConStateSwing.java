/*
 * Maps swing stages and swing styles to the codes 0 to 9, and offers a static test for text that
 * names a stage.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;
import java.util.Locale;

public final class AirConStateSwing extends AirConStateBase 
{
	/**
	 * Only the Stage 1 to 7 names contain "stage". Fixed Wind, Natural Flow and Swing therefore
	 * give false even though they are entries in this map.
	 */
	public static final String[] KeyWords = {"stage"};
	public static boolean hasKeyword(String toTest)
	{
		if (toTest != null)
		{
			for (String key : AirConStateSwing.KeyWords)
				if (toTest.toLowerCase(Locale.US).contains(key))
					return true;
		}
		return false;
	}
	
	@Override
	protected void initValues()
	{
		// Stage codes are one less than the stage number, for example Stage 3 is 2. The three
		// named styles follow as 7, 8 and 9.
		displayValues = new Hashtable();
		displayValues.put(0,AirConStateSwingNames.STAGE_1);
		displayValues.put(1,AirConStateSwingNames.STAGE_2);
		displayValues.put(2,AirConStateSwingNames.STAGE_3);
		displayValues.put(3,AirConStateSwingNames.STAGE_4);
		displayValues.put(4,AirConStateSwingNames.STAGE_5);
		displayValues.put(5,AirConStateSwingNames.STAGE_6);
		displayValues.put(6,AirConStateSwingNames.STAGE_7);
		displayValues.put(7,AirConStateSwingNames.FIXED_WIND);
		displayValues.put(8,AirConStateSwingNames.NATURAL_FLOW);
		displayValues.put(9,AirConStateSwingNames.SWING);
	}
}
