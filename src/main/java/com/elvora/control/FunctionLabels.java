/*
 * Fixed display names for air-conditioner functions, held as public static constants so callers
 * can show or compare a label without an instance. An instance only keeps the AirConDefines passed
 * to its constructor.
 */
package com.elvora.control;

public final class FunctionLabels
{
	final AirConDefines defines;
	public FunctionLabels(AirConDefines _defines)
	{
		defines = _defines;
	}

	public final static String powerLabel = "Power";
	public final static String tempLabel = "Temp";
	public final static String modeLabel = "Mode";
	/**
	 * The only label constant whose name starts with a capital letter; references must use this
	 * exact spelling.
	 */
	public final static String TimerLabel = "Timer";
	public final static String swingDirectionLabel = "Swing Direction";
	public final static String plasmaLabel = "Plasma";
	public final static String turboLabel = "Turbo";
	public final static String airFlowLabel = "Air Flow";
	public final static String sleepLabel = "Sleep";
	public final static String filterLabel = "Filter";
	public final static String tempLevelLabel = "Temp Level";
	public final static String tempHeatLabel = "Temp Heat";  
	public final static String swingHLabel = "Swing H"; 
	public final static String swingVLabel = "Swing V"; 
	public final static String otherLabel = "Other"; 
    public final static String speedLabel = "Speed";
    /**
     * "Swing" is a separate string from "Swing H" and "Swing V", so an equality test against
     * swingLabel does not match the other two.
     */
    public final static String swingLabel = "Swing";
    public final static String cleanLabel = "Clean";
    
    public final static String selectLabel = "Select";
}
