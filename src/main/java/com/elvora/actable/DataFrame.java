/*
 * Extends AcFrame with one bit value per list entry; load replaces any bits already held with
 * bitCount zeros.
 */
package com.elvora.actable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A frame with its bits, one 0/1 value per list entry. Loaded from FM, it starts with bitCount
 * (BC) zero bits, which the tables then fill; a copy made for sending keeps the index of the
 * frame it was taken from.
 */
public class DataFrame extends AcFrame {

	public List<Byte>		data 			= new ArrayList<Byte>();
	public int				frameIndex		= 0;

	public DataFrame () {
	}

	public DataFrame (Byte[] bits, int frameIndex) {
		this.data = new ArrayList<Byte>(Arrays.asList(bits));
		this.frameIndex = frameIndex;
	}

	@Override
	public boolean load (XmlPullParser in) {
		boolean result = super.load(in);
		// The list is built after super.load, so the count of zeros comes from the bitCount just
		// read: 8 gives eight zeros, and 0 or a negative value gives an empty list.
		data = new ArrayList<Byte>();
		for (int i = 0; i < bitCount; i++) {
			data.add((byte) 0);
		}
		return result;
	}
}
