/*
 * Drives an IR blaster over a DataChannel by wrapping commands in prefixed, length-tagged packets,
 * writing them, and waiting for replies pushed back through the DataListener callback. Public
 * operations such as sendKey, learnCode or readVersion build a packet with buildPacket and hand it
 * to sendWithRetry, then read the status byte and payload from the reply with decodeStatus and
 * extractPayload. Replies arrive on a second path: onData stores them in receivedData and notifies
 * dataCondition, where awaitReply is blocked, and a timed-out wait polls the channel directly. The
 * irActive flag marks an unframed IR transmission still running, which sendKey and sendIrPattern
 * end with stopIr instead of sending, and two failed sends without a success between them trigger
 * softReset. Assigning a channel through the constructor or setDevice immediately reads the
 * firmware version, which sets the legacy and A2X4 flags that later calls use.
 */
package com.elvora.driver;

import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.IrControlStub;
import com.elvora.util.AppLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UeiBlaster implements DataListener
{
	/**
	 * Reply wait used by readVersion, with a single attempt.
	 */
	public static final int VERSION_TIMEOUT_MS = 250;

	/**
	 * Negative marker value; note that Java bytes are signed, so this equals 0xFE.
	 */
	public static final byte INVALID_BYTE = -2;

	public static final String VERSION_PREFIX = "R0000";

	// packet prefixes
	public static final byte[] PREFIX_DEFAULT = new byte[] { 0x40, 0x41, 0x42,
		0x43 };
	/**
	 * Each prefix is exactly four bytes, which buildPacket relies on when it writes the length at
	 * offsets 4 and 5.
	 */
	public static final byte[] PREFIX_616 = new byte[] { 0x40, 0x41, 0x42, 0x43 };
	public static final byte[] PREFIX_JSPV = new byte[] { 0x4A, 0x53, 0x50, 0x56 };
	public static final byte[] PREFIX_MINI = new byte[] { 0x4D, 0x69, 0x6E, 0x69 };

	/**
	 * Reply wait for learnCode and learnAndUpload, long enough for a user to aim a remote and
	 * press a key.
	 */
	public static final int LEARN_TIMEOUT_MS = 32000;

	/**
	 * Returned by getWaitTimeout and used as the reply wait in stopIr.
	 */
	public static final int ACK_TIMEOUT_MS = 500;

	/**
	 * Default reply wait for framed commands sent through sendAndReceive, sendCommand and framed
	 * sendKey or sendIrPattern.
	 */
	public static final int RESPONSE_TIMEOUT_MS = 3500;

	public static final int POLL_RETRY_COUNT = 100;

	public static final int POLL_INTERVAL_MS = 100;

	public static final int STOP_TIMEOUT_MS = 150;

	public static final int DEFAULT_RETRIES = 10;

	public static final int MAX_RETRY_COUNT = 3;
	
	/**
	 * Used as the sleep before softReset reopens the device and as the reply wait for the secure
	 * flash commands.
	 */
	protected static final int LONG_DELAY_MS = 1000;
	protected static final int MEDIUM_DELAY_MS = 5 * 100;
	protected static final int SHORT_DELAY_MS = 70;
	protected static final int RETRY_DELAY_MS = 3;
	
	protected static final int IDLE_TIMEOUT_MS = 1 * 1000;

	public static final int READ_DELAY_MS = 100;

	protected static final int BUFFER_SIZE = 1024;

	protected static final int READ_RETRY_COUNT = 3;


	// commands
	private static final byte CMD_SEND_KEY = 0x01;

	private static final byte CMD_GET_KEY_MAP = 0x02;

	private static final byte CMD_READ_SHORT = 0x03;
	
	private static final byte CMD_READ_STATUS = 0x04;
	
	private static final byte CMD_LEARN_CODE = 0x07;

	private static final byte CMD_DOWNLOAD_CODE = 0x08;

	private static final byte CMD_CLEAR_CODES = 0x09;
	
	private static final byte CMD_ALT_READ_ID = 0x0A;
	
	private static final byte CMD_GET_VERSION = 0x0B;

	private static final byte CMD_UPLOAD_CODE = 0x0C;
	
	private static final byte CMD_READ_SHORT_ID = 0x0A;

	private static final byte CMD_RESERVED_15 = 0x0F;

	private static final byte CMD_SEND_PATTERN = 0x10;

	private static final byte CMD_LIST_UPGRADE = 0x11;

	private static final byte CMD_LEARN_AND_UPLOAD = 0x12;

	private static final byte CMD_RESERVED_19 = 0x13;

	/**
	 * Sent as the command byte by setLowVoltageDetect; stopIr passes the same value as the
	 * protocol byte to sendWithRetry.
	 */
	private static final byte CMD_STOP_IR = 0x14;

	private static final byte LVD_DISABLE_VALUE = (byte) 0xf5;

	private static final byte CMD_TWO_PART = 0x22;

	// constants
	public static final int PROTOCOL_VERSION_4 = 4;

	public static final int PROTOCOL_VERSION_2 = 2;

	public static final int PROTOCOL_VERSION_1 = 1;

	private static final byte PROTOCOL_BYTE_1 = 0x01;

	private static final byte PROTOCOL_BYTE_2 = 0x02;

	private static final byte PROTOCOL_BYTE_3 = 0x03;

	public static final byte DEFAULT_CHANNEL = 0x01;

	public static final byte DEFAULT_ADDRESS = 0x10;

	public static final byte DEFAULT_FLAGS = 0x20;

	public static final int SEND_DELAY_MS = 25;

	public static final int SHORT_WAIT_MS = 5;

	public static final int BUSY_STATUS_CODE = 0x80 + 3;

	public static final int LEARN_WINDOW = 531;

	private static final int TRAILER_SIZE = 2;

	private static final int HEADER_SIZE = 2;

	private static final int MAX_PACKET_SIZE = 10;

	private static final int LEARNING_RESULT_INDEX = 2;

	protected static final int SUBCOMMAND_OFFSET = 2;

	protected static final int RESULT_OFFSET = 2;

	public static final int ADDRESS_OFFSET = 2;
	
	protected static final byte SUB_MODE_NORMAL = 0;

	protected static final byte SUB_MODE_LEARN = 1;

	protected static final byte SUB_MODE_UPLOAD = 2;

	protected static final byte SUB_MODE_SEND = 3;

	protected static final byte SUB_MODE_QUERY = 4;

	protected static final byte SUB_MODE_CLEAR = 5;

	protected static final byte SUB_MODE_STOP = 6;

	protected static final byte SUB_MODE_RESET = 7;

	protected static final byte SUB_MODE_VERIFY = 8;

	protected static final byte SUB_MODE_ABORT = 9;

	protected static final byte SUB_MODE_FLASH = 10;

	protected static final byte SUB_MODE_SECURE = 11;

	protected static final byte SUB_MODE_SYNC = 12;

	protected static final byte SUB_MODE_TIMEOUT = 13;

	protected static final byte SUB_MODE_LOCK = 14;

	protected static final byte SUB_MODE_UNLOCK = 15;

	protected static final byte SUB_MODE_NONE = -1;

	public static final int CHANNEL_COUNT = 2;

	/**
	 * Bit 7 is tested against LOCK_FLAG_BIT both to read the lock flag from a status byte and to
	 * choose framed mode in sendKey and sendIrPattern.
	 */
	private static final byte LOCK_MASK = (byte) 0x80;

	public static final byte LOCK_FLAG_BIT = (byte) 0x80;

	private static final String FIRMWARE_ID_A = "33613361";
	/**
	 * Compared against the version string in setDevice to set legacyV1Firmware.
	 */
	private static final String LEGACY_V1_FIRMWARE_ID = "33613443";
	/**
	 * readVersion stores this value in version whenever the reply is 18 characters or longer, so
	 * setDevice then marks such a blaster as legacyFirmware.
	 */
	private static final String LEGACY_FIRMWARE_ID = "25672567";
	private static final String LEGACY_FIRMWARE_ID_2 = "25242524";	
	/**
	 * Compared with the software part of a long version string to set a2x4Device.
	 */
	private static final String A2X4_SOFTWARE_VERSION = "256704";		

	/**
	 * One-byte buffer written by flushBuffer and sent by stopIr.
	 */
	public static byte[] EMPTY_BUFFER = new byte[1];

	private static final byte CMD_CONTINUE_SECURE_FLASH = 0x16;

	private static final byte CMD_SECURE_FLASH_START = 0x15;

	/**
	 * Starting value of stopRetries, the stopIr attempt count on non-serial connections.
	 */
	protected static final int SYNC_RETRY_COUNT = 5;

	// -- members --------------------------------------------------

	// result status
	protected ErrorCode status = ErrorCode.SUCCEEDED;

	/**
	 * Written at the start of every packet by copyPrefix; chosen in the constructor.
	 */
	protected byte[] prefixBytes = PREFIX_MINI;

	/**
	 * Bytes before the payload in a reply: 2 in the P5 layout, 3 in the 616 layout; replies
	 * shorter than this are treated as having no status.
	 */
	protected int headerLength = 2;

	/**
	 * Position of the status byte inside a reply, one before the end of the header.
	 */
	protected int statusIndex = 1;

	// serial port
	private DataChannel device;

	/**
	 * Guards device writes in sendWithRetry through tryLock, so a write is skipped rather than
	 * blocked while another thread holds it.
	 */
	final Lock lock = new ReentrantLock();

	/**
	 * Used only as a plain monitor (synchronized, wait, notifyAll) shared by onData and
	 * waitForEvent, not through the Condition methods.
	 */
	final Condition dataCondition = lock.newCondition();


	// IR status
	protected boolean irActive = false;

	/**
	 * Holds the decoded version string, or LEGACY_FIRMWARE_ID when the reply was 18 characters or
	 * longer.
	 */
	protected String version = "";

	protected String libraryVersion = "";

	protected String softwareVersion = "";

	protected String bootloaderVersion = "";

	protected byte pendingFlags = 0;	

	/**
	 * stopIr uses this as its attempt count on non-serial connections; serial connections use 2.
	 */
	private int stopRetries = SYNC_RETRY_COUNT;

	/**
	 * Only read and written through getLearnTimeout and setLearnTimeout.
	 */
	private long learnTimeout = 1 * LONG_DELAY_MS;

	private long lastTimestamp = -LONG_DELAY_MS;

	private boolean serialConnection = true;

	private LockState lockState = LockState.Invalid;

	/**
	 * Enabled only for the duration of sendTwoPartCommand, so decodeStatus updates lockState only
	 * for that command's reply.
	 */
	private boolean trackLockState = false;

	/**
	 * Latest reply, boxed; written by onData or a polling read and cleared by sendWithRetry before
	 * and after each wait.
	 */
	private Byte[] receivedData = null;

	private AppLogger log = null;

	/**
	 * Consecutive failed sends; sendWithRetry resets it on success and calls softReset when it
	 * reaches 2.
	 */
	private int failCount = 0;
	
	private boolean retryOnFail = true;

	private boolean legacyV1Firmware =  false;
	
	private boolean legacyFirmware =  false;

	private PacketCallback listener = null;

	private boolean maxq616 = false;

	/**
	 * While true, sendWithRetry sleeps for learnDuration before waiting, and resetLearning and
	 * abortLearning have an effect.
	 */
	private boolean learningActive = false;
	
	private boolean a2x4Device = false;
	
	/**
	 * Set for the duration of sendWithRetry; a nested call on the same thread sees it and returns
	 * false without sending.
	 */
	private boolean executing = false;
	
	/**
	 * Round trip of the version read measured by learnAndUpload; learnCode reuses the value left
	 * by the last learnAndUpload, 0 if none.
	 */
	private long learnDuration = 0;


	/**
	 * Selects packet prefix and reply header layout from IrControlStub.IS_MAXQ616: the 616 layout
	 * has a 3-byte header with status at index 2, the P5 layout a 2-byte header with status at
	 * index 1.
	 */
	public UeiBlaster(DataChannel channel, String name) {
		log = AppLogger.getInstance();
		if (IrControlStub.IS_MAXQ616) {
			prefixBytes = PREFIX_616;
			headerLength = 3;
			statusIndex = 2;
			log.error("UEIBLaster setting for 616");
		} else {
			prefixBytes = PREFIX_MINI;
			headerLength = 2;
			statusIndex = 1;
			log.error("UEIBLaster setting for P5");
		}
		if (channel != null) {
			// The header size is set on the channel before setDevice, because setDevice reads the
			// version immediately and that reply must already be split correctly.
			channel.setHeaderSize(statusIndex);
		}
		setDevice(channel);
	}

	/***
	 * Get delay time for read learned code
	 * @return
	 */
	public int getWaitTimeout (){
		return ACK_TIMEOUT_MS;
	}

	/**
	 * Compare data in 2 byte arrays
	 * @param source
	 * @param dest
	 * @return
	 */
	protected int compareBytes(byte[] source, byte[] dest) {
		// Returns 0 when equal, 1 when source is longer or has the first larger byte, 2 otherwise,
		// and 1 if either array is null. Bytes compare signed: {0x01} against {(byte)0x80} gives
		// 1, since 0x80 is -128.
		int result = 0;

		if (source != null && dest != null){
			if (source.length > dest.length){
				return 1;
			}
			else if (source.length < dest.length){
				return 2;
			}
			else{
				for (int i = 0; i < source.length; i++){
					if (source[i] > dest[i])
						return 1;
					else if (source[i] < dest[i])
						return 2;
				}
			}
		}
		else
			result = 1;
		
		return result;
	}

	/**
	 * Wait for data event from the serial port
	 */
	private void waitForEvent(int eventWindow) {
		// The timeout check is done by measuring elapsed time, because Object.wait does not report
		// whether it was notified or timed out.
		synchronized (dataCondition) {
			try {
				long timestamp = System.currentTimeMillis();

				dataCondition.wait(eventWindow);

				long duration = System.currentTimeMillis() - timestamp;

				// A full-length wait counts as a timeout; only then, and only if onData stored
				// nothing, is the channel read directly, so a reply missed by the callback can
				// still be picked up.
				if (duration >= eventWindow) {

					log.error("WaitForEvent: " + eventWindow + " - " + duration);

					if (receivedData == null) {//if timeout and no data 
						receivedData = readSerialBuffer();
						log.debug(" -- serial port data available: "
										+ (receivedData != null ? receivedData.length : 0));
					}					
				}

			} catch (Exception e) {
				log.error(e.toString());
			}
		}
	}

	/**
	 * Elements must be Byte; a null list gives null and an empty list gives an empty array.
	 */
	private byte[] toByteArray(List source){
		byte[] result = null;

		if (source != null){
			result = new byte[source.size()];

			for (int i = 0; i < source.size(); i++){
				result[i] = (Byte)source.get(i);
			}
		}

		return result;
	}

	/**
	 * Copies the channel's read into boxed bytes so they can be added to reply lists. Any data
	 * received clears irActive, because a reply means the blaster has finished the running IR
	 * transmission.
	 */
	private Byte[] readSerialBuffer(){
		byte[] result = device.read();
		
		if (result != null){			
			Byte[] temp = new Byte[result.length];

			for (int i = 0; i < result.length; i++){
				temp[i] = result[i];
			}

			if (isIrActive()){
				setIrActive(false);
			}

			return temp;
		}

		return null;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public DataChannel getDevice() {
		return device;
	}

	public LockState getLockState() {
		return lockState;
	}

	public ErrorCode getStatus() {
		return status;
	}

	/**
	 * For byte 0x80, the low nibble 0 gives SUCCEEDED while bit 7 still marks the lock when
	 * tracking.
	 */
	protected ErrorCode decodeStatus(byte byteStatus) {
		ErrorCode result = ErrorCode.UNKOWN_ERROR;
		// Only the low nibble selects the error code. Bit 7 carries the lock flag and bits 4 to 7
		// are logged as lock status. For 0x83 the code is INVALID_KEY_CODE, and Locked applies
		// when trackLockState is set. The result is also stored in the status field.
		switch (byteStatus & 0x0F) {
			case 0x00: // successful
				result = ErrorCode.SUCCEEDED;
				break;
			case 0x01: // invalid device code
				result = ErrorCode.INVALID_DEVICE_CODE;
				break;
			case 0x02: // invalid device type
				result = ErrorCode.INVALID_DEVICE_TYPE;
				break;
			case 0x03: // invalid key code
				result = ErrorCode.INVALID_KEY_CODE;
				break;
			case 0x04: // bad FDRA
				result = ErrorCode.BAD_FDRA;
				break;
			case 0x05: // out of memory
				result = ErrorCode.OUT_OF_MEMORY;
				break;
			case 0x06: // IR learning error or timeout
				result = ErrorCode.LEARNING_ERROR_TIMEOUT;
				break;
			case 0x07: // invalid data packet format
				result = ErrorCode.INVALID_DATA_PACKET_FORMAT;
				break;
			case 0x08: // download code already exists
				result =  ErrorCode.DOWNLOAD_CODE_ALREADY_EXIST;
				break;
			case 0x09: // low voltage FDRA access error
				result = ErrorCode.LOW_VOLTAGE;
				break;
			case 0x0A:
				result = ErrorCode.INVALID_LEARNCODEID;
				break;			
			case 0x0B:
				result = ErrorCode.INCORRECTSEQNUMBER;
				break;			
			case 0x0C:
				result = ErrorCode.INVALIDIMAGE;
				break;								
			case 0x0D:
				result = ErrorCode.DECRYPTFAILED;
				break;
			case 0x0E:
				result = ErrorCode.INVALIDCOMMAND;
				break;
			case 0x0F:
				result = ErrorCode.UNDEFINEDERROR;
				break;
			default:
				break;
		}

		if (result != ErrorCode.SUCCEEDED)
		{
			log.debug(" Blaster return status: " + Integer.toHexString(byteStatus & 0xFF));
			if (result == ErrorCode.LOW_VOLTAGE)
			{
				log.error("##### Blaster has detected LOW VOLTAGE FDRA ACCESS ERROR!!! #######");
			}
		}
		else
		{
			log.developer(" Blaster return status: " + Integer.toHexString(byteStatus & 0xFF));
		}

		if (trackLockState) 
			updateLockState(byteStatus);

		setStatus(result);
		
		return result;
	}

	/**
	 * Reads the status byte at statusIndex; lists shorter than headerLength give UNKOWN_ERROR
	 * without touching the status field.
	 */
	public ErrorCode decodeStatusFromList(List source) {		
		if (source != null && source.size() >= headerLength) {
			return decodeStatus(((Byte) source.get(statusIndex)).byteValue());
		}

		return ErrorCode.UNKOWN_ERROR;
	}

	public ErrorCode decodeStatusFromResponse(byte[] source) {
		if (source != null && source.length >= headerLength) {
			return decodeStatus(source[statusIndex]);
		}
		return ErrorCode.UNKOWN_ERROR;
	}

	public String getVersion()
	{
		return version;
	}
	
	/***
	 * Read the software version
	 * 
	 * @return
	 */
	public String readVersion(boolean resetOnFailure) {
		// Returns the decoded string, or null when no successful reply was read; on success
		// version and the three version parts are updated as a side effect.
		String result = null;
		boolean blasterReady = false;
		boolean sent = false;		
		
		byte[] buffer = buildPacket(CMD_GET_VERSION, new ArrayList());

		List temp = new ArrayList();
		
		log.info("Get version...");

		// Protocol 0x10 has bit 2 clear, so writeToDevice flushes pending input first; framed, one
		// attempt, VERSION_TIMEOUT_MS wait.
		sent = sendWithRetry(buffer, (byte) 0x10, 1, true, VERSION_TIMEOUT_MS, temp);

		if (sent) {
			ErrorCode status = decodeStatusFromList(temp);
			blasterReady = (status == ErrorCode.SUCCEEDED);
		}

		// With resetOnFailure, one failed version read causes a soft reset and a single
		// further attempt.
		if (resetOnFailure) {
			if (!blasterReady) {
				softReset();

				temp.clear();
				sent = sendWithRetry(buffer, (byte) 0x10, 1, true, VERSION_TIMEOUT_MS, temp);

				if (sent) {
					ErrorCode status = decodeStatusFromList(temp);
					blasterReady = (status == ErrorCode.SUCCEEDED);
				}
			}
		}
		
		if (blasterReady) {
			try {
				// strip the header bytes
				if (temp.size() > headerLength){
					for (int i = 0; i < headerLength; i++)
						temp.remove(0);
				}

				byte[] versionBytes = toByteArray(temp);
				result = new String(versionBytes, "UTF8");
				version = result;

				// An 18-character reply splits into three 6-character fields: characters 0 to 5
				// library, 6 to 11 software, 12 to 17 bootloader.
				if (version.length() >= 18){
					libraryVersion = version.substring(0, 6);
					softwareVersion = version.substring(6, 6 + 6);			
					bootloaderVersion = version.substring(12, 12 + 6);
					version = LEGACY_FIRMWARE_ID;
					log.developer(String.format("i-One Blaster versions: Library:%s Software:%s Bootloader:%s",
									libraryVersion, 
									softwareVersion, 
									bootloaderVersion));					
					if(A2X4_SOFTWARE_VERSION.compareTo(softwareVersion)==0)
					{
						a2x4Device = true;
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
				log.logException(e);
				version = "";
			}
		}

		return result;
	}	

	/***
	 * List the upgrade codes stored on the blaster
	 * 
	 * @return
	 */
	public List listUpgradeCodes() {		
		// Returns an empty list on any failure, or whatever keys were decoded before an exception.
		ArrayList result = new ArrayList();	

		byte[] buff = buildPacket(CMD_LIST_UPGRADE, new ArrayList());

		ArrayList temp = new ArrayList();
		
		if (sendAndReceive(buff, RESPONSE_TIMEOUT_MS, temp)){
			ArrayList keys = null;
			try	{
				List temp2 = new ArrayList();			

				if (extractPayload(temp, temp2) && temp2 != null && temp2.size() > 0){
					// first byte holds the number of codes
					int codeCount = ((Byte)temp2.get(0)).byteValue();
					int dataLength;
					if (maxq616){
						dataLength = 3;
					}
					else{
						dataLength = 2;
					}

					// The payload must be exactly one count byte plus count entries: with 2-byte
					// entries and a count of 2, that is 5 bytes; any other length yields the empty
					// list.
					if (codeCount > 0 &&
									temp2.size() - 1 == codeCount * dataLength){
						int index = 1;
						keys = new ArrayList(codeCount);
						int key = 0;
						while (index < temp2.size()){
							key = 0;
							if (maxq616){
								// Entries are big-endian: in 616 mode bytes 01 02 03 give key
								// 0x010203, otherwise 01 02 give 0x0102.
								key |= (((Byte)temp2.get(index)) & 0x000000FF) << 16 & 0xFF0000;
								key |= (((Byte)temp2.get(index + 1)) & 0x000000FF) << 8 & 0xFF00;
								key |= ((Byte)temp2.get(index + 2) & 0x000000FF) & 0xFF;
							}
							else{
								key |= (((Byte)temp2.get(index)) & 0x000000FF) << 8 & 0xFF00;
								key |= ((Byte)temp2.get(index + 1) & 0x000000FF);
							}
							keys.add(key);									
							log.developer (" Upgrade Code: " + Integer.toHexString(key));
							index = index + dataLength;
						}
						return keys;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				log.error(ex.toString());
				if (keys != null)
					return keys;
			}
		}
		else
		{
			log.error ("ListAllUpgradeCodes failed... ");
		}

		return result;
	}

	/**
	 * payload must hold at least two bytes, since both are logged; a shorter or null payload
	 * throws, which is caught and yields an empty list.
	 */
	public List getKeyMap(byte[] payload) {
		List result = new ArrayList();

		try {
			// Up to MAX_RETRY_COUNT attempts, stopping once a non-empty key map is returned, with
			// two pause calls (about 50 ms) after each attempt.
			for (int i = 0; i < MAX_RETRY_COUNT; i++){
				if (result == null || result.size() == 0){
					log.developer ("---- Blaster.getKeyMap: " + Integer.toHexString(payload[0]) + " " + Integer.toHexString(payload[1]));

					sendCommand(CMD_GET_KEY_MAP, payload, result);
				}
				else
					break;

				pause();
				pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}

		return result;
	}

	/**
	 * Expects a two-byte big-endian reply payload: 0x12 0x34 gives 0x1234. Any failure or other
	 * length returns 0, the same as a genuine zero.
	 */
	public short readShortById (byte channel){
		short temp = 0;
		List result = new ArrayList();
		if (sendCommand (CMD_READ_SHORT_ID, new byte[]{ channel }, result)){
			if (result.size() > 0 && result.size() == 2)
				temp = (short)(((((Byte)result.get(0)) & 0xFF) << 8) | 
								(((Byte)result.get(1)) & 0xFF));
		}

		return temp;
	}

	/**
	 * Decodes the two-byte reply the same way as readShortById, with 0 for failure.
	 */
	public short readShortResponse (byte[] command){
		short temp = 0;
		List result = new ArrayList();
		if (sendCommand (CMD_READ_SHORT, command, result)){
			if (result.size() > 0 && result.size() == 2)
				temp = (short)(((((Byte)result.get(0)) & 0xFF) << 8) | 
								(((Byte)result.get(1)) & 0xFF));
		}

		return temp;
	}

	/**
	 * setAutoClose(true) runs while the device is still set, which also clears irActive;
	 * afterwards getDevice returns null.
	 */
	public void closeBlaster() {
		setAutoClose(true);
		if (device != null) {
			device.closePort();
			device = null;
		}
		log.debug ("Blaster closed");
	}

	protected void updateLockState(byte status) {
		// Bit 7 set means locked, and the device manager is then told its search is exhausted; any
		// other value sets Normal.
		if ((status & LOCK_MASK) == LOCK_FLAG_BIT) {
			lockState = LockState.Locked;
			try
			{
				DeviceManager.getInstance().markSearchExhausted();
			}
			catch(Exception ex)
			{
				log.error(ex.toString());
			}
		} else {
			lockState = LockState.Normal;
		}

		// Logs the upper nibble, bits 4 to 7, as the lock status number.
		log.developer(" Blaster lock status: " + ((status & 0x0F0) >> 4));
		log.developer(" Blaster status: " + lockState);

	}

	protected void setLastTimestamp(long timestamp) {
		lastTimestamp = timestamp;
	}

	/**
	 * Does nothing when the same channel is passed again. Otherwise the old channel is detached
	 * and disconnected before the new one is installed, and the new one immediately gets a version
	 * read with a reset on failure, so assigning a channel performs I/O.
	 */
	public void setDevice(DataChannel value) {
		try 
		{	
			if (value != device) 
			{	
				if (device != null)
				{
					device.removeListener(this);
					device.disconnect();
					device = null;
				}

				device = value;						

				if (IrControlStub.IS_MAXQ616) {
					maxq616 = true;
				}
				else{
					maxq616 = false;
					// legacyFirmware is cleared here only in P5 mode; the version check below can
					// set it again.
					legacyFirmware = false;
				}	

				if (device != null) {
					device.setListener(this);

					serialConnection = (device.getType() == ConnectionType.Serial);

					if (IrControlStub.IS_MAXQ616) {
						log.developer("configuring settings for MAXQ616");
					} else {
						log.developer("configuring settings for P5");
					}

					// readVersion must run before the checks below, since it leaves version
					// holding LEGACY_FIRMWARE_ID for long replies.
					log.debug ("IR Blaster version: " + readVersion(true));

					if (version != null && version.length() > 0)
					{
						if (version.compareTo(LEGACY_V1_FIRMWARE_ID) == 0)
							legacyV1Firmware  = true;
						else if (version.compareTo(LEGACY_FIRMWARE_ID) == 0)
							legacyFirmware = true;
						else if (version.compareTo(LEGACY_FIRMWARE_ID_2) == 0)
							legacyFirmware = true;
					}					

					lockState = LockState.Normal;
				}
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			log.logException(ex);
		}
	}

	public void setListener (PacketCallback value){
		listener = value;
	}

	protected void setStatus(ErrorCode status) {
		this.status = status;
	}

	/**
	 * Channel callback: stores the data read now (null if none) and wakes any thread blocked in
	 * waitForEvent. resetLearning calls it directly to wake a waiting learn.
	 */
	@Override
	public void onData(Object event)
	{
		try{
			synchronized (dataCondition) {
				receivedData = readSerialBuffer();

				log.developer("serial port data available: "
						+ (receivedData != null ? receivedData.length : 0));
				dataCondition.notifyAll();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			log.logException(ex);
		}
		
	}

	protected void setIrActive (boolean value){
		irActive = value;
	}

	/**
	 * Fills bytes 0 to 3 of a packet buffer with the configured prefix.
	 */
	protected void copyPrefix (byte[] buffer){
		try {
			System.arraycopy(prefixBytes, 0, buffer, 0,
							prefixBytes.length);
		}
		catch (Exception ex){
			ex.printStackTrace();
			log.logException(ex);
		}
	}

	/***
	 * Check if connected to serial port
	 * 
	 * @return
	 */
	public boolean isSerialConnection() {
		return serialConnection;
	}

	/**
	 * A null payload sends the command byte alone. Returns true whenever the reply status is
	 * success; result is replaced only when the reply carries bytes after the header, otherwise it
	 * is left as passed in.
	 */
	protected boolean sendCommand (byte commandID, byte[] payload, List result){
		boolean success = false;
		List request = new ArrayList();

		if (payload != null)
			request.add(payload);

		byte[] buffer = buildPacket(commandID, request);

		ArrayList temp = new ArrayList();

		if (sendAndReceive(buffer, RESPONSE_TIMEOUT_MS, temp)){
			success = extractPayload (temp, result);
		}

		return success;
	}

	public boolean clearCodesets(ClearMode clearMode) {
		boolean result = false;
		byte[] payload = null;

		// ClearAll, ClearLearnedCodes and ClearUpgradeAndLeanredCodes send 0x01, 0x02 and 0x03;
		// any other mode sends the command with no payload.
		switch (clearMode) {
			case ClearAll:
				payload = new byte[] { 0x01 };
				break;
			case ClearLearnedCodes:
				payload = new byte[] { 0x02 };
				break;
			case ClearUpgradeAndLeanredCodes:
				payload = new byte[] { 0x03 };
				break;
			default:
				break;
		}
		List content = new ArrayList();
		if (payload != null)
			content.add(payload);

		byte[] buffer = buildPacket(CMD_CLEAR_CODES, content);

		result = sendCheckedCommand(buffer);

		return result;
	}

	/**
	 * Decoding here also stores the status and, while tracking, updates the lock state.
	 */
	protected boolean isStatusOk(List temp) {
		boolean result = false;
		if (temp != null && temp.size() >= headerLength) {
			result = (decodeStatus(((Byte) temp.get(statusIndex)).byteValue()) == ErrorCode.SUCCEEDED);
		}

		return result;
	}

	/**
	 * Valid whenever the status is success, even if no payload follows; in that case result keeps
	 * its previous contents.
	 */
	protected boolean extractPayload (List reply, List result){
		boolean validResponse = false;

		if (isStatusOk(reply)){
			validResponse = true;
			if (reply.size() > headerLength){
				result.clear();
				result.addAll(reply.subList(headerLength, reply.size()));
			}
		}

		return validResponse;
	}

	/**
	 * On an A2X4 device nothing is sent and false is returned for both settings; only a disable
	 * request logs an error. Otherwise payload 0x0a enables detection and LVD_DISABLE_VALUE
	 * disables it.
	 */
	public boolean setLowVoltageDetect(boolean settings) {
		boolean result = false;

		if (!a2x4Device){
			List content = new ArrayList();
			if (settings)
				content.add(new byte[] { 0x0a });
			else
				content.add(new byte[] { LVD_DISABLE_VALUE });
	
			byte[] buffer = buildPacket(CMD_STOP_IR, content);
	
			result = sendCheckedCommand(buffer);
		}
		else if (!settings){
			log.error ("--- Disabling LVD is not allowed on A2-X4." );
		}

		return result;
	}

	/**
	 * One unframed attempt waiting up to LONG_DELAY_MS; true means a reply arrived, whatever its
	 * status byte says.
	 */
	public boolean startSecureFlashLoad(byte[] body) {
		List content = new ArrayList();
		content.add(body);

		byte[] buffer = buildPacket(CMD_SECURE_FLASH_START, content);
		ArrayList temp = new ArrayList();
		boolean response = false;
		try {
			log.info("startSecureFlashLoad...");
			response = sendWithRetry(buffer, (byte) 0x10, 1, false, LONG_DELAY_MS, temp);
		} catch (Exception e) {
			log.error("Blaster.startSecureFlashLoad: " + e.toString());
		}

		return response;
	}

	/**
	 * The offset goes first as two big-endian bytes, keeping only its low 16 bits: offset 300
	 * gives 0x01 0x2C. The reply is accepted the same way as in startSecureFlashLoad.
	 */
	public boolean continueSecureFlashLoad(byte[] data, int offset){
		byte[] buffer = new byte [2];
		List content = new ArrayList();

		buffer [0] = (byte)((offset / 0x100) & 0xFF);
		buffer [1] = (byte)(offset & 0xFF);

		content.add(buffer);
		content.add(data);

		buffer = buildPacket(CMD_CONTINUE_SECURE_FLASH, content);

		ArrayList temp = new ArrayList();
		boolean response = false;
		try {
			log.info("continueSecureFlashLoad: " + offset);
			response = sendWithRetry(buffer, (byte) 0x10, 1, false, LONG_DELAY_MS, temp);
		} catch (Exception e) {
			log.error("Blaster.continueSecureFlashLoad: " + e.toString());
		}

		return response;
	}

	/**
	 * Returns false for a missing device or an empty buffer. A failed or throwing write
	 * disconnects the device, so the next attempt in sendWithRetry writes to a disconnected
	 * channel.
	 */
	protected boolean writeToDevice(byte[] buffer, byte protocol){
		boolean success = false;

		try {
			if (device != null && buffer != null && buffer.length > 0) {
				// flush pending input unless bit 2 of the protocol byte is set
				if ((protocol & 4) == 0)
					flushBuffer();

				success = device.write(buffer);
			}

			if (!success){
				log.info ("failed to write data to blaster...");
				if (device != null)
					device.disconnect();
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			log.logException(ex);
			log.info ("failed to write data to blaster...");
			if (device != null)
				device.disconnect();
		}

		return success;
	}

	/**
	 * When IR is still active this only stops it and returns true without sending the key, so the
	 * caller must send again. Payload order is keyCode, address, channel, remainingBytes; a null
	 * array makes buildPacket return null, so nothing is sent and false results.
	 */
	public boolean sendKey(byte[] keyCode, byte address, byte channel,
					byte[] remainingBytes) {
		boolean success = true;

		List content = new ArrayList();

		byte[] addressAndChannel = new byte[] { address, channel };

		log.info("Blaster SendKey...");

		if (isIrActive()){
			log.info("Blaster SendKey needs stop IR...!");
			stopIr();
			pause();
		}
		else{
			content.add(keyCode);
			content.add(addressAndChannel);
			content.add(remainingBytes);

			byte[] buffer = buildPacket(CMD_SEND_KEY, content);
			// Bit 7 of channel selects framed mode: send with protocol 0x0B and wait for a reply
			// whose status is checked. Otherwise send with protocol 0x09, no wait, and leave the
			// device paused with IR marked active.
			boolean framed = (channel & LOCK_MASK) == LOCK_FLAG_BIT;

			List temp = new ArrayList();
			if (framed){			
				success = sendWithRetry(buffer, (byte) 0x0B, 1, true, RESPONSE_TIMEOUT_MS, temp);

				if (success){
					ErrorCode status = decodeStatusFromList(temp);
					success = (status == ErrorCode.SUCCEEDED);
				}
			}
			else{
				success = sendWithRetry(buffer, (byte) 0x09, 1, false, 0, temp);				
				if(success)
				{	
					device.pause();					
				}
			}

			// Only a successful unframed send leaves IR active, waiting for the completion status.
			setIrActive(success && !framed);

			if (!framed){
				// If the blaster already answered during the send, its status is used at once and
				// the IR state and device stream are restored, so no stopIr is needed.
				if (receivedData != null){
					temp.addAll(Arrays.asList(receivedData));
					ErrorCode status = decodeStatusFromList(temp);
					success = (status == ErrorCode.SUCCEEDED);
					setIrActive(false);
					device.resume();
					log.info("SendKey, no Stop required!");
				}
			}

			log.info("Blaster SendKey done");
		}

		return success;
	}

	/**
	 * Sends buffer up to retries times, serialized on this. A timeout of 0 counts a successful
	 * write as success; a positive timeout also requires a reply within that time, which is
	 * appended to temp. asFrame controls whether the device's auto close is set after a success;
	 * any failure sets it.
	 */
	protected boolean sendWithRetry(byte[] buffer, byte protocol, int retries, boolean asFrame,  int timeout, List temp) {		
		boolean result = false;

		synchronized (this)
		{
			status = ErrorCode.UNKOWN_ERROR;
			if (buffer == null || buffer.length == 0 || executing) 
			{
				log.error("--- Blaster is in execution...");
				return result;
			}
			else
				executing = true;

			boolean success = false;

			try {
				boolean irActive = isIrActive();
				// The reply slot is cleared and the stream paused before the write, so a stale
				// reply is not mistaken for this command's answer.
				receivedData = null;
				device.pause();
				int i;
				// A reply already stored while IR is active is taken as the completion of the
				// earlier transmission, and the loop below is skipped by starting i at retries.
				if (irActive && receivedData != null){
					log.debug ("Blaster completed IR and return status...");
					temp.addAll(Arrays.asList(receivedData));
					setStatus (decodeStatusFromList(temp));

					receivedData = null;
					i = retries;
					success = true;
				}
				else{
					// Otherwise any pending input is read and discarded before writing.
					readSerialBuffer();
					i = 0;
				}

				for (; i < retries; i++)  {
					try {
						// If another thread holds lock, the write is skipped and this attempt
						// counts as failed, followed by a SEND_DELAY_MS sleep.
						if (lock.tryLock()) {
							success = writeToDevice(buffer, protocol);
						
							lock.unlock();
						}
						if (!success) {
							Thread.sleep(SEND_DELAY_MS); // allow connection to settle down
						}
						else if (timeout > 0){
							// In learning mode the wait starts only after learnDuration, and
							// status reads IRLEARNINGREADY until a reply overwrites it.
							if (learningActive) {
								log.debug("Learning IR: " + learnDuration);
								try {
									Thread.sleep(learnDuration);
								} catch (Exception ex) {
									log.error(ex.toString());
								}
								status = ErrorCode.IRLEARNINGREADY;
								log.debug("Is Learning IR mode now...");
							}

							Byte[] reply = awaitReply(timeout);
							if (reply != null){
								temp.addAll(Arrays.asList(reply));
								setStatus(decodeStatusFromList(temp));
							}

							receivedData = null;
							success = (reply != null);
						}

						if (success){
							pause();
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						log.logException(ex);
					}

					if (i < retries - 1)
						log.error("Blaster Send retry...");
				}

				device.resume(); // resume stream listening
				// After a failure result becomes true, so auto close is switched on; after a
				// framed success it is switched off. An unframed success leaves it unchanged.
				if (asFrame || !success){
					if (!success)
						result = true;
					setAutoClose(result);
				}

				// retryOnFail starts true: the second failure in a row resets the blaster, and
				// softReset sets failCount back to 0.
				if (!success && retryOnFail)
				{
					failCount++;
					if (failCount >= 2){
						softReset();
					}
				}
				else if (success)
				{
					failCount = 0;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				log.logException(ex);
			}

			// Reached also after a caught exception, so executing is always released here.
			result = success;
			executing = false;
			
			return result;
		}
	}
	
	/***
	 * Method for sending IR pattern
	 * 
	 * @param index
	 * @param address
	 * @param buffer
	 * @return
	 */
	public boolean sendIrPattern(byte[] index, byte address, byte[] buffer) {
		// As in sendKey, an active IR transmission is only stopped and true returned without
		// sending.
		boolean result = true;
		
		log.debug ("sendIrPattern...");
		
		if (isIrActive()){
			log.info("Blaster sendIrPattern needs stop IR...!");
			stopIr();
			pause();
		}
		else{
			if (index != null && index.length == 2) {
				byte[] buff = new byte[] { address };

				List content = new ArrayList();

				content.add(index);
				content.add(buff);

				if (buffer != null && buffer.length > 0)
					content.add(buffer);

				buff = buildPacket(CMD_SEND_PATTERN, content);

				result = false;
				try {
					// Same scheme as sendKey, with bit 7 of the address selecting the framed mode.
					// index must be exactly two bytes, or nothing is sent and false is returned.
					boolean framed = (address & LOCK_MASK) == LOCK_FLAG_BIT;

					ArrayList temp = new ArrayList();
					if (framed){			
						result = sendWithRetry(buff, (byte) 0x0B, 2, true, RESPONSE_TIMEOUT_MS, temp);

						if (result){
							ErrorCode status = decodeStatusFromList(temp);
							result = (status == ErrorCode.SUCCEEDED);
						}
					}
					else{
						// Unframed mode gives the pattern two write attempts and always pauses
						// afterwards, whether or not the write succeeded.
						result = sendWithRetry(buff, (byte) 0x09, 2, false, 0, temp);
						if (result){
							device.pause();
						}
						pause();
					}

					setIrActive(result && !framed);

					if (!framed){
						if (receivedData != null){
							temp.addAll(Arrays.asList(receivedData));
							ErrorCode status = decodeStatusFromList(temp);
							result = (status == ErrorCode.SUCCEEDED);
							setIrActive(false);
							device.resume();
							log.info("SendKey, no Stop required!");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					log.logException(e);
				}
			}
			else
				result = false;

			log.debug("sendIrPattern done");
		}

		return result;
	}         

	/**
	 * Framed send with protocol 0x10 and two attempts; true means a reply arrived, not that its
	 * status was success.
	 */
	public boolean sendAndReceive (byte[] packet, int timeout, List result){
		return sendWithRetry(packet, (byte) 0x10, 2, true,  timeout, result);		
	}

	/**
	 * Decodes the reply status a second time, so the status field reflects this check.
	 */
	protected boolean sendAndCheck (byte[] packet, List result){
		return sendAndReceive (packet, RESPONSE_TIMEOUT_MS, result) && decodeStatusFromList(result) == ErrorCode.SUCCEEDED;
	}

	/**
	 * Both parts go into one packet, buffer1 then buffer2. Lock tracking is on only while this
	 * command runs, so its status byte updates lockState; a null part sends nothing and returns
	 * false.
	 */
	public boolean sendTwoPartCommand(byte[] buffer1, byte[] buffer2) {
		boolean result = false;

		if (buffer1 != null && buffer2 != null) {
			List content = new ArrayList();
			content.add(buffer1);
			content.add(buffer2);

			buffer1 = buildPacket(CMD_TWO_PART, content);
			trackLockState = true;
			try {
				result = sendCheckedCommand(buffer1);
			} catch (Exception e) {
				e.printStackTrace();
				log.logException(e);
				result = false;
			}

			trackLockState = false;
		}

		return result;
	}

	protected byte[] getEmptyBuffer (){
		return EMPTY_BUFFER;
	}
	
	/**
	 * Packet layout: four prefix bytes, a two-byte big-endian length counting the command byte
	 * plus payload, the command byte, then each payload array in order. Command 0x09 with a
	 * one-byte payload gives length 2 and an 8-byte packet.
	 */
	protected byte[] buildPacket(byte cmd,
					List payload) {
		byte[] result = null;

		short dataLength = 0;

		for (int i = 0; i < payload.size(); i++) {
			byte[] buff = (byte[]) payload.get(i);
			if (buff != null)
				dataLength += buff.length;
		}

		try {
			dataLength++; // add 1 for cmd byte

			// 4 prefix bytes and 2 length bytes
			result = new byte[dataLength + 6];

			copyPrefix (result);

			result[4] = (byte) ((dataLength >> 8) & 0xFF);
			result[5] = (byte) (dataLength & 0xFF);
			result[6] = cmd;

			int index = 7;		
		
			for (int i = 0; i < payload.size(); i++) {
				byte[] buff = (byte[]) payload.get(i);

				// A null payload entry is skipped when sizing but throws here, so the whole packet
				// becomes null and sendWithRetry refuses it.
				System.arraycopy(buff, 0, result, index,
								buff.length);
				index += buff.length;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			log.logException(ex);
			result = null;
		}

		return result;
	}

	protected boolean sendCheckedCommand(byte[] buffer) {
		return sendAndCheck(buffer, new ArrayList());
	}

	/**
	 * collectionID must be two bytes. The version read first both checks the link and measures a
	 * round trip, stored in learnDuration, which sendWithRetry sleeps before waiting up to
	 * LEARN_TIMEOUT_MS for the learned code.
	 */
	public byte[] learnAndUpload(byte[] collectionID) {
		byte[] result = null;

		status = ErrorCode.UNDEFINEDERROR;

		log.debug("LearnAndUpload...");

		boolean success = false;

		if (collectionID != null && collectionID.length == 2)
		{
			long versionReadStart = System.currentTimeMillis();
			String version = readVersion(false);
			if (version != null && version.length() > 0){
				learnDuration = System.currentTimeMillis() - versionReadStart;
				log.debug("LearnAndUpload: testing connection = " + learnDuration + "ms");

				List content = new ArrayList();

				// this is a 2 byte collection id
				content.add(collectionID);

				byte[] buffer = buildPacket(CMD_LEARN_AND_UPLOAD,content);

				List temp = new ArrayList();
				learningActive = true;

				try {
					log.info("learn and upload: ");

					success = sendWithRetry(buffer, (byte) 0x10, 1, false, LEARN_TIMEOUT_MS, temp);
					if (success) {
						List response = new ArrayList();

						log.developer ("LearnAndUpload: " + (temp != null ? temp.size() : 0));
						if (extractPayload (temp, response))
							result = toByteArray(response);
					}
					else
					{
						status = ErrorCode.LEARNING_ERROR_TIMEOUT;
					}
				} catch (Exception e) {		
					log.error("Blaster.learnAndUpload: " + e.toString());
				}

				device.resume();

				learningActive = false;
			}
		}

		// The listener is notified on every call, including invalid input, with the current status
		// and the learned bytes or null.
		try {
			log.developer ("LearnAndUpload: firing event");
			if (listener != null)
				listener.onPacket(status, result);
		} catch (Exception e) {	
			log.error("Blaster.learnAndUpload: " + e.toString());
		}

		// After a failure on a closed device, a version read is used to bring the link back.
		if (!success && !device.isOpen()){
			log.info ("Checking blaster...");
			readVersion(false);
		}
		return result;
	}

	/**
	 * Return the received data, waiting for it if none is buffered
	 * @return
	 */
	public Byte[] awaitReply (int timeout){		
		// On a serial link an already stored reply is returned without waiting; otherwise this
		// blocks up to timeout and returns whatever is stored then, possibly null.
		Byte[] temp = null;

		if (serialConnection && receivedData != null && receivedData.length > 0){
			temp = receivedData;
		}
		else{
			waitForEvent(timeout);						
			temp = receivedData;
		}

		return temp;
	}

	/***
	 * Number of milliseconds required for the blaster to prepare
	 * 
	 * @return
	 */
	protected int getSettleDelay() {
		// Sleep after the flush write in flushBuffer.
		return 10;
	}

	/***
	 * The time in milliseconds to learn a single code
	 * 
	 * @return
	 */
	public long getLearnTimeout() {
		return learnTimeout;
	}

	/***
	 * Read the status word of the channels
	 * @param channels
	 * @return
	 */
	public short readStatusWord(byte[] channels) {
		// Sends the channel bytes with CMD_READ_STATUS and decodes a two-byte big-endian reply,
		// returning 0 on failure or any other length.
		short temp = 0;
		List result = new ArrayList();
		
		if (sendCommand (CMD_READ_STATUS, channels, result)){
			if (result.size() > 0 && result.size() == 2){
				temp = (short)(((((Byte)result.get(0)) & 0xFF) << 8) | 
								(((Byte)result.get(1)) & 0xFF));
			}
		}
		return temp;
	}

	/***
	 * Reset the blaster device only
	 */
	public void softReset() {

		// Clears the IR and failure state, waits LONG_DELAY_MS, then reopens the channel; errors
		// are logged and not passed on.
		log.error("SDK softreset Blaster...");	
		setIrActive(false);
		failCount = 0;
		
		try {
			Thread.sleep(LONG_DELAY_MS);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}		
										
		try{
			device.reopen();
		} catch (SecurityException ex) {
			ex.printStackTrace();
			log.error("Resetting Blaster : " + ex.toString());

		} catch (IOException ex) {
			ex.printStackTrace();
			log.error("Resetting Blaster : " + ex.toString());

		} 
	}

	/***
	 * Set the amount of time to listen for learning a single code
	 * 
	 * @param value : timeout in milliseconds
	 */
	protected void setLearnTimeout(long value) {
		learnTimeout = value;
	}

	/***
	 * Set the auto close state of the device
	 */
	public void setAutoClose(boolean value){
		// Switching auto close on also ends the IR-active state; no device means no change at all.
		if (device != null) {
			device.setAutoClose(value);
			if (value) {
				setIrActive(false);
			}
		}
	}

	// check whether the accessed blaster is 616
	public boolean is616Mode() {
		return maxq616;
	}

	/**
	 * Attempt to stop current IR
	 * @return
	 */
	public byte[] stopIr() {
		// Returns the raw stop reply, or, when no IR is active, a synthetic 3-byte array with byte
		// 1 set to 1 after resuming the stream. irActive is always cleared afterwards, even if the
		// stop fails.
		byte[] result = null;

		log.info("Blaster.stopIR...");
		try {	
			if (isIrActive()) {
				boolean success  = false;
				// Serial links get 2 attempts, others stopRetries (5), each waiting
				// ACK_TIMEOUT_MS. CMD_STOP_IR as the protocol byte has bit 2 set, so writeToDevice
				// skips its flush.
				int retries = serialConnection ? 2 : stopRetries;
				ArrayList temp = new ArrayList();
				success =  sendWithRetry (EMPTY_BUFFER, CMD_STOP_IR, retries, true, getWaitTimeout(), temp);
				if (success){
					result = toByteArray(temp);
					if (result != null && result.length >= 3){
						log.developer("Stop IR result = " + result[2]);
						Thread.sleep(SHORT_DELAY_MS);
					}
				}
				else{
					log.info ("Stop IR faied...");
					if (!device.isOpen()){
						log.info("Recovering blaster...");
						readVersion(false);
					}
				}
				setIrActive(false);
			} else {
				log.info("No need Stop IR");
				
				result = new byte[3];
				result [1] = 1;

				device.resume(); 	
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	
		log.developer("Blaster.stopIR done");

		return result;
	}

	/**
	 * Cancel learning mode
	 */
	public void resetLearning(){
		// Wakes a thread blocked in the learning wait by calling onData, which stores whatever the
		// channel has at that moment.
		if (learningActive){
			
			log.error ("Resetting IR Learning process...");
			onData (this);
			learningActive = false;
		}
	}
	
	/**
	 * Check if IR is active
	 * @return
	 */
	public boolean isIrActive (){
		return irActive;
	}

	/**
	 * Learn a code
	 * @param collectionID
	 * @return
	 */
	public boolean learnCode(byte[] collectionID) {
		// Same exchange as learnAndUpload but without the timing measurement or listener event;
		// true only when the learned reply reports success.
		boolean success = false;

		if (collectionID == null || collectionID.length != 2) {
			return success;
		}

		List content = new ArrayList();

		// this is a 2 byte collection id
		content.add(collectionID);

		byte[] buffer = buildPacket(CMD_LEARN_CODE, content);

		List temp = new ArrayList();
		learningActive = true;
		try {
			success = sendWithRetry(buffer, (byte) 0x10, 1, false, LEARN_TIMEOUT_MS, temp);
			if (success) {
				List response = new ArrayList();

				log.developer ("LearnAndUpload: " + (temp != null ? temp.size() : 0));
				success = extractPayload (temp, response);				
			}
		} catch (Exception e) {		
			log.error("Blaster.learnAndUpload: " + e.toString());
		}

		// Resumes the stream that sendWithRetry paused, even after a failure.
		device.resume();

		learningActive = false;
	
		return success;
	}

	/**
	 * Small delay for allowing the serial connector to settle
	 */
	protected void pause() {
		// Sleeps SEND_DELAY_MS (25 ms) between commands.
		try { 
			Thread.sleep(SEND_DELAY_MS);
		} catch (Exception ex) {
			log.error(ex.toString());
		}
	}

	public boolean isLegacyFirmware()
	{
		return legacyFirmware;
	}

	/**
	 * Download the learned code onto the blaster
	 * @param payload
	 * @return
	 */
	public boolean downloadCode (byte[] payload){
		// Only a two-byte payload is sent; anything else returns false.
		boolean result = false;

		if (payload != null && payload.length == 2){
			List content = new ArrayList();
			content.add(payload);
			byte[] buffer = buildPacket(CMD_DOWNLOAD_CODE, content);

			result = sendCheckedCommand(buffer);
		}

		return result;
	}

	/**
	 * Write an empty buffer to the blaster and wait for it to settle
	 * @return
	 */
	public boolean flushBuffer (){
		boolean result = false;

		// Writes the one-byte EMPTY_BUFFER, clears the IR state and waits getSettleDelay; called
		// before most writes by writeToDevice.
		result = device.write(EMPTY_BUFFER);

		setIrActive(false);

		try {
			Thread.sleep(getSettleDelay());
		} catch (InterruptedException e) {
			e.printStackTrace();
			log.logException(e);
		}

		return result;
	}

	/***
	 * Upload the learned code onto the blaster
	 * @param payload
	 * @return
	 */
	public boolean sendUpload(byte[] payload){
		// True when the reply status is success; the returned payload is discarded.
		return sendCommand (CMD_UPLOAD_CODE, payload, new ArrayList());
	}

	/***
	 * Abort the running learning process
	 * @return
	 */
	public boolean abortLearning (){
		boolean result = false;
		
		// Only flushes while learning; learningActive stays set until the learning call itself
		// returns.
		if (learningActive){
			log.error ("Aborting IR Learning...");
			result = flushBuffer();
		}
		
		return result;
	}
}
