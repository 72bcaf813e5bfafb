/*
 * Encodes a list of data frames, described by a DescriptorData of mark/space patterns, into one
 * byte buffer. buildLearnerBuffer resets the per-build state, derives the carrier period and calls
 * encodeSequences. That method registers each distinct mark/space pair in timingKeys and packs
 * each pair's index as a nibble into run-length blocks in encoded. The build then writes a fixed
 * header, the carrier period, the timing table and the blocks into the static buffer. Last, it
 * patches a length byte, pads, and appends an XOR checksum. The buffer list is static, so every
 * instance fills the same list.
 */
package com.elvora.driver;

import com.elvora.actable.AcFrame;
import com.elvora.actable.DataFrame;
import com.elvora.actable.DescriptorData;
import com.elvora.actable.Pulse;
import com.elvora.actable.PulseType;
import com.elvora.actable.Segment;
import com.elvora.actable.TimedEntry;
import com.elvora.util.AppLogger;
import com.elvora.util.ByteListUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LearnerBufferBuilder {
	/**
	 * Marks and spaces are multiplied by this before being divided by nanosecond periods, so they
	 * are taken in units 1000 times larger than nanoseconds.
	 */
	private static final int SCALE = 1000;
	private static final int PERIOD_UNIT_NS = 83;
	private static final int TIMING_DIVISOR = 1330;
	private static final int MAX_RUN = 127;
	/**
	 * Caps the entries written to the timing table, matching the sixteen values a nibble index can
	 * hold.
	 */
	private static final int MAX_TIMINGS = 16;
	/**
	 * Static, so it is shared by every instance; each successful build clears it and refills it.
	 */
	private static List buffer = new ArrayList();
	private DescriptorData learnData;
	private int carrierPeriod;
	/**
	 * Counts the nibbles in the current run; its parity decides whether the next nibble opens a
	 * byte or fills the low half of the last byte.
	 */
	private int nibbleCount;
	/**
	 * Left holding the repeat flag of the last frame encoded.
	 */
	public boolean repeat = false;
	/**
	 * Distinct keys in first-seen order; a key's position is the nibble value that refers to it.
	 */
	private List timingKeys = new ArrayList();
	private List encoded = new ArrayList();
	private List sequences = null;
	/**
	 * The key holds the mark in carrier cycles in its top 12 bits and the space in 1330 ns units in
	 * the low 20, both rounded. At 38 kHz (period 26315 ns), mark 560 and space 1690 give 21 << 20 | 1271. Equal keys are stored
	 * once. The nibble written when addToEncoded is set and the return value are the key's own index.
	 */
	private byte registerTiming (final int mark, final int space, final boolean addToEncoded) {
		// Adding half the divisor rounds to the nearest value: carrierPeriod/2 for the mark, and
		// 665 (half of 1330) for the space. The masks truncate marks above 4095 cycles.
		final int key = (((mark * SCALE + this.carrierPeriod / 2) / this.carrierPeriod & 0xFFF) << 20 | ((space * SCALE + 665) / TIMING_DIVISOR & 0xFFFFF));
		if (!this.timingKeys.contains(key)) {
			this.timingKeys.add(key);
		}
		if (addToEncoded) {
			// packNibble keeps only the low 4 bits, so an index of 16 or more is written as its
			// low nibble.
			this.packNibble((byte)this.timingKeys.indexOf(key));
		}
		return (byte)this.timingKeys.indexOf(key);
	}
	/**
	 * Sums the pulse counts of the pattern for bit 0 or 1, and returns 0 when any link in the
	 * chain is null.
	 */
	private int totalDuration (final byte bit) {
		int total = 0;
		if (this.learnData != null && this.learnData.patterns != null && this.learnData.patterns[bit] != null && this.learnData.patterns[bit].pulses != null) {
			final Iterator iterator = this.learnData.patterns[bit].pulses.iterator();
			while (iterator.hasNext()) {
				final Pulse pulse = (Pulse)iterator.next();
				if (pulse != null) {
					total += pulse.count;
				}
			}
		}
		return total;
	}
	/**
	 * When both values are zero, no timing is registered and 0 is returned; otherwise the pair
	 * becomes one nibble. For example, mark 0 with space 500 returns 500.
	 */
	private int addDuration (final int mark, final int space) {
		int duration = 0;
		if (mark > 0 || space > 0) {
			duration = mark + space;
			this.registerTiming(mark, space, true);
		}
		return duration;
	}
	private int addSegment (final Segment segment) {
		return this.addDuration(segment.mark, segment.space);
	}
	/**
	 * XORs every byte except the first, then appends the result and its complement. For example,
	 * 0x01 and 0x3D give 0x3C, followed by 0xC3.
	 */
	private void appendChecksum () {
		byte b = 0;
		for (int i = 1; i < LearnerBufferBuilder.buffer.size(); ++i) {
			b ^= (byte)LearnerBufferBuilder.buffer.get(i);
		}
		LearnerBufferBuilder.buffer.add(b);
		LearnerBufferBuilder.buffer.add((byte)(~b & 0xFF));
	}
	/**
	 * Two calls fill one byte, high nibble first: 3 and then 5 give 0x35.
	 */
	private void packNibble (final byte b) {
		if (this.nibbleCount % 2 == 0) {
			this.encoded.add((byte)(b << 4 & 0xF0));
		}
		else {
			final byte b2 = (byte)((((Byte)this.encoded.get(this.encoded.size() - 1)).byteValue() | (byte)(b & 0xF)) & 0xFF);
			this.encoded.set(this.encoded.size() - 1, b2);
		}
		++this.nibbleCount;
	}
	/**
	 * Uses the frame's endingIndex to pick a timing entry. A relative entry has the frame's
	 * elapsed time taken from its space: space 40000 with elapsed 30000 emits 10000.
	 */
	private void emitTiming (final int frameIndex, final long elapsed) {
		if (this.learnData != null && this.learnData.frames != null && this.learnData.timings != null) {
			final int endingIndex = ((AcFrame)this.learnData.frames.get(frameIndex)).endingIndex;
			final TimedEntry timedEntry = (TimedEntry)this.learnData.timings.get(endingIndex);
			if (!timedEntry.relative) {
				this.emitPulse(timedEntry);
			}
			else {
				this.addDuration(timedEntry.mark, (int)(timedEntry.space - elapsed));
			}
		}
	}
	private void emitPulse (final TimedEntry timedEntry) {
		this.addDuration(timedEntry.mark, timedEntry.space);
	}
	/**
	 * Pairs each mark with the following space, and a space above zero closes the pair. A later
	 * mark before a space replaces the earlier one. The keys are registered but not packed, and
	 * their indices are returned for reuse per data bit.
	 */
	private byte[] buildTimingBytes (final int bit) {
		final List list = new ArrayList();
		int mark = 0;
		int space = 0;
		final Iterator iterator = this.learnData.patterns[bit].pulses.iterator();
		while (iterator.hasNext()) {
			final Pulse pulse = (Pulse)iterator.next();
			if (pulse.type == PulseType.Mark) {
				mark = pulse.count;
			}
			else {
				space = pulse.count;
			}
			if (space > 0) {
				list.add(this.registerTiming(mark, space, false));
				mark = (space = 0);
			}
		}
		// A trailing mark with no space is still registered, with a space of 0.
		if (mark > 0 && space == 0) {
			list.add(this.registerTiming(mark, space, false));
		}
		return ByteListUtil.toByteArray(list);
	}
	private void appendFrequency() {
		// The carrier period in 83 ns units, rounded: 38 kHz (26315 ns) gives (26315+41)/83 = 317, written as
		// 0x01, 0x3D. The high byte keeps 7 bits.
		final int period = (this.carrierPeriod + 41) / PERIOD_UNIT_NS;
		LearnerBufferBuilder.buffer.add((byte)(period >> 8 & 0x7F));
		LearnerBufferBuilder.buffer.add((byte)(period & 0xFF));
	}
	private void encodeSequences() {
		// Built once before any frame, so the keys for bit 0 and then bit 1 take the lowest
		// indices.
		final byte[][] bitTimings = new byte[][] { this.buildTimingBytes(0), this.buildTimingBytes(1) };
		// An exception ends encoding; it is logged and passed on, so no buffer is built.
		try {
			for (final DataFrame dataFrame : (List<DataFrame>) this.sequences) {
				// Each frame starts a new run with its own header.
				this.nibbleCount = 0;
				final int frameIndex = dataFrame.frameIndex;
				final boolean repeat = ((AcFrame)this.learnData.frames.get(frameIndex)).repeat;
				this.repeat = repeat;
				// A gap counts when gapIndex is positive or when the gap segment has any duration.
				final boolean hasGap = this.learnData.gapIndex > 0 || this.learnData.gap.mark > 0 || this.learnData.gap.space > 0;
				// Header byte: the top bit carries the repeat flag, and the low 7 bits receive the
				// run's nibble count later.
				this.encoded.add((byte)(repeat ? 128 : 0));
				int header = this.encoded.size() - 1;
				// Running time since the lead-in or the gap, passed to emitTiming to shorten a
				// relative ending space.
				int elapsed = 0;
				if (this.learnData != null && this.learnData.segments != null && this.learnData.segments.size() > 0) {
					elapsed = this.addSegment((Segment)this.learnData.segments.get(((AcFrame)this.learnData.frames.get(frameIndex)).leadInIndex));
				}
				for (int i = 0; i < dataFrame.data.size(); ++i) {
					// at the gap position the running total restarts from the gap duration
					if (hasGap && this.learnData != null && i == this.learnData.gapIndex) {
						elapsed = this.addSegment(this.learnData.gap);
					}
					elapsed += this.totalDuration((byte)dataFrame.data.get(i));
					// A data value other than 0 or 1 indexes outside the array and throws, which
					// ends the build.
					final byte[] timings = bitTimings[(byte)dataFrame.data.get(i)];
					for (int length = timings.length, j = 0; j < length; ++j) {
						this.packNibble(timings[j]);
						// the run length fits in 7 bits, so start a new run header when it is full
						if (this.nibbleCount >= MAX_RUN) {
							// 127 is odd, so the last byte holds only a high nibble; with the
							// count reset, the next nibble opens a fresh byte after the new
							// header.
							this.encoded.set(header, (byte)(((Byte)this.encoded.get(header)).byteValue() | (byte)(this.nibbleCount & 0x7F)));
							this.nibbleCount = 0;
							this.encoded.add((byte)(repeat ? 128 : 0));
							header = this.encoded.size() - 1;
						}
					}
				}
				this.emitTiming(frameIndex, elapsed);
				// Closes the frame's final run, whose count includes the ending timing.
				this.encoded.set(header, (byte)(((Byte)this.encoded.get(header)).byteValue() | (byte)(this.nibbleCount & 0x7F)));
			}
		}
		catch (Exception ex) {
			AppLogger.getInstance().error(ex.toString());
			throw ex;
		}
	}
	private void appendTimingTable() {
		// If there are more than 16 keys, only the first 16 are written.
		byte b = (byte)((this.timingKeys.size() <= MAX_TIMINGS) ? this.timingKeys.size() : MAX_TIMINGS);
		LearnerBufferBuilder.buffer.add(b);
		for (final int intValue : (List<Integer>) this.timingKeys) {
			// Each key is written big-endian in 4 bytes: 21 << 20 | 1271 (0x015004F7) becomes 01
			// 50 04 F7.
			for (int i = 3; i >= 0; --i) {
				LearnerBufferBuilder.buffer.add((byte)(intValue >> i * 8 & 0xFF));
			}
			if (--b <= 0) {
				break;
			}
		}
	}
	private void appendEncoded() {
		for (final byte byteValue : (List<Byte>) this.encoded) {
			LearnerBufferBuilder.buffer.add(byteValue);
		}
	}
	/**
	 * Returns null when carrierKhz is not positive or when encoding fails. For example, 38 kHz
	 * gives a period of 1000000/38 = 26315.
	 */
	public byte[] buildLearnerBuffer(final List sequences, final DescriptorData learnData) {
		byte[] byteArray = null;
		this.timingKeys.clear();
		this.encoded.clear();
		this.sequences = sequences;
		this.learnData = learnData;
		this.carrierPeriod = (learnData.carrierKhz > 0) ? (int)(1000000.0 / learnData.carrierKhz) : 0; // carrier period in ns
		if (this.carrierPeriod != 0) {
			try {
				// Encoding runs first so that the timing table is complete before it is written
				// out.
				this.encodeSequences();
				LearnerBufferBuilder.buffer.clear();
				// Five fixed header bytes; the byte at index 3 is replaced below by the length.
				LearnerBufferBuilder.buffer.add((byte)0);
				LearnerBufferBuilder.buffer.add((byte)0);
				LearnerBufferBuilder.buffer.add((byte)1);
				LearnerBufferBuilder.buffer.add((byte)0);
				LearnerBufferBuilder.buffer.add((byte)0);
				this.appendFrequency();
				this.appendTimingTable();
				this.appendEncoded();
				// The length counts the bytes after index 3, cast to a byte. With 5 header bytes,
				// 2 frequency bytes, a count byte, 2 keys and 10 encoded bytes, the size is 26,
				// giving 22.
				LearnerBufferBuilder.buffer.set(3, (byte)(LearnerBufferBuilder.buffer.size() - 4));
				// Pads with zeros until the size minus one is a multiple of 8: a size of 26 grows
				// to 33, and the checksum then makes it 35.
				while ((LearnerBufferBuilder.buffer.size() - 1) % 8 != 0) {
					LearnerBufferBuilder.buffer.add((byte)0);
				}
				this.appendChecksum();
			}
			catch (Exception ex) {
				AppLogger.getInstance().error("--- buildLearnerBuffer: " + ex.toString());
				return byteArray;
			}
			byteArray = ByteListUtil.toByteArray(LearnerBufferBuilder.buffer);
		}
		return byteArray;
	}
}
