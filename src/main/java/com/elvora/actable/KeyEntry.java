/*
 * Base class for entries that carry display text; the text starts empty rather than null.
 */
package com.elvora.actable;

/**
 * A named entry; for a table state, text is the state's display text.
 */
public class KeyEntry {

	public String text = "";
}
