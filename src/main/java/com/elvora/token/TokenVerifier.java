/*
 * Checks string tokens against secrets. For each secret, encryptSeeds builds a TokenState from the
 * current clock, derives seeds for the past and future counters and runs each through XteaCipher
 * with the secret. computeTokens Base64-encodes both results, and a token matches when it equals
 * either one. matchesToken tries every added secret in order, while verifyToken uses only the
 * secret from QSApp.
 */
package com.elvora.token;

import android.util.Base64;
import android.util.Log;

import com.elvora.control.core.QSApp;
import com.elvora.cipher.XteaCipher;
import com.elvora.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Title: TokenVerifier
 * </p>
 */

public class TokenVerifier
{
	/**
	 * Raw list of the byte[] secrets from addToken, kept in insertion order with duplicates
	 * retained.
	 */
	private List tokens = new ArrayList();
	// Update interval in milliseconds.
	private int interval = 5000;
	// Generation window in milliseconds.
	private int window = 1000;
	// Words in the generated seeds.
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

	/**
	 * Adds a secret.
	 * 
	 * @param token
	 *            Bytes of the secret; ignored when null.
	 */
	public void addToken(byte[] token)
	{
		if (token == null)
			return;

		this.tokens.add(token);
	}

	/**
	 * Verifies whether the given string token matches the generated token values.
	 * 
	 * @param token
	 *            String representation of the token to verify.
	 * @return <code>true</code> if the token matches.
	 */
	public boolean matchesToken(final String token)
	{
		// A null or empty token, or an empty secret list, returns false.
		if (token == null)
			return false;

		String[] tokenValues = null;

		if (token.length() > 0)
		{
			Iterator iter = this.tokens.iterator();

			while (iter.hasNext())
			{
				byte[] bytes = (byte[]) iter.next();

				// Tokens are recomputed for each secret from the clock at that moment, so secrets
				// checked later may be compared against a later time step.
				tokenValues = this.computeTokens(bytes);

				// The comparison is exact, so the token must also contain the line breaks that
				// Base64.DEFAULT inserts.
				if (token.equals(tokenValues[0]) || token.equals(tokenValues[1]))
					return true;
				else
					continue;
			}
		}

		return false;
	}

	/**
	 * Gets string token values of an individual secret.
	 * 
	 * @param input
	 *            Bytes of an individual secret.
	 * @return Array of {@link String} token values.
	 */
	public String[] computeTokens(byte[] input)
	{
		byte[][] tokens = encryptSeeds(input);

		String[] out = new String[]
		{ Base64.encodeToString(tokens[0], Base64.DEFAULT), Base64.encodeToString(tokens[1], Base64.DEFAULT) };

		return out;

	}

	public byte[][] encryptSeeds(byte[] input)
	{
		// Set the TOTP state parameters
		TokenState state = new TokenState();
		state.setTimestamp(System.currentTimeMillis());
		state.setInterval(this.interval);
		state.setWindow(this.window);
		state.setWordCount(this.wordCount);

		state.prepareSeeds();

		byte[][] seeds = state.getSeedBytes();

		XteaCipher encoder = new XteaCipher();

		byte[][] ret = new byte[2][];
		try
		{
			// Each seed is the cipher's buffer and input is its key, so input needs at least 16
			// bytes. If the first call throws, both entries stay null; if only the second throws,
			// only ret[1] stays null.
			ret[0] = encoder.encrypt(seeds[0], input);
			ret[1] = encoder.encrypt(seeds[1], input);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.e(DeviceInfo.LOG_TAG, e.toString());
		}

		return ret;
	}

	/**
	 * @return Returns the window in milliseconds.
	 */
	public int getWindow()
	{
		return this.window;
	}

	public boolean verifyToken(final String token)
	{
		boolean ret = false;

		if (token != null && token.length() > 0)
		{
			// Same check as matchesToken, but against the single secret from
			// QSApp.getTokenSecret() instead of the added list.
			String[] values = this.computeTokens(QSApp.getTokenSecret());

			ret = (token.equals(values[0]) || token.equals(values[1]));
		}

		return ret;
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
