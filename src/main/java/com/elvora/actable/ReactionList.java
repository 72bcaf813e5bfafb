/*
 * Holds one modifier's reactions as the RAL element, with itself as the RA factory; parse adds to
 * the list rather than replacing it.
 */
package com.elvora.actable;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The reactions of a modifier, stored under RAL, the required child of BH.
 */
public class ReactionList extends ArrayList<Reaction> implements ElementFactory {
	private static final long serialVersionUID = 1L;
	public static final String TAG = CodeConstants.CODE_RAL;

	@Override
	public XmlNode newElement () {
		return new Reaction();
	}

	/**
	 * Starts on the BH start tag and ends on the RAL end tag.
	 */
	public boolean parse (XmlPullParser parser) {
		// loadList moves from the BH start tag to the next start tag. If that tag is not RAL,
		// nothing is read and false is returned.
		return XmlHelper.loadList(parser, TAG, Reaction.TAG, this, this);
	}

	public boolean serialize (XmlSerializer serializer) {
		return XmlHelper.saveList(serializer, TAG, this);
	}
}
