/*
 * Encrypts and decrypts byte arrays with a 32-round XTEA-style routine over pairs of 32-bit words.
 * encrypt checks its arguments, loads the key words, packs the input big-endian after a length
 * header word, encrypts each word pair and unpacks all words to bytes. decrypt runs the same path
 * in reverse and trims the output to the length in the header. The key field is instance state
 * that each public call overwrites, so one instance should not serve concurrent calls with
 * different keys.
 */
package com.elvora.cipher;

public class XteaCipher
{
	private final static int KEY_BYTES = 16;
	private final static int KEY_WORDS = KEY_BYTES / 4;
	private final static int ROUNDS = 32;
	private final static int DELTA = 0x9e3779b9;
	/**
	 * Wraps in 32-bit arithmetic to the sum reached after all encryption rounds, which is where
	 * decryption starts.
	 */
	private final static int DELTA_SUM = DELTA * ROUNDS;

	// Key loaded from array of bytes
	private int[] key = new int[KEY_WORDS];

	/**
	 * Extract words from bytes and build key
	 * 
	 * @param keyBytes
	 *            array of bytes for key
	 */
	private void loadKey(byte[] keyBytes)
	{
		// Only the first 16 bytes are read, so longer keys ignore the rest; a null key keeps the
		// previous words.
		if (keyBytes != null)
		{
			// Initiate key
			key = new int[KEY_WORDS];

			int bi = 0;
			for (int wi = 0; wi < KEY_WORDS; wi++)
			{
				// Assemble a little-endian word from four bytes
				key[wi] = (keyBytes[bi++] & 0xff) | ((keyBytes[bi++] & 0xff) << 8)
						| ((keyBytes[bi++] & 0xff) << 16) | ((keyBytes[bi++] & 0xff) << 24);
			}
		}
	}

	/**
	 * Pack bytes in data to int[] in big-endian order.
	 * 
	 * @param data
	 * @param y
	 * @param offset
	 */
	void packWords(byte[] data, int[] y, int offset)
	{
		assert (data.length / 4) + offset <= y.length;

		int bi = 0;
		y[offset] = 0;
		int i1 = 24;

		// Bytes fill each word from the high end: bytes 01 02 03 04 05 give words 0x01020304 and
		// 0x05000000, with the unused low bytes left zero.
		for (; bi < data.length; bi++)
		{
			y[offset] |= (data[bi] & 0xff) << i1;

			if (i1 == 0)
			{
				offset++;

				// Guards the zeroing when the last byte exactly fills the final word of y.
				if (offset < y.length)
					y[offset] = 0;

				i1 = 24;
			}
			else
				i1 -= 8;
		}
	}

	/**
	 * Encrypt each pair of words of y that follows the first element
	 * 
	 * @param y
	 *            array of int words, NOT BYTE ARRAY
	 */
	void encryptWords(int[] y)
	{
		assert y.length % 2 == 1; // pairs of words plus the size in the first element

		// Word 0 is skipped, so the length header stays unencrypted in the output.
		for (int i = 1; i < y.length; i += 2)
		{
			int n = XteaCipher.ROUNDS;
			int y0 = y[i];
			int y1 = y[i + 1];
			int sum = 0;

			// Algorithm
			while (n-- > 0)
			{
				sum += DELTA;
				y0 += (((y1 << 4) + key[0]) ^ y1) + (y1 >>> 5 ^ sum) + key[1];
				y1 += (((y0 << 4) + key[2]) ^ y0) + (y0 >>> 5 ^ sum) + key[3];
			}

			// Plug in the data
			y[i] = y0;
			y[i + 1] = y1;
		}
	}

	/**
	 * Encrypt buffer by key.
	 * 
	 * @param buffer
	 * @param keyBytes
	 * @return
	 */
	public byte[] encrypt(byte[] buffer, byte[] keyBytes)
	{
		if (keyBytes == null)
		{
			throw new RuntimeException("Invalid key: Key was null");
		}

		if (keyBytes.length < XteaCipher.KEY_BYTES)
		{
			throw new RuntimeException("Invalid key: Length was less than 16 bytes");
		}

		if (buffer == null)
		{
			throw new RuntimeException("No data to encrypt!");
		}

		// Apply key
		loadKey(keyBytes);

		// Rounds up to whole 8-byte blocks: a 5-byte buffer gives ewl 1, a 3-word array and 12
		// output bytes, while an empty buffer yields only the 4-byte header.
		int ewl = buffer.length / 8;

		if (buffer.length % 8 != 0)
			ewl++;

		int[] encrypted = new int[(2 * ewl) + 1];

		// Save buffer size in 1st element
		encrypted[0] = buffer.length;

		// Store buffer in words[1...]
		packWords(buffer, encrypted, 1);

		// Encrypt it
		encryptWords(encrypted);

		// Return it as bytes
		return unpackBytes(encrypted, 0, 4 * encrypted.length);
	}

	/**
	 * Extract bytes from y. The bytes are extracted starting at word y[ offset ]
	 * 
	 * @param y
	 *            int[] containing data
	 * @param offset
	 *            int int[] offset where data start.
	 * @param limit
	 *            int length of buffer to extract from y.
	 * 
	 * @return byte[] extracted from y.
	 */
	byte[] unpackBytes(int[] y, int offset, int limit)
	{
		assert limit <= (y.length - offset) * 4;

		byte[] data = new byte[limit];

		int bi = 0;

		// Reads each word high byte first, which mirrors packWords.
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) ((y[offset] >> (24 - bi * 8)) & 0xff);

			if (++bi == 4)
			{
				offset++;
				bi = 0;
			}
		}
		return data;
	}

	/**
	 * Decrypt each pair of words of y that follows the first element
	 * 
	 * @param y
	 */
	void decryptWords(int[] y)
	{
		assert y.length % 2 == 1;

		for (int i = 1; i < y.length; i += 2)
		{
			int n = XteaCipher.ROUNDS;
			// Decryption undoes the rounds in reverse order: it subtracts y1 before y0 and lowers
			// sum after each round.
			int sum = DELTA_SUM;
			int y0 = y[i];
			int y1 = y[i + 1];

			// Algorithm
			while (n-- > 0)
			{
				y1 -= (((y0 << 4) + key[2]) ^ y0) + (y0 >>> 5 ^ sum) + key[3];
				y0 -= (((y1 << 4) + key[0]) ^ y1) + (y1 >>> 5 ^ sum) + key[1];
				sum -= DELTA;
			}

			// Plug in the data
			y[i] = y0;
			y[i + 1] = y1;
		}
	}

	/**
	 * Decrypt data.
	 * 
	 * @param encryptedData
	 * @param keyBytes
	 * @return
	 */
	public byte[] decrypt(byte[] encryptedData, byte[] keyBytes)
	{
		// Besides these checks, the input must be an odd number of whole words (one header plus
		// pairs): 12 bytes (3 words) pass, while 8 bytes fail.
		if (keyBytes == null)
		{
			throw new RuntimeException("Invalid key: Key was null");
		}

		if (keyBytes.length < XteaCipher.KEY_BYTES)
		{
			throw new RuntimeException("Invalid key: Length was less than 16 bytes");
		}

		if (encryptedData == null)
		{
			throw new RuntimeException("No data to encrypt!");
		}

		// Check if the encrypted data is good
		if ((encryptedData.length % 4 != 0) || ((encryptedData.length / 4) % 2 != 1))
			throw new RuntimeException("Encrypted data size not matched.");

		// Apply key
		loadKey(keyBytes);

		// Create buffer that will hold the encrypted data
		int[] encrypted = new int[encryptedData.length / 4];

		// Pack encrypted data from bytes to words
		packWords(encryptedData, encrypted, 0);

		// decrypt
		decryptWords(encrypted);

		// First element holds the original length
		return unpackBytes(encrypted, 1, encrypted[0]);
	}

}
