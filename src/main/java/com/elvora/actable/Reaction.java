/*
 * Holds one modifier reaction, read from the attributes of a childless RA element and written back
 * with every attribute present.
 */
package com.elvora.actable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * One reaction of a modifier, stored as RA: the table it acts on (TB), the state it gives that
 * table (ST, an index or one of the negative commands of AcTable.changeState), the frame to
 * process (FR, below 0 for the frame being built) and whether it runs before the key's own table
 * (PR).
 */
public class Reaction implements XmlNode {

	public static final String TAG = CodeConstants.CODE_RA;

	public boolean flag = false;
	public int tableNumber = 0;
	public int stateIndex = 0;
	public int frameIndex = -1;

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		// Read with readBoolean, so "T", "true" or "1" set it; save writes "T" or "F".
		flag = XmlHelper.readBoolean(parser, CodeConstants.CODE_PR);
		tableNumber = XmlHelper.readInt(parser, CodeConstants.CODE_TB);
		// A missing ST gives 0, which is a valid state index rather than a negative command.
		stateIndex = XmlHelper.readInt(parser, CodeConstants.CODE_ST);
		// A missing FR gives -1, so the reaction uses the frame being built rather than frame 0.
		frameIndex = XmlHelper.readInt(parser, CodeConstants.CODE_FR, -1);
		return XmlHelper.endElement(parser);
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		return XmlHelper.writeElement(serializer, TAG,
				CodeConstants.CODE_PR, flag ? "T" : "F",
				CodeConstants.CODE_TB, Integer.toString(tableNumber),
				CodeConstants.CODE_ST, Integer.toString(stateIndex),
				CodeConstants.CODE_FR, Integer.toString(frameIndex));
	}
}
