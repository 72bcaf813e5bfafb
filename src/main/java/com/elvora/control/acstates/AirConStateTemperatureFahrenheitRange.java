/*
 * Accepted Fahrenheit limits, both inclusive when text is parsed: 60 to 88.
 */
package com.elvora.control.acstates;

public final class AirConStateTemperatureFahrenheitRange 
{
	public static final int MIN_TEMPERATURE = 60;
	public static final int MAX_TEMPERATURE = 88;
	
	final AirConStateTemperatureFahrenheit state;
	public AirConStateTemperatureFahrenheitRange(AirConStateTemperatureFahrenheit s)
	{
		this.state = s;
	}
}
