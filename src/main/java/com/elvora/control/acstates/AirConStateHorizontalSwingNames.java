/*
 * Display text for horizontal swing positions. AirConStateHorizontalSwing pairs each constant with
 * a code, and getValue matches incoming text against these constants while ignoring case.
 */
package com.elvora.control.acstates;

public final class AirConStateHorizontalSwingNames 
{
	public static final String OFF = "Off";
	public static final String AUTO = "Auto";
	/**
	 * Left numbering counts down toward the middle, so Left 5 (code 2) is farther left than Left 1
	 * (code 6).
	 */
	public static final String LEFT_5 = "Left 5";
	public static final String LEFT_4 = "Left 4";
	public static final String LEFT_3 = "Left 3";
	public static final String LEFT_2 = "Left 2";
	public static final String LEFT_1 = "Left 1";
	public static final String LEFT_CENTER_2 = "Left Center 2";
	public static final String LEFT_CENTER_1 = "Left Center 1";
	public static final String CENTER = "Center";
	/**
	 * The right side mirrors the left: Right Center 1 (code 10) is next to Center, and Right 5
	 * (code 16) is farthest out.
	 */
	public static final String RIGHT_CENTER_1 = "Right Center 1";
	public static final String RIGHT_CENTER_2 = "Right Center 2";
	public static final String RIGHT_1 = "Right 1";
	public static final String RIGHT_2 = "Right 2";
	public static final String RIGHT_3 = "Right 3";
	public static final String RIGHT_4 = "Right 4";
	public static final String RIGHT_5 = "Right 5";
	public static final String CHAOS = "Chaos";
	public static final String FULL_SWING = "Full Swing";
	
	final AirConStateHorizontalSwing state;
	public AirConStateHorizontalSwingNames(AirConStateHorizontalSwing s)
	{
		this.state = s;
	}
}
