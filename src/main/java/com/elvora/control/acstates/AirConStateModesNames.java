/*
 * Display text for operating modes, from Auto to Other, kept as constants next to the modes state
 * object passed to the constructor.
 */
package com.elvora.control.acstates;

public class AirConStateModesNames 
{
	public static final String AUTO = "Auto";
	public static final String DRY = "Dry";
	public static final String COOL = "Cool";
	public static final String FAN = "Fan";
	public static final String FEEL = "Feel";
	public static final String HEAT = "Heat";
	public static final String SMART = "Smart";
	public static final String OTHER = "Other";
	
	final AirConStateModes state;
	public AirConStateModesNames(AirConStateModes m)
	{
		this.state = m;
	}
}
