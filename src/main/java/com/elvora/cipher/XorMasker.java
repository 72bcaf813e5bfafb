/*
 * XORs each byte with a cycling ActionNames key into a new array of the same length; masking the
 * result again restores the input.
 */
package com.elvora.cipher;

import com.elvora.util.ActionNames;

public class XorMasker
{
	private static final int keyLength = ActionNames.getKeyBytes().length;

	public static byte[] mask(byte[] data)
	{
		byte[] result = new byte[data.length];
		byte[] key = ActionNames.getKeyBytes();

		// Key reading starts a third of the way in: a 9-byte key begins at key[3].
		int kpos = keyLength / 3;

		int len = data.length;

		for (int cntr = 0; cntr < len; cntr++)
		{
			byte b = data[cntr];

			result[cntr] = (byte) (b ^ key[(kpos++) % keyLength]);
		}

		return result;
	}

}
