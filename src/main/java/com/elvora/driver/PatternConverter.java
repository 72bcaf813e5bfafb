/*
 * Turns an array of alternating pulse and gap durations in microseconds into one framed byte
 * buffer. convertPatterns resets state and derives the carrier period. processPatterns then builds
 * a table of distinct pulse/gap pairs, matched with 6% tolerance, and encodePairs writes each
 * pair's table row into a payload split into counted groups. The output list then receives a
 * five-byte header, two carrier bytes, the packed table, the payload, zero padding and a two-byte
 * checksum. The outcome is read through getResult rather than from the return value alone;
 * instance fields are reused across calls, and the output list is static and so shared by all
 * instances.
 */
package com.elvora.driver;

import com.elvora.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class PatternConverter {

    private static final int NANOS_PER_MICRO = 1000;

    /**
     * Pulse value used for every pair when there is no carrier, both in the pair list and in the
     * packed table.
     */
    private static final int FIXED_PULSE = 10;

    private static final int MAX_SEGMENT_US = 87000;
    /**
     * Limit on the running sum of pulses and gaps; once a pulse pushes the sum past it, collection
     * stops with MaxDurationExceeded.
     */
    private static final int MAX_DURATION_US = 2000000;
    /**
     * Carrier period is written in units of this many nanoseconds: a 26315 ns period becomes
     * (26315 + 41) / 83 = 317.
     */
    private static final int TIMING_UNIT = 83;
    /**
     * Gaps are packed in units of this many nanoseconds, rounded: a 560 µs gap becomes (560000 +
     * 665) / 1330 = 421.
     */
    private static final int TIMING_DENOMINATOR = 1330;

    /**
     * Without carrier, any pulse time above this is moved into the following gap before the pulse
     * is fixed to FIXED_PULSE.
     */
    private static final int MAX_PATTERN_TIMING = 20;
    /**
     * Relative difference, in whole percent truncated toward zero, within which findTimingEntry
     * treats two pulses or two gaps as equal.
     */
    private static final int TOLERANCE_PERCENT = 6;
    /**
     * processPatterns fails as soon as a 21st distinct pair would be needed.
     */
    private static final byte MAX_TABLE_SIZE = 20;
    /**
     * Once 16 entries exist, adding another sets tableFlag so the payload stores one index per
     * byte; a nibble only holds rows 0 to 15.
     */
    private static final byte TABLE_WARN_LIMIT = 16;
    private static final int NANOS_PER_SECOND = 1000000000;

    private static final int MAX_BYTE = 0xff;
    private static final int MAX_SEVEN_BIT = 0x7f;

    /**
     * Static, so every PatternConverter shares this list; convertPatterns clears and rebuilds it
     * on each call and copies it out at the end.
     */
    private static List<Byte> outputBuffer = new ArrayList<Byte>();

    /**
     * Outcome of the last convertPatterns call; the returned buffer is still built when
     * processPatterns left this at Fail.
     */
    private ConversionResult result;
    public boolean logging = false;

    /**
     * Carrier period in nanoseconds, 1000000000 / frequency; 0 when noCarrier.
     */
    private int carrierPeriod = 0;
    /**
     * Counts the indices written into the current payload group and decides whether the next one
     * goes into a high or a low nibble.
     */
    private int nibbleIndex = 0;
    /**
     * 0 for nibble-packed payload, 1 once the table grows past 16 entries; copied into output byte
     * 4.
     */
    private Byte tableFlag = 0x00;
    private boolean noCarrier = false;

    /**
     * Distinct packed 32-bit pulse/gap values; a value's position is the index written into the
     * payload.
     */
    private List<Integer> timingTable = new ArrayList<Integer>();
    /**
     * Starts with one group header byte; each group header receives its index count in the low
     * seven bits.
     */
    private List<Byte> payload = new ArrayList<Byte>();
    /**
     * Pairs as measured, used for tolerant matching; several entries may share one timingTable
     * row.
     */
    private List<TimingEntry> timingEntries = new ArrayList<TimingEntry>();
    private AppLogger logger = null;

    public PatternConverter() {
        logger = AppLogger.getInstance();
    }

    /**
     * Packs one pulse/gap pair into the timing table, with pulse in carrier cycles in the top 12
     * bits and gap in the low 20 bits. Returns the pair's table index, also when an earlier pair
     * already packed to the same value.
     */
    private byte addTiming(int pulse, int gap, boolean addtoPayload) {
        int timing;
        if (noCarrier) {
            pulse = FIXED_PULSE;
        } else {
            // Rounded carrier cycles: 560 µs at 38 kHz (period 26315 ns) gives (560000 + 13157) /
            // 26315 = 21.
            pulse = (pulse * NANOS_PER_MICRO + (carrierPeriod / 2)) / carrierPeriod;
        }
        gap = (gap * NANOS_PER_MICRO + (TIMING_DENOMINATOR / 2)) / TIMING_DENOMINATOR;
        // Pulse takes bits 20-31 and gap bits 0-19, so 21 cycles and gap 421 pack to (21 << 20) |
        // 421; wider values are masked rather than rejected.
        timing = (pulse & 0xFFF) << 20 | (gap & 0xFFFFF);
        // A packed value already present is not added again, so pairs that pack identically share
        // one row.
        if (!timingTable.contains(timing)) {
            timingTable.add(timing);
        }
        if (addtoPayload) {
            addPayloadNibble((byte) timingTable.indexOf(timing));
        }
        return (byte) timingTable.indexOf(timing);

    }

    /**
     * Returns the first entry whose pulse, and then gap, equals or lies within TOLERANCE_PERCENT
     * of the entry's; with truncated percent, entry pulse 560 matches 590 (-3000/560 = -5) but not
     * 600 (-4000/560 = -7). Entries with non-positive pulse are never returned.
     */
    private TimingEntry findTimingEntry(int pulseTiming, int gapTiming) {
        for (TimingEntry entry : timingEntries) {
            if (entry.pulse > 0) {
                if (entry.pulse == pulseTiming ||
                        Math.abs(
                                (((entry.pulse - pulseTiming) * 100) / entry.pulse)) <= TOLERANCE_PERCENT) {

                    if (entry.space == gapTiming ||
                            entry.space == 0 ||
                            Math.abs(
                                    (((entry.space - gapTiming) * 100) / entry.space)) <= TOLERANCE_PERCENT) {

                        return entry;
                    }
                }
            }
        }
        return null;
    }

    private void trimBuffer() {
        // do not allow to create MORE 255 if it was. Discard remaining ones.
        if ((outputBuffer.size() - 4) > 255) {
            // Removes bytes from the end until 259 remain, so the size - 4 later written into byte
            // 3 is at most 255.
            for (int i = outputBuffer.size() - 1; i >= (4 + 255); i--) {
                outputBuffer.remove(i);
            }
        }
    }

    /**
     * In nibble mode an even count starts a new byte with the index in the high nibble and an odd
     * count ORs it into the low nibble of the last byte: indices 2 then 5 give 0x25. In byte mode
     * each index gets its own byte.
     */
    private void addPayloadNibble(byte value) {
        if (tableFlag == 0) {
            if (nibbleIndex % 2 == 0) {
                payload.add((byte) ((value << 4) & 0xF0));
            } else {
                byte oldByte = payload.get(payload.size() - 1);
                byte newByte = (byte) ((oldByte | (byte) (value & 0x0F)) & 0XFF);
                payload.set(payload.size() - 1, newByte);
            }
        } else {
            payload.add(value);
        }
        nibbleIndex++;
    }

    /**
     * Builds the timing table from the pulse/gap pairs and then encodes the
     * payload. From 16 table entries on, the payload holds whole bytes
     * instead of nibbles.
     *
     * @param patterns
     */
    private void processPatterns(int carrierFreq, int[] patterns) {
        try {
            // First group header byte; encodePairs later ORs this group's count into it.
            payload.add((byte) 0x00);
            // Reset so the first index lands in a high nibble; addTiming is called below without
            // writing the payload, so the count stays 0 until encodePairs.
            nibbleIndex = 0;
            result = ConversionResult.Success;
            List<Integer> timings = new ArrayList<Integer>();
            TimingEntry entry;
            int durationMicro, pulse, gap, maxGap = 0;
            durationMicro = 0;
            // An odd-length array's last pulse gets gap 0, which leaves maxGap untouched.
            for (int index = 0; index < patterns.length; index += 2) {
                pulse = patterns[index];

                if (index + 1 < patterns.length) {
                    gap = patterns[index + 1];
                    // without carrier, pulse time above MAX_PATTERN_TIMING is added to the gap
                    if (noCarrier) {
                        if (pulse > MAX_PATTERN_TIMING) {
                            int diff = pulse - MAX_PATTERN_TIMING;
                            gap = gap + diff;
                        }
                    }

                    // The largest gap marks a group boundary in encodePairs.
                    if (gap > maxGap) {
                        maxGap = gap;
                    }
                } else {
                    gap = 0;
                }
                if (noCarrier) {
                    pulse = FIXED_PULSE;
                }
                durationMicro = durationMicro + pulse;
                // Checked after the pulse and before the gap is added. Collection stops here and
                // this pair and the remaining ones are dropped.
                if (durationMicro > MAX_DURATION_US) {
                    result = ConversionResult.MaxDurationExceeded;
                    break;
                }
                timings.add(pulse);
                timings.add(gap);
                durationMicro = durationMicro + gap;
                // check values are already found before
                entry = findTimingEntry(pulse, gap);
                if (entry == null) {
                    // add the timing values then
                    if (pulse <= 0 || gap < 0) {
                        logger.error(" ----- Invalid patter timing - zero or negative: "
                                + pulse + " - " + gap);
                        result = ConversionResult.Fail;
                        break;
                    }
                    // Checked before adding, so at most 20 entries exist; reaching the limit stops
                    // with Fail and skips encodePairs.
                    if ((((byte) (timingEntries.size() & 0xFF))) >= MAX_TABLE_SIZE) {
                        logger.error(" ----- Exceed max timing table " + MAX_TABLE_SIZE + "--- ");
                        result = ConversionResult.Fail;
                        break;
                    }
                    // Set while adding the 17th entry; because encodePairs runs after this loop,
                    // the whole payload, including indices below 16, is then written one byte per
                    // index.
                    if ((((byte) (timingEntries.size() & 0xFF))) >= TABLE_WARN_LIMIT) {
                        logger.error(" ----- Exceed max timing table " + TABLE_WARN_LIMIT + "--- ");
                        tableFlag = 0x01;
                    }
                    // The entry number given here is replaced by the row returned from addTiming.
                    entry = new TimingEntry(this, (byte) (timingEntries.size() & 0xFF), pulse, gap);
                    timingEntries.add(entry);
                    // Only the table entry is added here; the payload is written later by
                    // encodePairs. Pairs that pack to the same value share one table row.
                    entry.index = addTiming(pulse, gap, false);
                }
            }

            // MaxDurationExceeded still encodes the pairs collected before the break.
            if (result != ConversionResult.Fail) {
                encodePairs(timings, maxGap);
            }

        } catch (Exception ex) {
            // Any runtime exception here ends in Fail instead of propagating to convertPatterns.
            result = ConversionResult.Fail;
        }
    }

    private boolean isPayloadFull() {
        // Estimates the final frame length: header, 4 bytes per table row, payload and a further 5
        // bytes; with 10 rows this trips once the payload reaches 204 bytes.
        if (((timingTable.size()) * 4) + 5 +
                payload.size() + 5 >= 254) {
            return true;
        }
        return false;
    }

    private boolean encodePairs(List<Integer> timings, int maxGap) {
        boolean updated = true;
        int pulse, gap;
        // Position of the current group's header byte, first the 0x00 added in processPatterns.
        int offset = payload.size() - 1;
        TimingEntry entry;
        int counts = timings.size();
        if (counts == 0) {
            return updated;
        }
        if (timings.size() % 2 != 0) {
            timings.add(0);
        }
        counts = timings.size();
        // Pairs are matched again with the same first-match search, which returns the same entry
        // chosen while building the table, since later entries are only appended.
        for (int index = 0; index < counts; index += 2) {
            pulse = timings.get(index);
            gap = timings.get(index + 1);
            entry = findTimingEntry(pulse, gap);
            if (entry == null) {
                result = ConversionResult.Fail;
                updated = false;
                break;
            }
            addPayloadNibble((byte) entry.index);
            // When the frame estimate is reached, the current group is closed with its count and
            // the remaining pairs are dropped, giving PartialConverted.
            if (isPayloadFull()) {
                payload.set(offset, (byte) (payload.get(offset) | (byte) (nibbleIndex & MAX_SEVEN_BIT)));
                result =
                        ConversionResult.PartialConverted;
                // need warn, show error

                logger.error("Timings is too long and cannot be supported. Exceed timings are truncated!");
                break;
            }
            // A group ends at a gap at least the largest gap, at 127 indices (the seven-bit header
            // limit), at the total pair count or at the last pair. Rows A=0, B=1, C=2 with pairs
            // A,B,A,C, where C holds the largest gap, give payload 0x04, 0x01, 0x02.
            if (gap >= maxGap || nibbleIndex >= MAX_SEVEN_BIT ||
                    nibbleIndex >= counts / 2 || index >= (counts - 2)) {
                payload.set(offset, (byte) (payload.get(offset) | (byte) (nibbleIndex & MAX_SEVEN_BIT)));
                // A new zero header is opened only if pairs remain, so no empty group trails the
                // payload.
                if (index < timings.size() - 2) {
                    payload.add((byte) 0);
                }
                offset = payload.size() - 1;
                nibbleIndex = 0;
            }
        }
        return updated;
    }

    /**
     * Copies the byte list into an array; null stays null.
     *
     * @param buffer
     * @return
     */
    private byte[] toByteArray(List<Byte> buffer) {
        byte buf[] = null;
        if (buffer != null) {
            buf = new byte[buffer.size()];
            for (int index = 0; index < buffer.size(); index++) {
                buf[index] = buffer.get(index);
            }
        }
        return buf;
    }

    private void appendChecksum() {
        // XOR of every byte except byte 0, followed by its bitwise inverse.
        byte checksum = 0;
        for (int index = 1; index < outputBuffer.size(); index++) {
            checksum = (byte) (outputBuffer.get(index) ^ checksum);
        }
        outputBuffer.add(checksum);
        // inverse checksum
        outputBuffer.add((byte) (~checksum & 0xFF));
    }

    /**
     * Two header bytes: the carrier period in units of TIMING_UNIT, or zeros
     * without carrier.
     */
    private void appendCarrierHeader() {
        int period;
        if (noCarrier) {
            outputBuffer.add((byte) 0);
            outputBuffer.add((byte) 0);
        } else {
            // Rounded to TIMING_UNIT: 26315 ns gives 317, written as high byte 0x01 (top bit
            // cleared) and low byte 0x3D.
            period =
                    (carrierPeriod + (TIMING_UNIT / 2)) / TIMING_UNIT;
            outputBuffer.add((byte) ((period >> 8) & MAX_SEVEN_BIT));
            period = (period & MAX_BYTE);
            outputBuffer.add((byte) period);
        }
    }

    private void appendTimingTable() {
        byte temp;
        // Row count byte, then each packed value as four bytes, most significant first: (21 << 20)
        // | 421 becomes 0x01, 0x50, 0x01, 0xA5.
        byte count = (byte) timingTable.size();
        outputBuffer.add(count);

        int index = 0;
        // max 20
        for (int timing : timingTable) {
            for (int shift = 3; shift >= 0; shift--) {
                temp = (byte) ((timing >> (shift * 8) & 0xFF));
                outputBuffer.add(temp);
            }
            index++;
            if (index > MAX_TABLE_SIZE) {
                AppLogger.getInstance().error(" ----- Max Timing table exceeded: " + timingTable.size());
                break;
            }
        }
    }

    private void appendPayload() {
        for (byte value : payload) {
            outputBuffer.add(value);
        }
    }

    public ConversionResult getResult() {
        return result;
    }

    public byte[] convertPatterns(int carrierFrequency, int[] irPatternArray) {
        byte[] buffer = null;
        try {
            logger.debug("Converting patterns to learned data...");
            // Starts as Fail so an early return or exception leaves Fail; processPatterns sets
            // Success once it runs.
            result = ConversionResult.Fail;
            timingTable.clear();
            payload.clear();
            timingEntries.clear();
            tableFlag = 0x00;
            // Rejected before any output is built; null is returned.
            if (carrierFrequency < 0) {
                logger.error("Invalid carrier frequency!");
                result = ConversionResult.InvalidFrequency;
                return buffer;
            }
            if (carrierFrequency == 0) {
                noCarrier = true;
                carrierPeriod = 0;
            } else {
                noCarrier = false;
                // Integer nanoseconds per cycle: 38000 Hz gives 26315.
                carrierPeriod =
                        NANOS_PER_SECOND / carrierFrequency;
            }
            if (irPatternArray == null || irPatternArray.length == 0) {
                logger.error("No valid pattern is provided!");
                result = ConversionResult.Fail;
                return buffer;
            }
            // The result is not checked here; the frame is assembled from whatever table and
            // payload exist, so callers must consult getResult.
            processPatterns(carrierFrequency, irPatternArray);
            outputBuffer.clear();
            // Bytes 3 and 4 are placeholders filled in after trimming.
            outputBuffer.add((byte) 0x00);
            outputBuffer.add((byte) 0x00);
            outputBuffer.add((byte) 0x01);
            outputBuffer.add((byte) 0x00);
            outputBuffer.add((byte) 0x00);

            appendCarrierHeader();
            appendTimingTable();
            appendPayload();

            //satisfy protocol for two things: <0xFF for # of bytes, (n-1)%8=0 for n payload
            // byte 3 - exclude itself
            // add tail zero bytes
            trimBuffer();
            // Length of everything after byte 3, counted before padding and checksum.
            outputBuffer.set(3, (byte) (outputBuffer.size() - 4));
            outputBuffer.set(4, tableFlag);
            // Pads with zeros until the length is one more than a multiple of eight, for example
            // 30 bytes grow to 33.
            while ((outputBuffer.size() - 1) % 8 != 0) {
                outputBuffer.add((byte) 0);
            }
            // Checksum bytes follow the padding, so the total length is 8k + 3.
            appendChecksum();
        } catch (Exception ex) {
            logger.error("--- buildLearnerBuffer: " + ex.toString());
            result = ConversionResult.Fail;
            return buffer;
        }
        // Copied into a new array, so the returned bytes don't change when a later call rebuilds
        // the shared list.
        buffer = toByteArray(outputBuffer);
        return buffer;
    }

}
