package com.elvora.driver;

/**
 * One distinct pulse/gap pair, where index is its row in the timing table. A space of 0 matches
 * any gap in findTimingEntry.
 */
public class TimingEntry {
    final PatternConverter owner;
    public byte index = 0;
    public int pulse = 0;
    public int space = 0;

    public TimingEntry(PatternConverter owner, byte index, int pulse, int space) {
        this.owner = owner;
        this.index = index;
        this.pulse = pulse;
        this.space = space;
    }
}
