/*
 * Maps the two boolean state values to their off and on display names in the state table.
 */
package com.elvora.control.acstates;

import java.util.Hashtable;

public final class AirConStateBoolean extends AirConStateBase 
{
	@Override
	protected void initValues()
	{
		displayValues = new Hashtable();
		displayValues.put(AirConStateBooleanValues.FALSE,AirConStateBooleanNames.OFF);
		displayValues.put(AirConStateBooleanValues.TRUE,AirConStateBooleanNames.ON);
	}
}
