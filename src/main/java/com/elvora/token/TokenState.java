/*
 * Holds the parameters for one time-step key derivation and the keys derived from them. Dividing
 * the timestamp by the interval gives a counter, which seeds an MwcRandom word generator.
 * generateKey derives the key for the current counter, while prepareSeeds derives two seeds for
 * the counters at timestamp minus window and plus window. Setters must run before either method.
 * The key and seed getters return null until the matching method has run.
 */
package com.elvora.token;

import com.elvora.random.MwcRandom;

/**
 * <p>
 * Title: TokenState
 * </p>
 */
public class TokenState
{
	// Update interval in milliseconds.
	private int interval;
	// Generation window in milliseconds.
	private int window;
	// Words in the secret.
	private int wordCount;
	// Generated secret.
	private int[] keyWords;
	// Generated secret in byte form.
	private byte[] keyBytes;
	// Generated seed secret in word form.
	private int[][] seedWords;
	// Generated seed secret in byte form.
	private byte[][] seedBytes;
	private long timestamp = System.currentTimeMillis();

	public TokenState()
	{
		this.interval = 5000;
		this.window = 1000;
		this.wordCount = 32;
		this.keyWords = null;
		this.keyBytes = null;
		this.seedWords = null;
		this.seedBytes = null;
	}

	/******************************************************************
	 * Helper Methods
	 ******************************************************************/

	/**
	 * Returns a new array of 8 bit bytes representing the words, each word in little-endian order.
	 */
	private byte[] toBytes(final int[] aByte)
	{
		// Uses this.wordCount rather than the argument's length, so the argument must hold at
		// least that many words; 32 words give 128 bytes.
		byte[] hexArray = new byte[this.wordCount * 4];

		for (int i = 0; i < this.wordCount; i++)
		{
			// Low byte first: word 0x11223344 becomes bytes 44 33 22 11.
			hexArray[i * 4] = (byte) aByte[i];
			hexArray[(i * 4) + 1] = (byte) (aByte[i] >>> 8);
			hexArray[(i * 4) + 2] = (byte) (aByte[i] >>> 16);
			hexArray[(i * 4) + 3] = (byte) (aByte[i] >>> 24);
		}

		return hexArray;
	}

	/**
	 * Generates integer array of number of wordCount.
	 * 
	 * @param initialNumber
	 *            Initial number to seed
	 * @return integer array of wordCount.
	 */
	private int[] generateWords(long initialNumber)
	{
		int[] out = new int[wordCount];
		
		// A fresh generator is built on each call, so no generator state carries over between
		// calls.
		MwcRandom rnd = new MwcRandom(initialNumber);

		for (int cntr = 0; cntr < this.wordCount; cntr++)
			out[cntr] = rnd.nextInt();

		return out;
	}

	private int[] currentWords()
	{
		return this.generateWords(timeCounter());
	}

	private int[][] windowWords()
	{
		return new int[][]
		{ generateWords(this.pastCounter()), generateWords(this.futureCounter()) };
	}

	/**
	 * @return Returns the interval.
	 */
	public int getInterval()
	{
		return this.interval;
	}

	/**
	 * @return Returns the timestamp.
	 */
	public long getTimestamp()
	{
		return this.timestamp;
	}

	public void generateKey()
	{
		this.keyWords = this.currentWords();

		this.keyBytes = this.toBytes(this.keyWords);
	}

	/**
	 * @param interval
	 *            The interval to set.
	 */
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * @param timestamp
	 *            The timestamp to set.
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public byte[] getKeyBytes()
	{
		return this.keyBytes;
	}

	public int[] getKeyWords()
	{
		return this.keyWords;
	}

	/**
	 * @return Array of generated seeds as bytes.
	 */
	public byte[][] getSeedBytes()
	{
		return this.seedBytes;
	}

	/**
	 * @return Array of generated seeds as words.
	 */
	public int[][] getSeedWords()
	{
		return this.seedWords;
	}

	/**
	 * @return Returns the window.
	 */
	public int getWindow()
	{
		return this.window;
	}

	/**
	 * Gets the current counter value by dividing the timestamp by the interval.
	 * 
	 * @return Current time steps.
	 */
	public long timeCounter()
	{
		// With interval 5000, a timestamp of 12,345 gives 2; an interval of 0 throws
		// ArithmeticException.
		return this.timestamp / this.interval;
	}

	/**
	 * Index 0 holds the seed for pastCounter and index 1 the seed for futureCounter; the two are
	 * equal when no step boundary lies within window of the timestamp.
	 */
	public void prepareSeeds()
	{
		// Generate the seeds
		this.seedWords = this.windowWords();

		// For we have two seeds, we create array of 2
		this.seedBytes = new byte[2][];

		// Transform every seed separately
		this.seedBytes[0] = this.toBytes(this.seedWords[0]);
		this.seedBytes[1] = this.toBytes(this.seedWords[1]);
	}

	/**
	 * @param window
	 *            The window to set.
	 */
	public void setWindow(int window)
	{
		this.window = window;
	}

	/**
	 * @return Returns the wordCount.
	 */
	public int getWordCount()
	{
		return this.wordCount;
	}

	/**
	 * Gets the counter value of the future window.
	 * 
	 * @return Future window time steps.
	 */
	public long futureCounter()
	{
		// With window 1000 and interval 5000, a timestamp of 14,500 gives 15,500 / 5000 = 3 here
		// while pastCounter gives 2, so the two seeds differ; at 12,345 both counters are 2.
		long val = (this.timestamp + window) / interval;
		
		return val;
	}

	/**
	 * @param wordCount
	 *            The wordCount to set.
	 */
	public void setWordCount(int wordCount)
	{
		this.wordCount = wordCount;
	}

	/**
	 * Gets the counter value of the past window.
	 * 
	 * @return Past window time steps.
	 */
	public long pastCounter()
	{
		// For timestamps below window the dividend is negative, and Java division rounds toward
		// zero, so -500 / 5000 gives 0.
		long val = (this.timestamp - window) / interval;
		
		return val;
	}
}
