/*
 * Lets the list helpers read and write any descriptor element the same way, with each one
 * reporting success as a boolean.
 */
package com.elvora.actable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * An element of the descriptor XML. load starts on the element's start tag and ends on its end
 * tag; save writes the whole element.
 */
public interface XmlNode {

	public boolean load (XmlPullParser parser);

	public boolean save (XmlSerializer serializer);
}
