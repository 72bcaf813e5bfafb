/*
 * Holds a fixed Owner reference beside three kind constants: 0, 1 and 2.
 */
package com.elvora.actable;

public class Mode {
    public static final int kindA = 0b00;
    public static final int kindB =0b01;
    public static final int kindC = 0b10;
	final Owner owner;
	
	public Mode(Owner owner) {
		super();
		this.owner = owner;
	}
}
