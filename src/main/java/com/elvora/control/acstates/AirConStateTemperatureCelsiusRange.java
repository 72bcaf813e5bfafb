/*
 * Codes for Celsius settings. 0 and 1 mean continuous down and up, which sit outside the real
 * range of 10 to 32.
 */
package com.elvora.control.acstates;

public final class AirConStateTemperatureCelsiusRange 
{
	public static final int CONT_DOWN_VALUE = 0;
	public static final int CONT_UP_VALUE = 1;
	/**
	 * Both limits are inclusive in getValue, so 10 and 32 are accepted and 33 is not.
	 */
	public static final int MIN_VALUE = 10;
	public static final int MAX_VALUE = 32;
	
	final AirConStateTemperatureCelsius state;
	public AirConStateTemperatureCelsiusRange(AirConStateTemperatureCelsius s)
	{
		this.state = s;
	}
}
