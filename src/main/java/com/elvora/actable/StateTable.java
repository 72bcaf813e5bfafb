/*
 * Holds a table's states in file order as STL and makes a KeywordEntry for each ST. It only loads,
 * and a second load adds to what is already held.
 */
package com.elvora.actable;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * The states of a table, stored under STL; a state's position is its state index.
 */
public class StateTable extends ArrayList<KeywordEntry> implements ElementFactory {
	private static final long serialVersionUID = 1L;
	public static final String TAG = CodeConstants.CODE_STL;

	@Override
	public XmlNode newElement () {
		return new KeywordEntry();
	}

	public boolean load (XmlPullParser parser) {
		return XmlHelper.loadList(parser, TAG, KeywordEntry.TAG, this, this);
	}
}
