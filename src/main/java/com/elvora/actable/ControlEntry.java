/*
 * Holds one control of a mode and sends its key presses and status reads to the table it drives.
 * The table is looked up by number in AcDescriptor.sharedData on every call, so a control keeps no
 * table object and always uses the descriptor data shared at that moment. sendKey, buildStatus and
 * buildAltStatus give "" or null when no table has that number. A returned status carries the
 * table number and this control's name. load reads the CT attributes, then KL, then the CT end
 * tag, and save writes them in the same order.
 */
package com.elvora.actable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * A control of a mode, stored as CT: its name (NM), its kind (TP; 1, a plain button, is refined
 * from its key id when the descriptor is linked), the number of the table it drives (IN) and its
 * keys (the required KL child).
 */
public class ControlEntry implements XmlNode {

	public static final String TAG = CodeConstants.CODE_CT;

	public String name = "";
	public int kind = 1;
	public int tableId = -1;
	public KeyDefinitionList keys = new KeyDefinitionList();

	/**
	 * The table is looked up in the shared (active) descriptor data.
	 */
	public AcTable getTable () {
		return AcDescriptor.sharedData.tables.getTableByNumber(tableId);
	}

	/**
	 * Returns the table's new state text, or "" when the table does not exist.
	 */
	public String sendKey (KeyDefinition key) {
		AcTable table = getTable();
		return (table != null) ? table.sendKey(key) : "";
	}

	/**
	 * The status of the table when it changed since it was last reported, else null.
	 */
	public StatusDefinition buildStatus () {
		AcTable table = getTable();
		// stamp leaves a null status as it is, so null here means either that there is no table or
		// that there is no status to report.
		return (table != null) ? stamp(table.consumeStateInfo(), table) : null;
	}

	/**
	 * The current status of the table, changed or not.
	 */
	public StatusDefinition buildAltStatus () {
		AcTable table = getTable();
		return (table != null) ? stamp(table.getStateInfo(), table) : null;
	}

	/**
	 * The revision carries the table number, from which the state function id is made.
	 */
	private StatusDefinition stamp (StatusDefinition status, AcTable table) {
		if (status != null) {
			// The status object is changed in place and returned as is; it is not copied.
			status.revision = table.getTableNumber();
			status.meta.text = name;
		}
		return status;
	}

	@Override
	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		// A missing NM leaves name null, and save then writes it as an empty string.
		name = parser.getAttributeValue(null, CodeConstants.CODE_NM);
		kind = XmlHelper.readInt(parser, CodeConstants.CODE_TP);
		tableId = XmlHelper.readInt(parser, CodeConstants.CODE_IN);
		// This must run before endElement so that the parser is past the KL child when it looks
		// for the CT end tag.
		keys.load(parser);
		return XmlHelper.endElement(parser); // consume end tag
	}

	@Override
	public boolean save (XmlSerializer serializer) {
		try {
			serializer.startTag(null, TAG);
			serializer.attribute(null, CodeConstants.CODE_NM, (name != null) ? name : "");
			serializer.attribute(null, CodeConstants.CODE_TP, Integer.toString(kind));
			serializer.attribute(null, CodeConstants.CODE_IN, Integer.toString(tableId));
			keys.save(serializer);
			serializer.endTag(null, TAG);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
