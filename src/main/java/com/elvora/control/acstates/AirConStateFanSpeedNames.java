/*
 * Display text for fan speed choices, from Auto through Very High and on to extra settings such as
 * Quiet and Breeze, kept as constants next to the fan speed state object passed to the
 * constructor.
 */
package com.elvora.control.acstates;

public class AirConStateFanSpeedNames 
{
	public static final String AUTO = "Auto";
	public static final String VERY_LOW = "Very Low";
	public static final String LOW = "Low";
	public static final String MEDIUM = "Medium";
	public static final String LOW_HIGH = "Low High";
	public static final String HIGH = "High";
	public static final String VERY_HIGH = "Very High";
	public static final String QUIET = "Quiet";
	public static final String SUPER_QUIET = "Super Quiet";
	public static final String BREEZE = "Breeze";
	public static final String LONG = "Long";
	public static final String STATIC = "Static";

	/**
	 * Set once at construction and never read in the code shown here.
	 */
	final AirConStateFanSpeed state;
	public AirConStateFanSpeedNames(AirConStateFanSpeed fanSpeedState)
	{
		this.state = fanSpeedState;
	}
}
