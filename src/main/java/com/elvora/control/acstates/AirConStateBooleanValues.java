/*
 * Holds the codes 0 for false and 1 for true, plus the given state object.
 */
package com.elvora.control.acstates;

public class AirConStateBooleanValues 
{
	public static final int FALSE = 0; 
	public static final int TRUE = 1; 
	
	final AirConStateBoolean state;
	public AirConStateBooleanValues(AirConStateBoolean state)
	{
		this.state = state;
	}
}
