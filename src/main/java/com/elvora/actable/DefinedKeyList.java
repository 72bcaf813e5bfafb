/*
 * Holds the descriptor's key definitions as the DKL element and finds them by code for the key
 * references of K elements.
 */
package com.elvora.actable;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The keys the descriptor defines, stored under DKL.
 */
public class DefinedKeyList extends ArrayList<DefinedKey> implements ElementFactory {
	private static final long serialVersionUID = 1L;
	public static final String TAG = CodeConstants.CODE_DKL;

	@Override
	public XmlNode newElement () {
		return new DefinedKey();
	}

	public boolean load (XmlPullParser parser) {
		return XmlHelper.loadList(parser, TAG, DefinedKey.TAG, this, this);
	}

	public boolean save (XmlSerializer serializer) {
		return XmlHelper.saveList(serializer, TAG, this);
	}

	/**
	 * The first key whose code is the given one (a K element's KR), or null.
	 */
	public DefinedKey findKey (int code) {
		// A linear scan in list order, so when two keys share a code the first one loaded wins;
		// null entries are passed over.
		for (DefinedKey key : this) {
			if ((key != null) && (key.getCode() == code))	return key;
		}
		return null;
	}
}
