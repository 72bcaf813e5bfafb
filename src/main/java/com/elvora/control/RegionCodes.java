/*
 * Pairs each region's list index with its two-character code as static constants. Indexes 0 to 7
 * follow the same order as the codes, and the wildcard code "**" sits at index 7. Indexes 8 to 10
 * have no code.
 */
package com.elvora.control;

public class RegionCodes 
{
		public final static int cnIndex = 0;
		public final static String cnCode = "CN";

		public final static int asIndex = 1;
		public final static String asCode = "AS";
		
		public final static int naIndex = 2;
		public final static String naCode = "NA";
		
		public final static int euIndex = 3;
		public final static String euCode = "EU";

		public final static int ocIndex = 4;
		public final static String ocCode = "OC";
		
		public final static int saIndex = 5;
		public final static String saCode = "SA";
		
		public final static int wwIndex = 6;
		public final static String wwCode = "WW";
		
		public final static int anyIndex = 7;
		public final static String anyCode = "**";
	
		public final static int extraIndex8 = 8;
		public final static int extraIndex9 = 9;
		public final static int extraIndex10 = 10;
		/**
		 * Same value as extraIndex10, so the two name the same index and cannot both be case
		 * labels in one switch.
		 */
		public final static int extraIndex10Alias = 10;
		
}
