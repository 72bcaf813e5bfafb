/*
 * Reads and writes one behavior element ("BH") of the descriptor XML. load takes the enabled flag,
 * an integer and a split list from the start tag's attributes, then hands the parser to
 * ReactionList for the nested reactions. save writes the same three attributes, then the
 * reactions, then the closing tag. Both return true only if the reactions step succeeds and no
 * exception is caught.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

public class AcBehavior implements XmlNode {

	public static final String BEHAVIOR_TAG = "BH";
	public int dsValue = 0;
	public boolean enabledFlag = false;
	public List txList = new ArrayList();
	public ReactionList reactions = new ReactionList();

	public AcBehavior() {

	}

	@Override
	public boolean load(XmlPullParser parser) {
		boolean result = false;
		AppLogger.getInstance().developer(" ------ loading AcBehavior...");
		XmlHelper.expectStart(parser, BEHAVIOR_TAG);
		// The tag name is compared case-insensitively; on any other tag nothing is read and load
		// returns false.
		if (parser.getName().equalsIgnoreCase(BEHAVIOR_TAG)) {
			enabledFlag = XmlHelper.readBoolean(parser,
					CodeConstants.CODE_SS);
			dsValue = XmlHelper.readInt(parser, CodeConstants.CODE_DS);
			txList = XmlHelper.splitList(parser.getAttributeValue(null,
					CodeConstants.CODE_TX));
			AppLogger.getInstance().developer(
					" ------ loading AcBehavior Reactions...");
			boolean parsed = reactions.parse(parser);
			try {
				// Advances past the element; result takes the reactions outcome only if this step
				// succeeds.
				parser.nextTag();
				result = parsed;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			AppLogger.getInstance()
					.developer(
							" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading AcBehavior ERROR");
		}
		return result;
	}

	@Override
	public boolean save(XmlSerializer serializer) {
		boolean result = false;
		if (serializer != null) {
			try {
				// Attributes must be written before reactions.serialize emits child content,
				// because XmlSerializer accepts attributes only directly after startTag.
				serializer.startTag(null, BEHAVIOR_TAG);
				serializer.attribute(null,
						CodeConstants.CODE_SS, enabledFlag ? "T" : "F");
				serializer.attribute(null,
						CodeConstants.CODE_TX,
						XmlHelper.joinList(txList));
				serializer.attribute(null,
						CodeConstants.CODE_DS, Integer.toString(dsValue));
				boolean written = reactions.serialize(serializer);
				serializer.endTag(null, BEHAVIOR_TAG);
				result = written;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
