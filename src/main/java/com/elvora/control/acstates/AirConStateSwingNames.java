/*
 * Display text for the seven numbered swing stages and three swing styles. AirConStateSwing pairs
 * these with the codes 0 to 9.
 */
package com.elvora.control.acstates;

public final class AirConStateSwingNames 
{
	/**
	 * Numbering starts at 1 here but at 0 in the code map, so Stage 1 is code 0.
	 */
	public static final String STAGE_1 = "Stage 1";
	public static final String STAGE_2 = "Stage 2";
	public static final String STAGE_3 = "Stage 3";
	public static final String STAGE_4 = "Stage 4";
	public static final String STAGE_5 = "Stage 5";
	public static final String STAGE_6 = "Stage 6";
	public static final String STAGE_7 = "Stage 7";
	public static final String FIXED_WIND = "Fixed Wind";
	public static final String NATURAL_FLOW = "Natural Flow";
	public static final String SWING = "Swing";
	
	final AirConStateSwing state;
	public AirConStateSwingNames(AirConStateSwing s)
	{
		this.state = s;
	}
}
