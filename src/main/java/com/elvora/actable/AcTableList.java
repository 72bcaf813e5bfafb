/*
 * Holds the loaded AcTable objects and reads or writes them as one ATL element, each table through
 * its own load and save. newElement supplies a blank AcTable for XmlHelper.readList to fill.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * List whose entries are AcTable objects.
 */
public class AcTableList extends ArrayList<AcTable> implements ElementFactory {
	private static final long serialVersionUID = 1L;
	public static final String TAG_NAME = "ATL";
	
	@Override
	public XmlNode newElement() {
		return new AcTable();
	}
	
	public AcTable getTableByNumber(int tableNumber){
		AcTable table = null;
		Iterator<AcTable> iterator = this.iterator();
		
		while(iterator.hasNext()) {
			table = iterator.next();
			if(table != null && table.getTableNumber() == tableNumber) {
				return table;
			}
		}		
		
		return null;
	}

	/**
	 * Appends whatever readList returns; the result is true whenever the start tag is ATL, even if
	 * no tables were read.
	 */
	public boolean readXml(XmlPullParser parser) {
		XmlHelper.expectStart(parser, TAG_NAME);
		boolean loadUnits = false;
		
		if(parser.getName().equalsIgnoreCase(TAG_NAME)) {
			List<XmlNode> nodes = XmlHelper.readList(parser, TAG_NAME, AcTable.TAG_NAME, this);
			if(nodes != null){
				this.addAll((List) nodes);
			}
			loadUnits = true;
		}
		return loadUnits;
	}

	public boolean writeXml(XmlSerializer serializer) {
		boolean result = false;
		
		if(serializer != null){
			try {
				serializer.startTag(null, TAG_NAME);
				boolean written = XmlHelper.writeList(serializer,this);
				serializer.endTag(null, TAG_NAME);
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

	/**
	 * Looks up by table number, not list position, so get(3) is the table numbered 3, or null if
	 * there is none. getTableByNumber walks the iterator rather than calling get.
	 */
	@Override
	public AcTable get(int k) {
		return this.getTableByNumber(k);
	}
}
