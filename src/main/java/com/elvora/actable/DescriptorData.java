/*
 * Holds a descriptor's data section: the pulse patterns and mark and space timings of the signal,
 * and the frames and tables that fill in its bits. load reads the DT attributes, then walks the
 * children until the DT end tag, and each list reader consumes its own element. save writes the
 * children in a fixed order, and load accepts them in any order. applyChanges copies every table's
 * state into the frame bits and needs the tables and frames that load has read.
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
 * The data section of a descriptor, stored as DT: the carrier (FQ, in kHz), the index of the bit
 * before which the gap goes (IB), and the children BTS (bit patterns, [0] the zero bit and [1]
 * the one bit), MSL (lead-in segments), MS (the gap), FEL (frame endings), FML (frames) and ATL
 * (tables), in any order.
 */
public class DescriptorData {

	public static final String TAG = CodeConstants.CODE_DT;

	public double carrierKhz = 0;
	public int gapIndex = 0;
	public PulseTable[] patterns = new PulseTable[0];
	/**
	 * These are raw lists. readList fills segments with Segment objects and timings with
	 * TimedEntry objects, and writeList expects XmlNode items.
	 */
	public List segments = new ArrayList();
	public Segment gap = new Segment();
	public List timings = new ArrayList();
	public FrameList frames = new FrameList();
	public AcTableList tables = new AcTableList();

	public boolean load (XmlPullParser parser) {
		if (!XmlHelper.expectStart(parser, TAG))	return false;
		try {
			String frequency = parser.getAttributeValue(null, CodeConstants.CODE_FQ);
			// Spaces around the value are trimmed, so " 38 " gives 38.0. A non-numeric FQ throws
			// NumberFormatException, which makes load return false.
			carrierKhz = (frequency != null) ? Double.parseDouble(frequency.trim()) : 0;
			gapIndex = XmlHelper.readInt(parser, CodeConstants.CODE_IB);

			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ((eventType == XmlPullParser.END_TAG) && TAG.equalsIgnoreCase(parser.getName()))
					break;

				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equalsIgnoreCase(CodeConstants.CODE_BTS)) {
						List list = XmlHelper.readList(parser, name, CodeConstants.CODE_BT, PulseTable::new);
						patterns = (PulseTable[]) list.toArray(new PulseTable[list.size()]);
					}
					else if (name.equalsIgnoreCase(CodeConstants.CODE_MSL)) {
						segments = XmlHelper.readList(parser, name, CodeConstants.CODE_MS, Segment::new);
					}
					else if (name.equalsIgnoreCase(CodeConstants.CODE_MS)) {
						gap.load(parser);
					}
					else if (name.equalsIgnoreCase(CodeConstants.CODE_FEL)) {
						timings = XmlHelper.readList(parser, name, CodeConstants.CODE_FE, TimedEntry::new);
					}
					else if (name.equalsIgnoreCase(CodeConstants.CODE_FML)) {
						frames.load(parser);
					}
					else if (name.equalsIgnoreCase(CodeConstants.CODE_ATL)) {
						tables.readXml(parser);
					}
				}
				eventType = parser.next();
			}
			AppLogger.getInstance().developer(" ------ Data: " + carrierKhz + " kHz, " + frames.size() + " frames, " + tables.size() + " tables");
			return true;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean save (XmlSerializer serializer) {
		try {
			serializer.startTag(null, TAG);
			serializer.attribute(null, CodeConstants.CODE_FQ, Double.toString(carrierKhz));
			serializer.attribute(null, CodeConstants.CODE_IB, Integer.toString(gapIndex));

			serializer.startTag(null, CodeConstants.CODE_BTS);
			for (PulseTable pattern : patterns) {
				pattern.save(serializer);
			}
			serializer.endTag(null, CodeConstants.CODE_BTS);

			serializer.startTag(null, CodeConstants.CODE_MSL);
			XmlHelper.writeList(serializer, segments);
			serializer.endTag(null, CodeConstants.CODE_MSL);

			gap.save(serializer);

			serializer.startTag(null, CodeConstants.CODE_FEL);
			XmlHelper.writeList(serializer, timings);
			serializer.endTag(null, CodeConstants.CODE_FEL);

			// && stops at a failed frames.save, so the tables are then not written, but the DT end
			// tag still is.
			boolean result = frames.save(serializer) && tables.writeXml(serializer);
			serializer.endTag(null, TAG);
			return result;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes every table's current state into the frames it lists (DFS): value tables (coding
	 * schemes 0 and 1) first, then the check value tables, which are computed over those bits.
	 */
	public void applyChanges () {
		// Pass 0 handles the value tables and pass 1 all the others, so a check value table sees
		// the final value bits. For example, tables with coding schemes 0, 2 and 1 are processed
		// first, third and then second.
		for (int pass = 0; pass < 2; pass++) {
			for (AcTable table : tables) {
				boolean valueTable = (table.codingScheme == 0) || (table.codingScheme == 1);
				if (valueTable != (pass == 0))	continue;

				for (Object index : table.dataFrames) {
					// Each entry is cast to Integer, so dataFrames must hold Integer indexes, as
					// splitList gives for numeric items. Indexes outside the frame list are passed
					// over: with two frames, 2 and -1 are skipped.
					int frame = (Integer) index;
					if ((frame >= 0) && (frame < frames.size()))
						table.processData((DataFrame) frames.get(frame));
				}
			}
		}
	}
}
