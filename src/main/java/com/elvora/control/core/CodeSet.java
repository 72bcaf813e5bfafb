/*
 * Holds a named list of CodeKey entries in which no two share an id, and shows itself by that name
 * through toString.
 */
package com.elvora.control.core;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class CodeSet {
	public String name;
	public Hashtable entries = new Hashtable();
	public ArrayList items = new ArrayList();

	public CodeSet(String name) {
		this.name = name;
	}

	/**
	 * Scans the whole list, so each call is linear in its size; a key whose id is already present
	 * is dropped even if its category differs.
	 */
	public void addIfAbsent(CodeKey key) {
		boolean absent = true;
		if (items.size() > 0) {
			for (Iterator it = items.iterator(); it.hasNext();) {
				CodeKey item = (CodeKey) it.next();
				if (item.id == key.id) {
					absent = false;
					break;
				}
			}
		}
		if (absent) {
			items.add(key);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
