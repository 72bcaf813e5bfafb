/*
 * Reads and writes one table state as an ST element. Its attributes carry both the state's own
 * values and its DataSection, and a single optional BH child may follow.
 */
package com.elvora.actable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One state of a table, stored as ST: its display text (DI), the value written into the frame
 * bits (VA), its extra data and an optional BH modifier run when the state is reached.
 */
public class KeywordEntry extends KeyEntry implements XmlNode {

	public static final String TAG = "ST";

	public long value = 0;
	public DataSection meta = new DataSection();
	public AcBehavior modifier = null;

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		try {
			String display = parser.getAttributeValue(null, CodeConstants.CODE_DI);
			text = (display != null) ? display : "";
			value = XmlHelper.readInt(parser, CodeConstants.CODE_VA);
			// Reads more attributes of the same ST start tag, so this must come before the parser
			// moves.
			meta.load(parser);

			// either the end tag or the modifier
			if (parser.nextTag() == XmlPullParser.START_TAG) {
				// Any start tag here is treated as the modifier. When there is no child, nextTag
				// has already reached the ST end tag.
				modifier = new AcBehavior();
				modifier.load(parser);
				parser.nextTag();
			}
			return true;
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		try {
			serializer.startTag(null, TAG);
			serializer.attribute(null, CodeConstants.CODE_DI, text);
			serializer.attribute(null, CodeConstants.CODE_VA, Long.toString(value));
			meta.save(serializer);
			// Written after meta so that all attributes come before the child element, as
			// XmlSerializer requires.
			if (modifier != null)	modifier.save(serializer);
			serializer.endTag(null, TAG);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
