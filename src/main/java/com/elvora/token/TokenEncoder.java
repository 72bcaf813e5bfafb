/*
 * Produces a time-dependent ciphertext. encrypt builds a TokenState from the current clock and
 * this object's interval, window and word count. It derives key bytes for the current time step
 * and runs them through XteaCipher together with the caller's data. encodeBase64 wraps that result
 * in Base64.
 */
package com.elvora.token;

import android.util.Base64;

import com.elvora.cipher.XteaCipher;

/**
 * <p>
 * Title: TokenEncoder
 * </p>
 */
public class TokenEncoder
{
	// Update interval in milliseconds.
	private int interval = 5000;
	// Generation window in milliseconds.
	private int window = 1000;
	// Words in the generated key.
	private int wordCount = 32;

	/******************************************************************
	 * Public Properties
	 ******************************************************************/

	/**
	 * @return Returns the interval in milliseconds.
	 */
	public int getInterval()
	{
		return this.interval;
	}

	public String encodeBase64(byte[] data)
	{
		byte[] encryptedData = encrypt(data);
		// Flag 0 is Base64.DEFAULT, the same flag that TokenVerifier.computeTokens uses.
		String result = Base64.encodeToString(encryptedData, 0);

		return result;
	}

	/**
	 * Sets the update interval in milliseconds.
	 * 
	 * @param interval
	 *            Interval in milliseconds.
	 */
	public void setInterval(final int interval)
	{
		this.interval = interval;
	}

	public byte[] encrypt(byte[] data)
	{
		// Set the TOTP state parameters
		TokenState state = new TokenState();
		state.setTimestamp(System.currentTimeMillis());
		state.setInterval(this.interval);
		state.setWindow(this.window);
		state.setWordCount(this.wordCount);

		// The key is seeded only from timestamp / interval (5000 ms steps by default) and the word
		// count.
		state.generateKey();

		XteaCipher encoder = new XteaCipher();

		byte[] encrypted = null;

		try
		{
			// The generated key bytes are the cipher's buffer and data is its key, so data needs
			// at least 16 bytes; any exception yields an empty array instead.
			encrypted = encoder.encrypt(state.getKeyBytes(), data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			encrypted = new byte[0];
		}
		return encrypted;
	}

	/**
	 * @return Returns the window in milliseconds.
	 */
	public int getWindow()
	{
		return this.window;
	}

	/**
	 * Sets the acceptable window in milliseconds.
	 * 
	 * @param window
	 *            Window in milliseconds.
	 */
	public void setWindow(final int window)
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
	 * @param wordCount
	 *            The wordCount to set.
	 */
	public void setWordCount(int wordCount)
	{
		this.wordCount = wordCount;
	}

}
