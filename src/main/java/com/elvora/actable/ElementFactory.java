/*
 * Lets one list reader make the right element type for each item tag it meets.
 */
package com.elvora.actable;

/**
 * Makes the element read for each item tag of a list (see XmlHelper.readList).
 */
public interface ElementFactory {

	public XmlNode newElement ();
}
