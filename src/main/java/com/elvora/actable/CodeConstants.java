/*
 * Holds the fixed element and attribute names shared by the XML reader and writer; each value is
 * its constant's name without the CODE_ prefix. These strings are matched against stored files, so
 * changing one means files written with the old value no longer match.
 */
package com.elvora.actable;

/** Tag and attribute codes used in the descriptor XML. */
public final class CodeConstants {

	/**
	 * These are compile-time string constants, so code that uses them keeps the value it was built
	 * with until it is recompiled. Of them, AcBehavior reads and writes only CODE_SS, CODE_TX and
	 * CODE_DS.
	 */
	public static final String CODE_FQ = "FQ";

	public static final String CODE_BTS = "BTS";

	public static final String CODE_DK = "DK";

	public static final String CODE_DF = "DF";

	public static final String CODE_KN = "KN";

	public static final String CODE_DKL = "DKL";

	public static final String CODE_DC = "DC";

	public static final String CODE_VS = "VS";

	public static final String CODE_BR = "BR";

	public static final String CODE_MD = "MD";

	public static final String CODE_RG = "RG";

	public static final String CODE_CY = "CY";

	public static final String CODE_CO = "CO";

	public static final String CODE_MO = "MO";

	public static final String CODE_NT = "NT";

	public static final String CODE_SI = "SI";

	public static final String CODE_CT = "CT";

	public static final String CODE_MX = "MX";

	public static final String CODE_SU = "SU";

	public static final String CODE_FM = "FM";

	public static final String CODE_BC = "BC";

	public static final String CODE_SY = "SY";

	public static final String CODE_EI = "EI";

	public static final String CODE_RP = "RP";

	public static final String CODE_TG = "TG";

	public static final String CODE_FML = "FML";

	/**
	 * Same value as AcBehavior.BEHAVIOR_TAG, the name used to read and write the behavior element.
	 */
	public static final String CODE_BH = "BH";

	public static final String CODE_K = "K";

	public static final String CODE_ET = "ET";

	public static final String CODE_SR = "SR";

	public static final String CODE_FU = "FU";

	public static final String CODE_KR = "KR";

	public static final String CODE_KL = "KL";

	public static final String CODE_AM = "AM";

	public static final String CODE_DE = "DE";

	public static final String CODE_IT = "IT";

	public static final String CODE_AML = "AML";

	public static final String CODE_AT = "AT";

	public static final String CODE_TN = "TN";

	public static final String CODE_CS = "CS";

	public static final String CODE_AE = "AE";

	public static final String CODE_DFS = "DFS";

	public static final String CODE_CR = "CR";

	public static final String CODE_BF = "BF";

	public static final String CODE_ATL = "ATL";

	public static final String CODE_VA = "VA";

	public static final String CODE_DI = "DI";

	public static final String CODE_STL = "STL";

	/**
	 * Same text that AcBehavior writes for a true enabled flag.
	 */
	public static final String CODE_T = "T";

	/**
	 * Same text that AcBehavior writes for a false enabled flag.
	 */
	public static final String CODE_F = "F";

	/**
	 * Attribute holding AcBehavior's enabled flag, read with XmlHelper.readBoolean.
	 */
	public static final String CODE_SS = "SS";

	/**
	 * Attribute holding AcBehavior's list, written joined by XmlHelper.joinList and split again on
	 * read.
	 */
	public static final String CODE_TX = "TX";

	/**
	 * Attribute holding AcBehavior's integer, written with Integer.toString and read with
	 * XmlHelper.readInt.
	 */
	public static final String CODE_DS = "DS";

	public static final String CODE_RA = "RA";

	public static final String CODE_PR = "PR";

	public static final String CODE_TB = "TB";

	public static final String CODE_ST = "ST";

	public static final String CODE_FR = "FR";

	public static final String CODE_RAL = "RAL";

	public static final String CODE_IN = "IN";

	public static final String CODE_NM = "NM";

	public static final String CODE_TP = "TP";

	public static final String CODE_CTL = "CTL";

	public static final String CODE_BT = "BT";

	public static final String CODE_PT = "PT";

	public static final String CODE_MS = "MS";

	public static final String CODE_M = "M";

	public static final String CODE_S = "S";

	public static final String CODE_MSL = "MSL";

	public static final String CODE_FE = "FE";

	public static final String CODE_FF = "FF";

	public static final String CODE_FEL = "FEL";

	public static final String CODE_DT = "DT";

	public static final String CODE_IB = "IB";

}
