/*
 * Translates device category letters into type indexes, command byte tables and a packed integer
 * codeset form. A codeset is one category letter plus four digits. convertCodesetToInteger packs
 * the letter's type index into bits 16–23 and the digits into the low 16 bits, formatCodeset
 * reverses that, and toBytes splits the result into three bytes. DEVICE_TYPES is shared static
 * state: initDeviceTypes fills it, and loadDeviceTypes refills it and numbers the entries from a
 * name list. The name, code and index lookups scan that list in insertion order, so one of those
 * two calls must come first.
 */
package com.elvora.control.core;

import com.elvora.util.AppLogger;

import java.util.ArrayList;

public class CodeIds {
	
	public static final char TV_CODE = 'T';
	public static final int CODE_SPACE_SIZE = 256;
	public static final String DEFAULT_CODESET = "O0000";
	public static final char CUSTOM_CODE = 'C';
	public static final int CODE_MASK = 511;
	public static final String CUSTOM_DEVICE_NAME = "Custom Device";
	public static final char STB_CODE = 'N';
	public static final int CUSTOM_TYPE_INDEX = 5;
	
	public static final char SET_TOP_CODE = 'S';
	public static final String CUSTOM_TYPE_NAME = "Custom";
	public static final String PROJECTOR_CODE = "P";
	public static final char TV_ALT_CODE = 'V';
	public static final String TV_NAME = "TV";
	public static final char DVD_CODE = 'Y';
	public static final String CABLE_NAME = "Cable, IPTV";
	
	public static final String VIDEO_ACCESSORY_NAME = "Video Accessory";
	public static final char MISC_AUDIO_CODE = 'M';
	public static final String SATELLITE_NAME = "Satellite/DSS";
	
	public static final char AUDIO_CODE = 'A';
	public static final String VCR_NAME = "VCR";
	public static final char DVD_BD_CODE = 'D';
	public static final String DVD_HIGH_NAME = "DVD HIGH";
	
	public static final char HOME_CONTROL_CODE = 'H';
	public static final String DVD_NAME = "DVD";
	public static final char AIRCON_CODE = 'Z';
	public static final String RECEIVER_NAME = "Receiver, Misc Audio";
	
	public static final String AMPLIFIER_NAME = "Amplifier";
	public static final String CD_NAME = "CD";
	public static final String HOME_CONTROL_NAME = "Home Control";
	public static final String STB_NAME = "STB";
	
	public static final String AUDIO_NAME = "Audio";
	public static final String PROJECTOR_NAME = "Projector";
	public static final String AIRCON_NAME = "Aircon";
	
	public static final Short FIRST_LEARN_ID = Short.valueOf((short) 1);
	public static final Short NO_LEARN_ID = Short.valueOf((short) 0);

	public static final char AUDIO_ALT_CODE = 'R';
	
	public static final byte[] CODES_AMP = { 1, 8, 22, 33 };
	public static final byte[] CODES_CABLE = { 1, 4, 9, 33 };
	public static final byte[] CODES_TV = { 1, 6, 8, 24 };
	public static final byte[] CODES_AUDIO = { 1, 8, 22, 24 };
	
	public static final byte[] CODES_DVD = { 1, 33, 24, 28 };
	public static final byte[] CODES_AIRCON = { 1 };
	public static final byte[] CODES_SUBSET_G = { 1, 22, 33, 37 };

	public static final byte[] CODES_TV_EXT = { 6, 4, 21, 36, 24, 25, 27, 28, 77, 78, 79, 80 };
	public static final byte[] CODES_STB = { 5, 26, 121, 27, 28, 24, 25, 51, 77, 78, 79, 80 };
	public static final byte[] CODES_AUDIO_EXT = { 6, 25, 27, 28, 95, 30, 31, 7 };
	public static final byte[] CODES_DVD_EXT = { 25, 27, 30, 31, 37, 77, 78, 79, 80 };
	public static final byte[] CODES_DVD_ALT = { 25, 27, 30, 31, 37, 77, 78, 79, 80 };

	public static final byte[] CODES_HOME = { 2, 3, 50, 51 };
	public static final byte[] CODES_SIGNED = { -110, -104, -111, -112, 42 };
	public static final byte[] CODES_AIRCON_ALT = { 4, 1 };

	public static final byte[] CODES_TV_FULL = { 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
			17, 18, 19, 21, 22, 24, 25, 26, 27, 28, 33, 36, 38, 39, 40, 41, 42, 51, 77,
			78, 79, 80, 121 };

	public static final byte[] CODES_STB_FULL = { 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
			17, 18, 19, 21, 22, 24, 25, 26, 27, 28, 33, 36, 37, 38, 39, 40, 41, 42, 51,
			77, 78, 79, 80, 121 };

	public static final byte[] CODES_AUDIO_FULL = { 1, 6, 7, 8, 22, 24, 25, 27, 28, 30, 31, 95 };

	public static final byte[] CODES_DVD_FULL = { 1, 24, 25, 27, 28, 30, 31, 33, 37, 38, 39, 40,
			41, 42, 77, 78, 79, 80 };

	public static final byte[] CODES_TV_WIDE = { 1, 22, 33, 37, 38, -112, -111, -110, -107, -101, -100,
			39, 40, 41, 42, 92 };

	public static final byte[] CODES_HOME_FULL = { 1, 2, 3, 4, 5, 30, 31, 44, 45, 50, 51, 54, 77, 78, 79, 94 };

	public static final byte[] CODES_BASIC = { 1, 2, 3, 4 };

	/**
	 * Filled by initDeviceTypes. Every lookup below returns the first matching entry in list
	 * order, so for the shared code "T" the TV entry is found before Projector.
	 */
	public static ArrayList<Session> DEVICE_TYPES = new ArrayList();
	public static String[] DEVICE_TYPE_LABELS = null;
	public static String[] DEVICE_TYPE_CODES = null;
	public static String[] DEVICE_TYPE_IDS = null;
	public static String[] DEVICE_TYPE_ALIASES = null;
	
	/**
	 * Rebuilds the list in a fixed order: TV, STB, Audio, DVD and Projector, plus Aircon when the
	 * region is 8. Each new entry has index 0, so until loadDeviceTypes renumbers them, index 0
	 * matches TV and other indexes match nothing.
	 */
	public static void initDeviceTypes()
	{
		DEVICE_TYPES.clear();
		
		Session session = new Session("TV", new String[] { "" + TV_CODE }, DeviceKind.TV);
		DEVICE_TYPES.add(session);
		
		session = new Session(STB_NAME, new String[] { "" + CUSTOM_CODE, "" + STB_CODE, "" + SET_TOP_CODE },
				DeviceKind.STB);
		DEVICE_TYPES.add(session);
		
		session = new Session(AUDIO_NAME, new String[] { "" + AUDIO_CODE, "" + MISC_AUDIO_CODE, "" + AUDIO_ALT_CODE },
				DeviceKind.Audio);
		DEVICE_TYPES.add(session);
		
		session = new Session(DVD_NAME, new String[] { "" + DVD_CODE }, DeviceKind.DVD_BD);
		DEVICE_TYPES.add(session);
		
		session = new Session(PROJECTOR_NAME, new String[] { "" + TV_CODE }, DeviceKind.Projector);
		DEVICE_TYPES.add(session);
		
		switch (QuicksetService.getRegion()) {
		case 8:
			session = new Session(AIRCON_NAME, new String[] { "" + AIRCON_CODE }, DeviceKind.AirCon);
			DEVICE_TYPES.add(session);
			
            break;
        }
	}
	
	/**
	 * Maps a category letter to a fixed type index, ignoring case; for example 'n' gives 2. 'M'
	 * and 'R' share 7, and letters without a case, such as 'P' or 'Z', give -1. These indexes are
	 * separate from the Session.index values set by loadDeviceTypes.
	 */
	public static byte getTypeIndex(char category)
	{
        byte index = -1;
        
        switch (Character.toUpperCase(category)) {
        default:
            break;

        case TV_CODE:
        	index = 0;
            break;

        case STB_CODE:
        	index = 2;
            break;

        case CUSTOM_CODE:
        	index = 1;
            break;

        case SET_TOP_CODE:
        	index = 3;
            break;

        case TV_ALT_CODE:
        	index = 4;
            break;

        case DVD_CODE:
        	index = 6;
            break;

        case AUDIO_CODE:
        	index = 8;
            break;

        case MISC_AUDIO_CODE:
        case AUDIO_ALT_CODE:
        	index = 7;
            break;

        case DVD_BD_CODE:
        	index = 9;
            break;

        case HOME_CONTROL_CODE:
        	index = 10;
            break;
        }
        
        return index;
	}
	
	/**
	 * Returns the same index as the one-argument form for every letter; the code id does not
	 * affect the choice.
	 */
	public static byte getTypeIndex(char category, short codeId)
	{
        byte index = -1;
        
        switch (Character.toUpperCase(category)) {
        default:
            break;

        case TV_CODE:
        	index = 0;
            break;

        case STB_CODE:
        	index = 2;
            break;

        case CUSTOM_CODE:
        	index = 1;
            break;

        case SET_TOP_CODE:
        	index = 3;
            break;

        case TV_ALT_CODE:
        	index = 4;
            break;

        case DVD_CODE:
        	index = 6;
            break;

        case AUDIO_CODE:
        	index = 8;
            break;

        case MISC_AUDIO_CODE:
        case AUDIO_ALT_CODE:
        	index = 7;
            break;

        case DVD_BD_CODE:
        	index = 9;
            break;

        case HOME_CONTROL_CODE:
        	index = 10;
            break;
        }
        
        return index;
	}

	/**
	 * Returns the index of the first entry that has a code exactly equal to fs, so "A" finds
	 * Audio. A longer string such as "A0001" matches nothing and gives -1.
	 */
	public static int findTypeIndex(String fs)
	{
		for (Session s : DEVICE_TYPES) {
			String[] codes = s.codes;
			
			for (String cd : codes) {
				if (fs.compareTo(cd) == 0)
					return s.index;
			}
		}
		
		return -1;
	}

	/**
	 * Joins the codes of the first entry with this index using commas, e.g. "C,N,S" for STB. cnt
	 * reaches zero on the last code, so no trailing comma is added. Returns an empty string when
	 * no entry has the index.
	 */
	public static String getTypeCodesByIndex(int typeIndex)
	{
		String res = "";
		
		for (Session s : DEVICE_TYPES) {
			if (s.index==typeIndex) {
				int cnt = s.codes.length;
				
				for (String cd : s.codes) {
					res += cd;
					
					if (--cnt > 0)
						res += ",";
				}
				
				AppLogger.getInstance().developer("---------- getDeviceTypeByIndex: " + res);
				break;
			}
		}

		return res;
	}

	/**
	 * Reverses convertCodesetToInteger: 0x201C8 gives index 2 and id 456, formatted as "N0456".
	 * Index 7 maps back to 'R', so a codeset that started with 'M' returns as 'R'. Indexes without
	 * a case, such as 5, leave cat as the NUL character.
	 */
	public static String formatCodeset(Integer intCs)
	{
		int typeIndex = (intCs & 0xFF0000) >> 16;
		short codeId = (short)(intCs & 0xffff);
		
		char cat = 0;
		
		switch (typeIndex) {
		default:
			break;
			
		case 0:
			cat = 'T';
			break;
			
		case 6:
			cat = 'Y';
			break;
			
		case 2:
			cat = 'N';
			break;
			
		case 3:
			cat = 'S';
			break;
			
		case 4:
			cat = 'V';
			break;
			
		case 7:
			cat = 'R';
			break;
			
		case 9:
			cat = 'D';
			break;
			
		case 10:
			cat = 'H';
			break;
			
		case 8:
			cat = 'A';
			break;
			
		case 1:
			cat = 'C';
			break;
		}
		
		//--- Format integer code Id to 4 digits
		
		String res = String.valueOf(cat) + String.format("%04d", codeId);
			
		return res;
	}

	/**
	 * Matches by prefix, so a full codeset such as "T0123" resolves through its first letter, and
	 * with the built-in order that gives "TV" rather than "Projector". Returns "Unknown Device
	 * Type" when no code is a prefix.
	 */
	public static String getDeviceTypeName(String card)
	{
		String name = "Unknown Device Type";
		
		for (Session s : DEVICE_TYPES) {
			String[] codes = s.codes;
			
			for (String cd : codes) {
				if (card.startsWith(cd))
					return s.name;
			}
		}

		return name;
	}

	/**
	 * Resets DEVICE_TYPES, then gives each entry whose name equals typs[x], ignoring case, the
	 * index x; for {"TV","STB"}, TV gets 0 and STB gets 1. Unmatched names are only logged,
	 * entries that are not named keep 0, a null array leaves all indexes at 0, and a repeated name
	 * ends with its last position.
	 */
	public static void loadDeviceTypes(String[] typs)
	{
		initDeviceTypes();
		
		if (typs != null) {
		    for (int x=0; x<typs.length; x++) {
		    	String tpn = typs[x];
				
				for (Session s : DEVICE_TYPES) {
					if (s.name.compareToIgnoreCase(tpn)==0) {
						s.index = x;
						
						break;
					}
				}
				
				AppLogger.getInstance().debug("===> Device Type:" + x + ": " + tpn);
			}
		}
	}

	/**
	 * Returns the enabled flag of the first entry with this index, or false when no entry has it.
	 */
	public static boolean isTypeEnabled(int typ)
	{
		for (Session s : DEVICE_TYPES) {
			if (s.index==typ) {
				return s.enabled;
			}
		}
		
		return false;
	}

	/**
	 * Keeps the low 24 bits, most significant byte first: 0x201C8 gives {0x02, 0x01, 0xC8}, and -1
	 * gives three 0xFF bytes.
	 */
	public static byte[] toBytes(int value)
	{
		return new byte[] { (byte)((value & 0xFF0000) >> 16), (byte)((value & 0xFF00) >> 8), (byte)(value & 0xFF) };
	}

	/**
	 * Chooses a table by the first letter, ignoring case. A null or empty id, or a letter without
	 * a case, falls back to CODES_AMP rather than null.
	 */
	public static byte[] getCodeBytes(String cardId)
	{
		byte[] bytes = CODES_AMP;
		
		if (cardId != null && cardId.length() > 0) {
			switch (Character.toUpperCase(cardId.charAt(0))) {
	        case CUSTOM_CODE:
	        case STB_CODE:
	        case SET_TOP_CODE:
	        	bytes = CODES_CABLE;
	            break;

	        case TV_CODE:
	        default:
	        	bytes = CODES_AMP;
	            break;

	        case DVD_CODE:
	        case TV_ALT_CODE:
	        	bytes = CODES_DVD;
	            break;

	        case HOME_CONTROL_CODE:
	        	bytes = CODES_AIRCON;
	            break;

	        case AUDIO_CODE:
	        case DVD_BD_CODE:
	        case MISC_AUDIO_CODE:
	        case AUDIO_ALT_CODE:
	        	bytes = CODES_AUDIO;
	            break;

	        case AIRCON_CODE:
	        	bytes = CODES_AIRCON_ALT;
	        	break;
			}
		}

		return bytes;
	}

	/**
	 * Returns the full table for the first letter. It returns null for a null or empty id and for
	 * letters without a case, such as 'V'. Only 'T' depends on isWideScreen, which selects
	 * CODES_TV_WIDE when true.
	 */
	public static byte[] getCodeSet(String cardId, boolean isWideScreen)
	{
		byte[] bytes = null;
		
		if (cardId != null && cardId.length() > 0) {
			switch (Character.toUpperCase(cardId.charAt(0))) {
			case STB_CODE:
			case CUSTOM_CODE:
			case SET_TOP_CODE:
				bytes = CODES_STB_FULL;
				
				break;
			
	        default:
	        	break;
	        	
	        case TV_CODE:
	        	bytes = isWideScreen ? CODES_TV_WIDE : CODES_TV_FULL;
				
				break;
				
	        case AUDIO_CODE:
	        case DVD_BD_CODE:
	        case AUDIO_ALT_CODE:
	        case MISC_AUDIO_CODE:
	        	bytes = CODES_AUDIO_FULL;
				
				break;
				
	        case DVD_CODE:
	        	bytes = CODES_DVD_FULL;
				
				break;
				
	        case HOME_CONTROL_CODE:
	        	bytes = CODES_HOME_FULL;
				
				break;
				
	        case AIRCON_CODE:
	        	bytes = CODES_AIRCON;
				
				break;
			}
		}

		return bytes;
	}

	public static int codesetToInt(String codeset)
	{
		return convertCodesetToInteger(codeset);
	}

	/**
	 * Concatenates the codes of the first entry with this index without separators, e.g. "CNS" for
	 * STB. Projector instead returns "P" rather than its shared "T". Returns an empty string when
	 * no entry has the index.
	 */
	public static String getTypeCodeByIndex(int typeIndex)
	{
		String res = "";
		
		for (Session s : DEVICE_TYPES) {
			if (s.index==typeIndex) {
				if (s.type == DeviceKind.Projector)
					res = PROJECTOR_CODE;
				else
					for (String cd : s.codes) {
						res += cd;
					}
				
				break;
			}
		}

		return res;
	}

	/**
	 * Selects the entry by name, ignoring case, and joins its codes with commas, so "stb" gives
	 * "C,N,S". Returns an empty string for an unknown name.
	 */
	public static String getTypeCodesByName(String typeName)
	{
		String res = "";
		
		for (Session s : DEVICE_TYPES) {
			if (s.name.compareToIgnoreCase(typeName)==0) {
				StringBuilder sb = new StringBuilder();
				
				int cnt = s.codes.length;
				
				for (String cod : s.codes) {
					sb.append(cod);
					
					if (--cnt > 0)
						sb.append(",");
				}
				
				return sb.toString();
			}
		}
		
		return res;
	}

	/**
	 * Returns the reduced table for the first letter, or null for a null or empty id and for
	 * letters without a case, including 'Z'. For 'Y', the table depends on whether
	 * QuicksetService.getRegion() returns 7.
	 */
	public static byte[] getBlasterCodes(String cardId)
	{
		byte[] bytes = null;
		
		if (cardId != null && cardId.length() > 0) {
			switch (Character.toUpperCase(cardId.charAt(0))) {
			case STB_CODE:
			case CUSTOM_CODE:
			case SET_TOP_CODE:
				bytes = CODES_STB;
				
				break;
			
	        default:
	        	break;
	        	
	        case TV_CODE:
	        	bytes = CODES_TV_EXT;
				
				break;
				
	        case AUDIO_CODE:
	        case DVD_BD_CODE:
	        case AUDIO_ALT_CODE:
	        case MISC_AUDIO_CODE:
	        	bytes = CODES_AUDIO_EXT;
				
				break;
				
	        case DVD_CODE:
	        	bytes = (QuicksetService.getRegion() == 7 ? CODES_DVD_ALT : CODES_DVD_EXT);
				
				break;
				
	        case HOME_CONTROL_CODE:
	        	bytes = CODES_HOME;
				
				break;
			}
		}

		return bytes;
	}

	/**
	 * Needs exactly five characters, otherwise it returns -1. The last four must parse as a short,
	 * or Short.parseShort throws NumberFormatException. "T0123" gives 0x7B and "N0456" gives
	 * 0x201C8. Masking with 0x0F turns the -1 from an unknown letter into 15, so "X0001" gives
	 * 0xF0001.
	 */
	public static int convertCodesetToInteger(String codeSet)
	{
		int cd_int = -1;
		
		if (codeSet != null && codeSet.length()==5) {
			short codeId = Short.parseShort(codeSet.substring(1));
			int cat_index = getTypeIndex(codeSet.charAt(0), codeId) & 0x0F;
			cd_int =  (cat_index << 16) & 0xFF0000;
			cd_int |= codeId & 0xFFFF;
			
			AppLogger.getInstance().developer(
				"convertCodesetToInteger: " + codeSet + " - " + Integer.toHexString(cd_int));
		}

		return cd_int;
	}

	/**
	 * An invalid codeset yields -1 here, which toBytes turns into three 0xFF bytes.
	 */
	public static byte[] getCodesetBytes(String codeset)
	{
		int intCodeSet = codesetToInt(codeset);
		
		return toBytes(intCodeSet);
	}
}
