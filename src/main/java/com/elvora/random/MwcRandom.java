/*
 * Produces pseudo-random ints by keeping a 32-bit value in the low half of state and its carry in
 * the high half.
 */
package com.elvora.random;

/*
 * Multiply-with-carry pseudo-random number generator.
 */
public class MwcRandom {

	private long state;
	private final long multiplier = 4294957665L;
	
	public MwcRandom(long seed) {
		 state = System.nanoTime() & 0xFFFFFFFFL;
		 state = seed;
	}
	
	public int nextInt() {
	  state = multiplier * (state & 0xFFFFFFFFL) + (state >>> 32);
	  return (int) state;
	}
	
}
