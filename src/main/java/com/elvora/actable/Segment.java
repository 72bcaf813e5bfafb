/*
 * Holds one mark and space pair, read from the attributes of a childless MS element.
 */
package com.elvora.actable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * A mark and a space in microseconds, stored as MS: a frame lead-in (indexed by the frame's
 * leadInIndex) or the gap inserted at the data section's gap index.
 */
public class Segment implements XmlNode {

	public static final String TAG = CodeConstants.CODE_MS;

	public int mark = 0;
	public int space = 0;

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		// A missing or non-numeric M or S gives 0.
		mark = XmlHelper.readInt(parser, CodeConstants.CODE_M);
		space = XmlHelper.readInt(parser, CodeConstants.CODE_S);
		return XmlHelper.endElement(parser);
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		// Both values are always written, so a saved zero reads back as zero.
		return XmlHelper.writeElement(serializer, TAG,
				CodeConstants.CODE_M, Integer.toString(mark),
				CodeConstants.CODE_S, Integer.toString(space));
	}
}
