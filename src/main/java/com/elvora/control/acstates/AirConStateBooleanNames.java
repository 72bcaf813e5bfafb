/*
 * Holds the display text Off and On, plus the state object passed in.
 */
package com.elvora.control.acstates;

public class AirConStateBooleanNames 
{
	public static final String OFF = "Off";
	public static final String ON = "On";
	
	final AirConStateBoolean state;
	public AirConStateBooleanNames(AirConStateBoolean state)
	{
		this.state = state;
	}
}
