/*
 * Integer result codes shared by the service's calls, plus describeCode, which maps a code to a
 * fixed English message. Two negative codes stand apart from the range that starts at success (0)
 * and runs to 27. The positive codes are grouped by the feature that reports them.
 */
package com.elvora.control;

public class ErrorCodes {
	/**
	 * These two codes lie below success, outside the 0 to 27 range, so a check such as result >
	 * success does not catch them.
	 */
	public static final int notActivated = -1;
	public static final int notRegistered = -2;
	
	
	public static final int success = 0;
	public static final int error = 1;
	public static final int notFound = 2;
	/**
	 * Codes 3 and 4 have no case in describeCode, so they fall to the default and read as "Error".
	 */
	public static final int reservedCode3 = 3;
	public static final int reservedCode4 = 4;
	public static final int duplicate = 5;
	public static final int invalidSessionId = 6;
	public static final int outOfMemory = 7;
	public static final int maxDevicesReached = 8;
	public static final int servicesNotReady = 9;
	public static final int invalidAuthKey = 10;
	public static final int databaseOpenError = 11;
	
	// learn IR errors
	public static final int learnFailed = 12; 
	public static final int learnTimedOut = 13;
	public static final int learnAborted = 14;
	public static final int maxLearnedFunctionsReached = 15;
	public static final int modelSearchLocked = 16;
	
	// firmware update errors
	public static final int firmwareUpdateInProgress = 17;
	public static final int invalidFirmwareData = 18;
	public static final int invalidSecureFlashCommand = 19;
	public static final int badMemory = 20;
	public static final int firmwareUpdateTimedOut = 21;
	
	// Online access error codes
	public static final int onlineAuthFailed = 22;
	public static final int onlineServiceUnavailable = 23;
	public static final int onlineCodeUnsupported = 24;
	public static final int onlineAccessDenied = 25;
	public static final int onlineParamsInvalid = 26;
	public static final int onlineLimitReached = 27;

	/**
	 * Maps a code to its message with one switch, and never returns null. Any value without a
	 * case, such as 3, 4 or 99, gets the generic "Error", which is the same text as code 1.
	 * Because of this, the text alone cannot tell an unknown code from error.
	 */
	public static String describeCode(int errcode) {
		String errtxt = "";
		switch(errcode) {
		
		case notActivated:
			errtxt = "Quickset Services Not Activated";
			break;
		case notRegistered:
			errtxt = "Quickset Services Not Registered";
			break;
		case success:
			errtxt = "Success";
			break;
		case error:
			errtxt = "Error";
			break;
		case notFound:
			errtxt = "Not found";
			break;
		case duplicate:
			errtxt = "Duplicate";
			break;
		case invalidSessionId:
			errtxt = "Invalid Session ID";
			break;
		case outOfMemory:
			errtxt = "Out of Memory in Acme Blaster";
			break;
		case maxDevicesReached:
			errtxt = "Maximum Devices Allowed Has Reached";
			break;
		case servicesNotReady:
			errtxt = "Quickset Services are not ready";
			break;
		case invalidAuthKey:
			errtxt = "Invalid Authentication Key";
			break;
		case databaseOpenError:
			errtxt = "Error on opening Database";
			break;
		case learnFailed:
			errtxt = "IR Learning is Failed";
			break;
		case learnTimedOut:           
			errtxt = "IR Learning is Timed Out";
			break;
		case learnAborted:
			errtxt = "IR Learning is Aborted";
			break;
		case maxLearnedFunctionsReached:
			errtxt = "Maximum Learned Functions Allowed Has Reached";
			break;
		case modelSearchLocked:
			errtxt = "Model Search is Locked";
			break;
		case firmwareUpdateInProgress:
			errtxt = "Firmware update is in progress";
			break;
		case invalidFirmwareData:
			errtxt = "Invalid firmware data";
			break;
		case invalidSecureFlashCommand:
			errtxt = "Invalid secure flash load command";
			break;
		case badMemory:
			errtxt = "Bad memory";
			break;
		case firmwareUpdateTimedOut:
			errtxt = "Firmware update timed out";
			break;
		case onlineAuthFailed:
			errtxt = "Failed to authenticate user for online access.";
			break;
		case onlineServiceUnavailable:
			errtxt = "Online service is not available.";
			break;
		case onlineCodeUnsupported:
			errtxt = "Online code is not supported.";
			break;
		case onlineAccessDenied:
			errtxt = "Online access is denied.";
			break;
		case onlineParamsInvalid:
			errtxt = "Online parameters are invalid.";
			break;
		case onlineLimitReached:
			errtxt = "Online access limit has reached.";
			break;
		default:
			errtxt = "Error";
		}
		return errtxt;
	}
}
