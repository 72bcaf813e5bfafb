/*
 * Holds the string constants of the air-con device XML layout, which ACDevice's reader and writer
 * share. An instance only keeps a reference to the device it was built for.
 */
package com.elvora.control.core;

/**
 * XML tag and attribute names of an air-con device (ACDevice). Renaming them changes the stored
 * format. ACFI_ALT_CODE holds the same string as TAG_FUNCTION.
 */
public class ACDeviceTags
{
        /**
         * Set once in the constructor. Only instances carry it; the constants are static.
         */
        final ACDevice owner;
        
        public static final String TAG_AC_DEVICE = "ACD";
        
        public static final String TAG_FUNCTION_LIST = "ACFL";
        
        public static final String TAG_FUNCTION = "ACFI";
        
        public static final String ACFI_ALT_CODE = "ACFI";
        
        public static final String WTP_CODE = "WTP";
        
        public static final String FTP_CODE = "FTP";
        
        public static final String ENBL_CODE = "ENBL";
        
        public static final String FX_CODE = "FX";
        
        public static final String DEV_CODE = "DEV";
        
        public static final String DSP_CODE = "DSP";
        
        /**
         * STS and EXP are attributes of the ACD element itself, not child tags.
         */
        public static final String ATTR_STATE = "STS";
        
        public static final String ATTR_EXPIRY = "EXP";
        
public ACDeviceTags(ACDevice owner)
{
        this.owner = owner;
}
}
