/*
 * Pairs a category number with an id; CodeSet tells keys apart by id alone.
 */
package com.elvora.control.core;

public class CodeKey {
	public int category = 0;
	public int id = 0;

	public CodeKey(int category, int id) {
		this.category = category;
		this.id = id;
	}
}
