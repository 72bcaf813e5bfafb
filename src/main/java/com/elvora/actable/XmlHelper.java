/*
 * Moves the pull parser and writes elements for the descriptor classes in one shared way. Every
 * reader follows the same position rule: it starts on its element's start tag and leaves the
 * parser on that element's end tag, so a caller's next() reaches the following sibling. The list
 * and skip helpers are built on that rule. The write helpers mirror them, and the text helpers
 * turn comma-separated attribute values into lists and back.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

/**
 * Parser and serializer helpers for the descriptor XML. None of them throws a checked exception:
 * errors are logged and give the default result.
 */
public class XmlHelper {

	public static final String listSeparator = ",";

	/**
	 * Stays on the current event if it is the start tag of tag, otherwise moves to the next start
	 * tag. Returns true when the parser then sits on the start tag of tag (names ignore case).
	 */
	public static boolean expectStart (XmlPullParser parser, String tag) {
		if (parser == null)	return false;
		try {
			int eventType = parser.getEventType();
			if ((eventType == XmlPullParser.START_TAG) && tag.equalsIgnoreCase(parser.getName()))
				return true;

			// Only the first start tag after the current event is checked, and from another start
			// tag next() steps into that element's content. On <CT> looking for KL, the next start
			// tag is tested, and if it is not KL the result is false with the parser left on it.
			eventType = parser.next();
			while ((eventType != XmlPullParser.START_TAG) && (eventType != XmlPullParser.END_DOCUMENT))
				eventType = parser.next();

			return (eventType == XmlPullParser.START_TAG) && tag.equalsIgnoreCase(parser.getName());
		}
		catch (XmlPullParserException e) {
			AppLogger.getInstance().error("XmlHelper.expectStart " + tag + ": " + e.toString());
		}
		catch (IOException e) {
			AppLogger.getInstance().error("XmlHelper.expectStart " + tag + ": " + e.toString());
		}
		return false;
	}

	/**
	 * A missing or malformed attribute gives 0.
	 */
	public static int readInt (XmlPullParser parser, String attribute) {
		return readInt(parser, attribute, 0);
	}

	public static int readInt (XmlPullParser parser, String attribute, int defaultValue) {
		String text = parser.getAttributeValue(null, attribute);
		if ((text == null) || (text.trim().length() == 0))	return defaultValue;
		try {
			// The text is trimmed first, so " 12 " gives 12. Text outside the int range, such as
			// 3000000000, fails to parse and gives the default.
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e) {
			AppLogger.getInstance().error("XmlHelper.readInt " + attribute + "=" + text);
			return defaultValue;
		}
	}

	/**
	 * "T" (as written by the save methods), "true" or "1" give true; anything else false.
	 */
	public static boolean readBoolean (XmlPullParser parser, String attribute) {
		String text = parser.getAttributeValue(null, attribute);
		if (text == null)	return false;
		text = text.trim();
		// Case is ignored for T and true: "t" and "TRUE" give true, while "yes", "0" and "01" give
		// false.
		return text.equalsIgnoreCase("T") || text.equalsIgnoreCase("true") || text.equals("1");
	}

	/**
	 * Splits a comma-separated list. Numeric items become Integer (frame and state indexes are
	 * read back as Integer), other items stay String. Null or empty text gives an empty list.
	 */
	public static ArrayList splitList (String text) {
		ArrayList list = new ArrayList();
		if ((text == null) || (text.trim().length() == 0))	return list;

		// split drops trailing empty strings and the loop drops the others, so "3, ,x,7," gives
		// [3, "x", 7].
		for (String item : text.split(listSeparator)) {
			item = item.trim();
			if (item.length() == 0)	continue;
			try {
				// Integer.valueOf accepts a sign, so "-1" becomes -1, while "1.5" stays a String.
				list.add(Integer.valueOf(item));
			}
			catch (NumberFormatException e) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The reverse of splitList; null gives "".
	 */
	public static String joinList (List list) {
		StringBuilder builder = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				if (builder.length() > 0)	builder.append(listSeparator);
				// String.valueOf turns a null item into the text "null", which splitList reads
				// back as a String.
				builder.append(String.valueOf(item));
			}
		}
		return builder.toString();
	}

	/**
	 * Non-numeric items are skipped; null or empty text gives an empty array.
	 */
	public static int[] parseIntArray (String text) {
		List list = splitList(text);
		List<Integer> values = new ArrayList<Integer>();
		for (Object item : list) {
			// Only Integer items are kept, so "1,a,2" gives {1, 2}.
			if (item instanceof Integer)	values.add((Integer) item);
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	public static String joinIntArray (int[] values) {
		return joinList(toIndexList(values));
	}

	public static List<Integer> toIndexList (int[] values) {
		List<Integer> list = new ArrayList<Integer>();
		if (values != null) {
			for (int value : values) {
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * The parser sits on the start tag of listTag. Each itemTag child is made by the factory and
	 * loaded; other children are skipped. Ends on the end tag of listTag.
	 */
	public static List<XmlNode> readList (XmlPullParser parser, String listTag, String itemTag, ElementFactory factory) {
		List<XmlNode> list = new ArrayList<XmlNode>();
		try {
			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.END_TAG) && listTag.equalsIgnoreCase(parser.getName()))
					break;

				if (eventType == XmlPullParser.START_TAG) {
					if (itemTag.equalsIgnoreCase(parser.getName())) {
						XmlNode node = factory.newElement();
						// load must end on the item's end tag so that the next() below reaches the
						// following sibling. A node whose load fails is left out, and reading goes
						// on from wherever that load stopped.
						if (node.load(parser))
							list.add(node);
					}
					else {
						// Other children are consumed whole, so item tags nested inside them are
						// never read as items.
						skipElement(parser);
					}
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			// After a parse error, the items read so far are still returned.
			AppLogger.getInstance().error("XmlHelper.readList " + listTag + ": " + e.toString());
		}
		catch (IOException e) {
			AppLogger.getInstance().error("XmlHelper.readList " + listTag + ": " + e.toString());
		}
		return list;
	}

	/**
	 * The list element listTag (found as expectStart does) read into target; false when it is
	 * not there.
	 */
	public static boolean loadList (XmlPullParser parser, String listTag, String itemTag, List target, ElementFactory factory) {
		if (!expectStart(parser, listTag))	return false;
		// Adds to target without clearing it, so a list loaded twice holds both sets of items.
		target.addAll(readList(parser, listTag, itemTag, factory));
		return true;
	}

	/**
	 * Writes list as the element listTag.
	 */
	public static boolean saveList (XmlSerializer serializer, String listTag, List list) {
		try {
			serializer.startTag(null, listTag);
			// The end tag is written even when an item fails, which keeps the output well formed;
			// the failure still shows in the result.
			boolean result = writeList(serializer, list);
			serializer.endTag(null, listTag);
			return result;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Moves from an element's start tag (attributes read) to its end tag, for elements without
	 * children.
	 */
	public static boolean endElement (XmlPullParser parser) {
		try {
			// nextTag skips whitespace only. Text content makes it throw, which gives false, and a
			// child start tag would be reached instead of the end tag.
			parser.nextTag();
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

	/**
	 * Writes an element without children from attribute name and value pairs.
	 */
	public static boolean writeElement (XmlSerializer serializer, String tag, String... attributes) {
		try {
			serializer.startTag(null, tag);
			// The test i + 1 < length ignores an unpaired trailing name: ("KN", "x", "DF") writes
			// only KN.
			for (int i = 0; i + 1 < attributes.length; i += 2) {
				serializer.attribute(null, attributes[i], attributes[i + 1]);
			}
			serializer.endTag(null, tag);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * From a start tag to its matching end tag.
	 */
	private static void skipElement (XmlPullParser parser) throws XmlPullParserException, IOException {
		// Starts at 1 for the start tag already read. For <A><B/></A>, depth becomes 2 at B, 1 at
		// B's end and 0 at A's end, which leaves the parser on A's end tag.
		int depth = 1;
		while (depth > 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)	depth++;
			else if (eventType == XmlPullParser.END_TAG)	depth--;
			else if (eventType == XmlPullParser.END_DOCUMENT)	break;
		}
	}

	/**
	 * Saves every XmlNode of the list; false as soon as one fails.
	 */
	public static boolean writeList (XmlSerializer serializer, List list) {
		if ((serializer == null) || (list == null))	return false;
		for (Object item : list) {
			// Every item must be an XmlNode; an empty list writes nothing and gives true.
			if (!((XmlNode) item).save(serializer))	return false;
		}
		return true;
	}
}
