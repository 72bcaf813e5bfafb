/*
 * Holds a mode's controls and reads and writes them as the CTL element. It acts as its own
 * factory, so XmlHelper makes a ControlEntry for each CT child, and load adds to any entries
 * already held.
 */
package com.elvora.actable;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The controls of a mode, stored under CTL, the required child of AM.
 */
public class ControlList extends ArrayList<ControlEntry> implements ElementFactory {
	private static final long serialVersionUID = 1L;
	public static final String TAG = CodeConstants.CODE_CTL;

	@Override
	public XmlNode newElement () {
		return new ControlEntry();
	}

	public boolean load (XmlPullParser parser) {
		return XmlHelper.loadList(parser, TAG, ControlEntry.TAG, this, this);
	}

	public boolean save (XmlSerializer serializer) {
		return XmlHelper.saveList(serializer, TAG, this);
	}
}
