/*
 * Display text for vertical swing positions. AirConStateVerticalSwing pairs each constant with a
 * code, and getValue matches incoming text against these constants while ignoring case.
 */
package com.elvora.control.acstates;

public final class AirConStateVerticalSwingNames 
{
	public static final String OFF = "Off";
	public static final String AUTO = "Auto";
	/**
	 * Down numbering counts toward the middle, so Down 5 (code 2) is lower than Down 1 (code 6).
	 */
	public static final String DOWN_5 = "Down 5";
	public static final String DOWN_4 = "Down 4";
	public static final String DOWN_3 = "Down 3";
	public static final String DOWN_2 = "Down 2";
	public static final String DOWN_1 = "Down 1";
	public static final String DOWN_CENTER_2 = "Down Center 2";
	public static final String DOWN_CENTER_1 = "Down Center 1";
	public static final String CENTER = "Center";
	public static final String UP_CENTER_1 = "Up Center 1";
	public static final String UP_CENTER_2 = "Up Center 2";
	public static final String UP_1 = "Up 1";
	public static final String UP_2 = "Up 2";
	public static final String UP_3 = "Up 3";
	public static final String UP_4 = "Up 4";
	public static final String UP_5 = "Up 5";
	/**
	 * These come after Up 5 in the code map as 17, 18 and 19, not next to the matching numbered
	 * steps.
	 */
	public static final String FULL_UP = "Full Up";
	public static final String FULL_DOWN = "Full Down";
	public static final String FULL_SWING = "Full Swing";
	
	final AirConStateVerticalSwing state;
	public AirConStateVerticalSwingNames(AirConStateVerticalSwing s)
	{
		this.state = s;
	}
}
