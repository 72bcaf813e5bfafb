/*
 * Turns one pulse token such as M12 or S5 into a kind and a count, and toString turns it back;
 * null text leaves Mark with a count of 0.
 */
package com.elvora.actable;

public class Pulse {
	
	final PulseTable owner;
	public PulseType type;
	public int count;
	
	public Pulse(PulseTable owner, String pulseText) {
		super();
		this.owner = owner;
		this.type = PulseType.Mark;
		this.count = 0;

		
		if(pulseText != null)
		{
			String typeStr = pulseText.substring(0,1);
			String countStr = pulseText.substring(1);
			
			// Only M, in either case, gives Mark; any other first letter gives Space and is
			// written back as S.
			type = typeStr.equalsIgnoreCase("M") ? PulseType.Mark : PulseType.Space;
			count = Integer.parseInt(countStr);
		}
	}
	
	@Override
	public String toString(){
		String typeStr = type==PulseType.Mark ? "M" : "S";
		return typeStr + Integer.toString(count);
	}
}
