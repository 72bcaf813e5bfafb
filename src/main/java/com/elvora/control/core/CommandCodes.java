package com.elvora.control.core;

/**
 * Short string identifiers tied to an owner set at construction. ACFI_CODE and ACFI_ALT_CODE hold
 * equal strings, so comparing values cannot tell them apart.
 */
public class CommandCodes
{
        final ACDevice owner;
        
        public static final String ACD_CODE = "ACD";
        
        public static final String ACFL_CODE = "ACFL";
        
        public static final String ACFI_CODE = "ACFI";
        
        public static final String ACFI_ALT_CODE = "ACFI";
        
        public static final String WTP_CODE = "WTP";
        
        public static final String FTP_CODE = "FTP";
        
        public static final String ENBL_CODE = "ENBL";
        
        public static final String FX_CODE = "FX";
        
        public static final String DEV_CODE = "DEV";
        
        public static final String DSP_CODE = "DSP";
        
        public static final String STS_CODE = "STS";
        
        public static final String EXP_CODE = "EXP";
        
public CommandCodes(ACDevice owner)
{
        this.owner = owner;
}
}
