/*
 * Display names for the two continuous temperature commands, matched without regard to case when
 * parsing.
 */
package com.elvora.control.acstates;

public final class AirConStateTemperatureCelsiusNames 
{
	public static final String CONT_DOWN = "Cont Down";
	public static final String CONT_UP = "Cont Up";
	
	final AirConStateTemperatureCelsius state;
	public AirConStateTemperatureCelsiusNames(AirConStateTemperatureCelsius s)
	{
		this.state = s;
	}
}
