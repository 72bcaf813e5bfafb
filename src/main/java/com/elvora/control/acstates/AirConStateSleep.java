/*
 * Gives the sleep state two display entries: the ValueDefines first value shows the off text and
 * the second value shows the on text.
 */
package com.elvora.control.acstates;

import com.elvora.control.OnOffValues;
import com.elvora.control.ValueDefines;

import java.util.Hashtable;

public final class AirConStateSleep extends AirConStateBase 
{
	@Override
	protected void initValues()
	{
		displayValues = new Hashtable();
		displayValues.put(ValueDefines.firstValue,OnOffValues.OffText);
		displayValues.put(ValueDefines.secondValue,OnOffValues.OnText);
	}
}
