/*
 * Holds one key definition, read from the attributes of a childless DK element. name and code are
 * fixed once loaded, while keyId is public so that linking can set it later.
 */
package com.elvora.actable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.control.core.KeyLabelTable;

/**
 * A key the descriptor defines, stored as DK: its key name (KN) and the code (DF) that K elements
 * refer to with KR. keyId is resolved from the name when the descriptor is linked; -1 is unknown.
 */
public class DefinedKey implements XmlNode {

	public static final String TAG = CodeConstants.CODE_DK;

	public int keyId = -1;
	private String name = "";
	private int code = 0;

	public String getName () {
		return name;
	}

	public int getCode () {
		return code;
	}

	public String getLabel () {
		return KeyLabelTable.getKey(keyId);
	}

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		// A missing KN leaves name null, and save then writes it as an empty string.
		name = parser.getAttributeValue(null, CodeConstants.CODE_KN);
		// A missing or non-numeric DF gives code 0.
		code = XmlHelper.readInt(parser, CodeConstants.CODE_DF);
		return XmlHelper.endElement(parser);
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		return XmlHelper.writeElement(serializer, TAG,
				CodeConstants.CODE_KN, (name != null) ? name : "",
				CodeConstants.CODE_DF, Integer.toString(code));
	}
}
