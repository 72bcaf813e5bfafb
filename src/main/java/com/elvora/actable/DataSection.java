/*
 * Reads and writes a fixed set of attributes on whatever element the parser or serializer is on,
 * so it must be called between that element's start tag and its first child. Missing attributes
 * load as defaults: type 1, skipData false, the counts 0 and empty text. mode is never read or
 * written here.
 */
package com.elvora.actable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extra data held as attributes of the element it belongs to (K, ST or SU), so load and save
 * neither move the parser nor open an element.
 *
 * type: for a key, 0 marks a mode-change key; for a status, the type of its mode.
 * skipData: a state that leaves the frame bits as they are.
 * stateType, currentIndex, stateCount, mode, text: a table status (state type, current state
 * index, number of states, the mode it was built in and the control name).
 */
public class DataSection implements XmlNode {

	public int type = 1;
	public boolean skipData = false;

	public int stateType = 0;
	public int currentIndex = 0;
	public int stateCount = 0;
	public ModeDefinition mode = null;
	public String text = "";

	@Override
	public boolean load (XmlPullParser parser) {
		// When MO is absent the value is 1, the same as the field's starting value, so only an
		// explicit 0 marks a mode-change key.
		type = XmlHelper.readInt(parser, CodeConstants.CODE_MO, 1);
		skipData = XmlHelper.readBoolean(parser, CodeConstants.CODE_CO);
		stateType = XmlHelper.readInt(parser, CodeConstants.CODE_NT);
		currentIndex = XmlHelper.readInt(parser, CodeConstants.CODE_SI);
		stateCount = XmlHelper.readInt(parser, CodeConstants.CODE_MX);
		String name = parser.getAttributeValue(null, CodeConstants.CODE_CT);
		text = (name != null) ? name : "";
		return true;
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		try {
			// Every attribute is always written, defaults included, and each one is in the form
			// load reads, so a save followed by a load gives back the same values.
			serializer.attribute(null, CodeConstants.CODE_MO, Integer.toString(type));
			serializer.attribute(null, CodeConstants.CODE_CO, skipData ? "T" : "F");
			serializer.attribute(null, CodeConstants.CODE_NT, Integer.toString(stateType));
			serializer.attribute(null, CodeConstants.CODE_SI, Integer.toString(currentIndex));
			serializer.attribute(null, CodeConstants.CODE_MX, Integer.toString(stateCount));
			serializer.attribute(null, CodeConstants.CODE_CT, (text != null) ? text : "");
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
