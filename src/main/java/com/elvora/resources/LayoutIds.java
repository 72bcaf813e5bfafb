/*
 * Holds fixed integer ids for 41 numbered layout slots as static constants.
 */
package com.elvora.resources;

/**
 * The public constructor creates an object with no state; every member is a static constant.
 */
public final class LayoutIds {

    public LayoutIds() {
    }

    /**
     * The 41 values cover the consecutive range 0x7f030000 to 0x7f030028 exactly once each, but
     * not in slot order: slot 01 is 0x7f030006 while slot 14 holds the lowest value and slot 17
     * the highest. Refer to them by name, since stepping from one value to the next does not reach
     * the next slot.
     */
    public static final int layoutSlot01 = 0x7f030006;
    public static final int layoutSlot02 = 0x7f030016;
    public static final int layoutSlot03 = 0x7f03001b;
    public static final int layoutSlot04 = 0x7f03001a;
    public static final int layoutSlot05 = 0x7f030014;
    public static final int layoutSlot06 = 0x7f030019;
    public static final int layoutSlot07 = 0x7f030018;
    public static final int layoutSlot08 = 0x7f030017;
    public static final int layoutSlot09 = 0x7f030015;
    public static final int layoutSlot10 = 0x7f030013;
    public static final int layoutSlot11 = 0x7f030023;
    public static final int layoutSlot12 = 0x7f030001;
    public static final int layoutSlot13 = 0x7f030009;
    public static final int layoutSlot14 = 0x7f030000;
    public static final int layoutSlot15 = 0x7f030026;
    public static final int layoutSlot16 = 0x7f03000d;
    public static final int layoutSlot17 = 0x7f030028;
    public static final int layoutSlot18 = 0x7f030005;
    public static final int layoutSlot19 = 0x7f030004;
    public static final int layoutSlot20 = 0x7f030024;
    public static final int layoutSlot21 = 0x7f03000a;
    public static final int layoutSlot22 = 0x7f030020;
    public static final int layoutSlot23 = 0x7f030021;
    public static final int layoutSlot24 = 0x7f030022;
    public static final int layoutSlot25 = 0x7f03001e;
    public static final int layoutSlot26 = 0x7f03001d;
    public static final int layoutSlot27 = 0x7f03000c;
    public static final int layoutSlot28 = 0x7f030003;
    public static final int layoutSlot29 = 0x7f030025;
    public static final int layoutSlot30 = 0x7f030002;
    public static final int layoutSlot31 = 0x7f03001c;
    public static final int layoutSlot32 = 0x7f03000b;
    public static final int layoutSlot33 = 0x7f030027;
    public static final int layoutSlot34 = 0x7f03001f;
    public static final int layoutSlot35 = 0x7f030008;
    public static final int layoutSlot36 = 0x7f03000e;
    public static final int layoutSlot37 = 0x7f03000f;
    public static final int layoutSlot38 = 0x7f030010;
    public static final int layoutSlot39 = 0x7f030011;
    public static final int layoutSlot40 = 0x7f030012;
    public static final int layoutSlot41 = 0x7f030007;

}
