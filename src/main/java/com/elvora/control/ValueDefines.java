/*
 * Zero-based position constants 0, 1 and 2 for a setting's first, second and third value.
 */
package com.elvora.control;

public class ValueDefines
{
	final AirConDefines defines;
	public ValueDefines(AirConDefines _defines)
	{
		defines = _defines;
	}

    // First Value, Second value, Third value
	
    public final static int firstValue = 0;
    public final static int secondValue = 1;
    public final static int thirdValue = 2;
}
