/*
 * Holds the On and Off display strings as static constants; an instance only keeps the
 * AirConDefines it was given.
 */
package com.elvora.control;

public final class OnOffValues
{
	final AirConDefines defines;
	public OnOffValues(AirConDefines _defines)
	{
		defines = _defines;
	}

	public final static String OnText = "On";
	public final static String OffText = "Off"; 
}
