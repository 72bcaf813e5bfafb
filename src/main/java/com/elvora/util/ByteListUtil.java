/*
 * Copies a List<Byte> into a primitive byte array, by index and in order.
 */
package com.elvora.util;

import java.util.List;

/**
 * Conversion of byte lists.
 */
public class ByteListUtil {

	/**
	 * Copies a list of Byte into an array.
	 */
	public static byte[] toByteArray(List<Byte> list) {
		byte[] array = new byte[list.size()];
		for (int i = 0; i < array.length; i++) {
			// Unboxing a null element throws NullPointerException.
			array[i] = list.get(i);
		}
		return array;
	}
}
