/*
 * Orders raw Map.Entry objects by their String values, ignoring case; an argument that is not an
 * entry, or a value that is not a String, raises ClassCastException.
 */
package com.elvora.search;

import java.util.Comparator;
import java.util.Map;

class ValueComparator implements Comparator {
	final SetupMap owner;
	
	ValueComparator(SetupMap owner) {
		this.owner = owner;
	}

	public int compareValues(Map.Entry e1, Map.Entry e2) {
		return ((String) e1.getValue()).compareToIgnoreCase((String) e2.getValue());
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareValues((Map.Entry) arg0, (Map.Entry) arg1);
	}
}
