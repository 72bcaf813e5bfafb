/*
 * Holds one frame ending, read from the attributes of a childless FE element and written back with
 * all three attributes.
 */
package com.elvora.actable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The mark and space closing a frame, in microseconds, stored as FE. When relative (FF), the space
 * is the whole frame period, so the time already spent in the frame is taken off it.
 */
public class TimedEntry implements XmlNode {

	public static final String TAG = CodeConstants.CODE_FE;

	public int mark = 0;
	public int space = 0;
	public boolean relative = false;

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		mark = XmlHelper.readInt(parser, CodeConstants.CODE_M);
		space = XmlHelper.readInt(parser, CodeConstants.CODE_S);
		// A missing FF gives false, so a space is absolute unless marked otherwise; "T", "true" or
		// "1" set it.
		relative = XmlHelper.readBoolean(parser, CodeConstants.CODE_FF);
		return XmlHelper.endElement(parser);
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		// FF is written as "T" or "F", a form readBoolean accepts.
		return XmlHelper.writeElement(serializer, TAG,
				CodeConstants.CODE_M, Integer.toString(mark),
				CodeConstants.CODE_S, Integer.toString(space),
				CodeConstants.CODE_FF, relative ? "T" : "F");
	}
}
