/*
 * Display text for 15 relative temperature levels: seven down steps, a standard midpoint and seven
 * up steps, kept next to the level state object passed to the constructor.
 */
package com.elvora.control.acstates;

public class AirConStateTemperatureLevelNames 
{
	public static final String DOWN_7 = "Down 7";
	public static final String DOWN_6 = "Down 6";
	public static final String DOWN_5 = "Down 5";
	public static final String DOWN_4 = "Down 4";
	public static final String DOWN_3 = "Down 3";
	public static final String DOWN_2 = "Down 2";
	public static final String DOWN_1 = "Down 1";
	/**
	 * The midpoint between the down and up steps. Down 7 and Up 7 are the farthest steps on each
	 * side.
	 */
	public static final String STANDARD = "Standard";
	public static final String UP_1 = "Up 1";
	public static final String UP_2 = "Up 2";
	public static final String UP_3 = "Up 3";
	public static final String UP_4 = "Up 4";
	public static final String UP_5 = "Up 5";
	public static final String UP_6 = "Up 6";
	public static final String UP_7 = "Up 7";
	
	final AirConStateTemperatureLevel state;
	public AirConStateTemperatureLevelNames(AirConStateTemperatureLevel s)
	{
		this.state = s;
	}
}
