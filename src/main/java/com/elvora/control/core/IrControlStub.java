/*
 * Exposes an infrared blaster to other processes through a Binder, turning each numbered
 * transaction into a command on a serial-connected UeiBlaster. The constructor opens the serial
 * port, checks that the device reports a firmware version and reads the list of codesets it
 * already holds. Sending a key first makes sure its codeset is on the device, downloading it from
 * the local cache if needed. When the device runs out of memory, the least-used codesets are
 * removed and the download is tried again. Every device command runs under one shared lock with a
 * timeout, so a busy device makes a call fail rather than wait.
 */
package com.elvora.control.core;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.elvora.control.ErrorCodes;
import com.elvora.driver.ClearMode;
import com.elvora.driver.ErrorCode;
import com.elvora.driver.LockState;
import com.elvora.driver.PacketCallback;
import com.elvora.driver.SerialDataComm;
import com.elvora.driver.UeiBlaster;
import com.elvora.quicksetsdk.zte.R;
import com.elvora.util.AppLogger;
import com.elvora.util.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Binder stub of the Blaster service interface - drives the IR blaster
 */
public class IrControlStub extends Binder {
	
	/**
	 * Transaction codes that onTransact dispatches on, numbered in sequence from
	 * FIRST_CALL_TRANSACTION; clients must use the same numbering, so reordering or inserting a
	 * code changes what existing callers invoke.
	 */
	static final int TXN_SEND_IR = IBinder.FIRST_CALL_TRANSACTION;
	static final int TXN_SEND_IR_MACRO = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TXN_STOP_IR = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TXN_GET_KEY_CODES = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TXN_DOWNLOAD_CODESET = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TXN_DOWNLOAD_BY_NAME = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TXN_REMOVE_CODE = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TXN_CHECK_CODE = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TXN_IS_LOCKED = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TXN_ERROR_TEXT = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TXN_REMOVE_UNUSED = IBinder.FIRST_CALL_TRANSACTION + 10;
	
	/**
	 * removeLowUseCodesets acts only when more than KEEP_CODESET_COUNT entries are tracked, which
	 * means at least 6, so removing LOW_USE_REMOVE_COUNT entries by index 0..2 stays in range;
	 * keep LOW_USE_REMOVE_COUNT no larger than KEEP_CODESET_COUNT + 1.
	 */
	private static final int KEEP_CODESET_COUNT = 5;
	private static final int LOW_USE_REMOVE_COUNT = 3;
	
	/**
	 * removeCode waits the short timeout and every other device call waits the long one; when the
	 * wait runs out the call fails rather than blocking the Binder thread.
	 */
	private static final long SHORT_LOCK_TIMEOUT_MS = 500L;
	private static final long LOCK_TIMEOUT_MS = 1000L;
	
	/**
	 * getInterfaceDescriptor returns this token and every transaction enforces it, so the client
	 * must write the same token into each request.
	 */
	public static String INTERFACE_DESCRIPTOR = "";
	/**
	 * initBlaster replaces this with QSApp.isMaxq616() and logs it; the initial value holds only
	 * until the first init.
	 */
	public static boolean IS_MAXQ616 = true;
	
	/**
	 * Shared comparator used only to sort a copy of codeUsages when choosing which codesets to
	 * remove.
	 */
	private static final Comparator USAGE_COMPARATOR = new EntryComparator();
	
	/**
	 * installedCodeIds holds the Integer ids the device last reported, and codeUsages holds one
	 * SortEntry per id with its use count; refreshUpgradeCodes replaces both lists rather than
	 * editing them.
	 */
	private List installedCodeIds = new ArrayList();
	private List codeUsages = new ArrayList();
	/**
	 * ensureCodeset, updateCodeset and checkBlasterLocked dereference codesetSource, so
	 * setCodesetSource must run before those paths are used.
	 */
	DeviceManager codesetSource = null;
	UeiBlaster blaster = null;
	private QuicksetService codesetCodec = null;
	/**
	 * Serialises device commands; because it is reentrant, downloadCodesetData can call
	 * removeLowUseCodesets and refreshUpgradeCodes, which lock it again on the same thread,
	 * without deadlocking.
	 */
	final Lock blasterLock = new ReentrantLock();
	/**
	 * scheduleRefresh sets this before starting a RetryThread, so repeated lock checks do not
	 * start another thread while it stays true.
	 */
	boolean refreshScheduled = false;
	private AppLogger log = null;
	private Service service = null;
	
	/**
	 * Makes at most two attempts, each opening the port stored in QSApp; a non-empty version ends
	 * the loop and refreshes the installed code list. Exceptions are logged and not thrown, so the
	 * service can still get a stub whose blaster is null; every method then takes its no-device
	 * path, which succeeds only in emulation.
	 */
	public IrControlStub(Service svc) {
		codesetCodec = QuicksetService.getInstance();
		log = AppLogger.getInstance();
		service = svc;
		try {
			int tries = 0;
			while (tries < 2) {
				if (initBlaster(QSApp.getSerialPort())) {   
					if (blaster != null) {
						String version = blaster.getVersion();
						log.developer("IR Blaster version: " + version);
						if (version == null || version.length() == 0) {
							log.error("Failed to IR Blaster version: last status = " + blaster.getStatus().toString());
							blaster.closeBlaster();
						}
						if (version != null && version.length() > 0) {
							refreshUpgradeCodes();
							return;
						}
					}
				}
				tries++;
			}
		}
		catch (SecurityException e) {
			e.printStackTrace();
			log.logException(e);
		}
		catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}		
	}
	
	public int getApiVersion(boolean extended) {
		// The value is fixed at 3 whatever the flag.
		return 3;
	}
	
	public IBinder asBinder() {
		return this;
	}
	public LockState getBlasterMode() {
		// Without a device, emulated builds report Normal so clients can continue; real builds
		// report Invalid.
		return blaster != null ? blaster.getLockState() : QSApp.isEmulated() ? LockState.Normal : LockState.Invalid;
	}
	public ErrorCode getBlasterStatus() {
		return blaster != null ? blaster.getStatus() : ErrorCode.UNKOWN_ERROR;
	}
	public String getBlasterVersion() {
		return blaster != null ? blaster.getVersion() : "UNKNOWN";
	}
	public String getErrorText(int errorCode) {
		return ErrorCodes.describeCode(errorCode);
	}
	
	/**
	 * return the keycodes that are part of the codeName's codeset
	 */
	public List getKeyMap(String codeName) {
		// Passing false lets fetchKeyMap make one retry if the first read fails.
		return fetchKeyMap(codeName, false);
	}


	/**
	 * After this, methods take the no-device path until initBlaster opens the device again.
	 */
	public void release() {
		try {
			if (blaster != null) {
				blaster.closeBlaster();
				blaster = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	}
	
	/**
	 * set the source of Quickset codes - for accessing locally stored codesets 
	 * @param src DeviceManager
	 */
	public void setCodesetSource(DeviceManager src) {
		this.codesetSource  = src;
	}

	/**
	 * With no device the listener is dropped, so it must be set again after a later initBlaster.
	 */
	public void setListener(PacketCallback listener) {
		if (blaster != null) {
			blaster.setListener(listener);
		}
	}
	
	/**
	 * Determines if blaster is connected
	 */
	public boolean isConnected() {
		// A device that is open but not in 616 mode counts as not connected.
		return blaster != null && blaster.is616Mode();
	}


	/**
	 * Closes any open device, then opens the serial port at QSApp's baud rate and probes it by
	 * reading the version. A non-empty version means success and the port is stored for later
	 * opens; otherwise the device is closed and blaster is set back to null. With no service
	 * nothing is opened and the result is false.
	 */
	public boolean initBlaster(String portName) {

		boolean result = false;
		log.info("### init IR Blaster...");
		if (blaster != null) {
			try {
				blaster.closeBlaster();
			} catch (Exception e) {
				e.printStackTrace();
				log.logException(e);
			}
			blaster = null;
		}
		IS_MAXQ616 = QSApp.isMaxq616();
		log.developer(" ---- Is MAXQ616: " + IS_MAXQ616);
		try {
			if (service != null) {
				int rate = QSApp.getBaudRate();
				String port = service.getResources().getString(R.string.SerialPort_ZTE);
				// A null or empty port name falls back to the port named in the app resources.
				if (portName == null || portName.length() <= 0) {
					portName = port;
				}
				SerialDataComm comm = new SerialDataComm(portName, rate);
				blaster = new UeiBlaster(comm, "");
			
				if (blaster.getVersion() != null && blaster.getVersion().length() > 0) {
					result = true;
				} else {
					if (blaster != null) {
						blaster.closeBlaster();
						blaster = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}

		// The port is saved only once a device has answered with a version, so a port that fails
		// is never remembered.
		if (blaster != null && blaster.getVersion() != null && blaster.getVersion().length() > 0) {
			QSApp.setSerialPort(portName);
		}

		return result;

	}

	/**
	 * Acts only when the device reports itself locked or force is set; note that the lock check
	 * can schedule a refresh thread as a side effect. It sends the codec's reset image under code
	 * id "R0000" as a two-part command. It returns false when there is no device, nothing is
	 * locked, the lock times out, the image is empty or the send fails.
	 */
	public boolean unlockBlaster(boolean force) {
		boolean isOk = false;
		if (blaster != null && (checkBlasterLocked() || force)) {
			try {
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						log.info("trying to unlock blaster...");
						byte[] image = codesetCodec.getResetCodeset();
						if (image  != null && image.length > 0) {
							log.info("resetting IR blaster...");
							byte[] codeId = CodeIds.getCodesetBytes("R0000");
							isOk = blaster.sendTwoPartCommand(codeId, image);
						}
					} catch (Exception e) {
						e.printStackTrace();
						log.logException(e);
						log.debug("unlock blaster" + e.toString());
					} finally {
						blasterLock.unlock();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.logException(e);
			}
		}
		return isOk;
	}
	
	public boolean startSecureFlashLoad(byte[] message) {
		boolean ok = false;
		// Messages shorter than two bytes are rejected. The call does not take blasterLock, and
		// any exception, a missing device included, is logged and turned into false.
		if (message != null && message.length >= 2)
		try {
			ok = blaster.startSecureFlashLoad(message);
		} catch (Exception e) {
			log.error("Blaster.startSecureFlashLoad: " +e.toString());
		}
		return ok;
	}
	
	public boolean continueSecureFlashLoad(byte[] message, int length) {
		boolean ok = false;
		// Only null is rejected here; length is passed to the device unchanged.
		if (message != null)
		try {
			ok = blaster.continueSecureFlashLoad(message, length);
		} catch (Exception e) {
			log.error("Blaster.continueSecureFlashLoad: " +e.toString());
		}
		return ok;
	}
	
	/**
	 * Bump the usage statistics for the codeset
	 * @param codeset
	 */
	private void bumpUsage(final String codeset) {
		for (Iterator it=codeUsages.iterator(); it.hasNext(); ) {
			SortEntry entry = (SortEntry) it.next();
			if (entry.codeset.compareTo(codeset) == 0) {
				if (entry.useCount < Integer.MAX_VALUE) {
					entry.useCount++;
				}
				break;
			}
		}
	}
	
	/**
	 * enumrate all upgrade code (loaded codesets) from blaster
	 */
	private int refreshUpgradeCodes() {
		int result = 0;
		if (blaster != null) {
			try {
				List list;
				List oldUsages = codeUsages;
				installedCodeIds = new ArrayList();
				codeUsages = new ArrayList();
				log.developer("listAllUpgradeCodes start ");
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						list = blaster.listUpgradeCodes();
						if (list != null) {
							log.developer("listAllUpgradeCodes received: " + list.size());
							installedCodeIds = list;
							for (Iterator it = installedCodeIds.iterator(); it.hasNext(); ) {
								// Ids are matched with equals: if id 12 had count 7 before and the
								// device still lists 12, the new entry gets 7. Ids the device no
								// longer lists lose their counts.
								SortEntry entry = new SortEntry(this, (Integer)it.next());
								// a codeset still installed keeps its usage count
								for (Iterator old = oldUsages.iterator(); old.hasNext(); ) {
									SortEntry used = (SortEntry) old.next();
									if (used.codesetId.equals(entry.codesetId)) {
										entry.useCount = used.useCount;
									}
								}
								codeUsages.add(entry);
							}
						}
					} catch (Exception e) {
						log.error("getKeyMap: " + e.toString());
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				}
				log.developer("listAllUpgradeCodes done... ");
			} catch (Exception e) {
				log.logException(e);
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 2;
		}
		return result;
	}
	
	/**
	 * download a (new) codeset - requires blaster lock to be aquired
	 */
	private void updateCodeset(final String codeset) {
		// get status
		ErrorCode status  = blaster.getStatus();
		if (status == ErrorCode.INVALID_DEVICE_CODE) {
			// use cached codesets
			byte[] binary = codesetSource.getDeviceDataByName(codeset);
			if (binary != null) {
				downloadCodesetData(codeset, binary);
				log.error("Updating codeset data...");
			}
		}
	}
	
	/**
	 * ensure codeset is downloaded to the blaster
	 */
	 private int ensureCodeset(String codeset) {
		 int result = 0;
		 if (codeset == null || "O0000".compareTo(codeset) != 0) {	// codeset O0000 is never downloaded
			 int id = CodeIds.codesetToInt(codeset);
			 // The int is autoboxed, so contains compares it to the stored Integer ids by value.
			 if (!installedCodeIds.contains(id)) {
				 byte[] binary = codesetSource.getDeviceDataByName(codeset);
				 if (binary != null) {
					 result = downloadCodesetData(codeset, binary);
				 } else {
					 Log.d("UEI.SmartControl.ZTE", "checkCodeset: Not found");
					 result = ErrorCodes.notFound;
				 }
			 }
		 }
		 return result;
	 }
	 
	 /**
		 * remove (some) seldom used codesets 
		 */
		private boolean removeLowUseCodesets() {
			boolean result = false;
			try {
				log.debug("removeLowUseCodesets...");
				// only when more than 5 codesets are in use
				if (blaster != null && codeUsages.size() > KEEP_CODESET_COUNT) {
					List removeList = new ArrayList();
					removeList.addAll(codeUsages);
					Collections.sort(removeList, USAGE_COMPARATOR);
					// remove the 3 least used
					for (int i=0; i<LOW_USE_REMOVE_COUNT; i++) {
						SortEntry entry = (SortEntry) removeList.get(i);
						try {
							if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
								try {
									// Removal is addressed by numeric id through CodeIds.toBytes,
									// not by codeset name.
									byte[] codesetBytes = CodeIds.toBytes(entry.codesetId.intValue());
									if (blaster.sendUpload(codesetBytes)) {
										result = true;
									} else {
										log.error("DeleteDownloadCode failed: " + entry.codeset);
									}
								} catch (Exception e) {
									log.logException(e);
								} finally {
									blasterLock.unlock();
								}
							}
						} catch (Exception e) { 
							log.logException(e);
						}

					}
				}
				// re-aquire all used codeset ids
				refreshUpgradeCodes();
			} catch (Exception e) {
				log.logException(e);
			}
			return result;
		}

		private void scheduleRefresh() {
			// Starts at most one RetryThread while the flag stays set, and only when a device is
			// open.
			if (blaster != null && !refreshScheduled) {
				refreshScheduled  = true;
				new RetryThread(this).start();
			}
		}
		
	
	/**
	 * stop IR from blaster
	 * @return 0 if successful - nonzero otherwise
	 */
	public int stopIR() {
		int result = 1;
		log.info("stopIR...");
		if (blaster != null ) {
			try {
				// lock mutex
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						// send stopIR
						byte[] response = blaster.stopIr();
						ErrorCode status = blaster.decodeStatusFromResponse(response);
						result =  status == ErrorCode.SUCCEEDED ? 0 : 1;
					} catch (Exception e) {
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					log.error("stopIR failed on lock...");
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		log.info("stopIR done");
		
		return result;
	}
	
	/**
	 * Remove a codeset
	 * @param codeset
	 * @return 0 on success otherwise failed
	 */
	public int removeCode(String codeset) {
		// 1 lock mutex - time out for simulator
		// 2 send deletecode
		// 3 reacquire all unused codeset ids 
		int result = 1;
		if (blaster != null) {
			try {
				// lock mutex
				if (blasterLock.tryLock(SHORT_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						byte[] codesetBytes = CodeIds.getCodesetBytes(codeset);
						if (blaster.sendUpload(codesetBytes)) {
							log.debug("Removed: " + codeset);
							result = 0;
						} else {
							log.info("Removing failed: " + codeset);
						}
					} catch (Exception e) {
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					log.info("--Failed to get lock for remove code");
					result = 1;
				}
			} catch (Exception e) {
				log.logException(e);
			}
			if (result == 0) {
				// reacquire all unused codeset ids 
				refreshUpgradeCodes();
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		return result;
	}
	
	/**
	 * Send a macro key to blaster
	 * @param codeset
	 * @param keyCode
	 * @return 0 on success
	 */
	public int sendIRMacro(String codeset, int keyCode) {
		int result = ensureCodeset(codeset);
		if (result == 0 && blaster != null ) {
			try {
				// lock mutex
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						bumpUsage(codeset);
						byte[] codesetBytes = CodeIds.getCodesetBytes(codeset);
						byte[] response = new byte[2];
						log.info("sendIRMacro: " + keyCode);
						// keyCode is cut to its low 8 bits, so 300 (0x12C) is sent as 44 (0x2C).
						if (blaster.sendKey(codesetBytes, (byte)keyCode, (byte) -128, response)) {
							result = 0;
							// wait 250 ms
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							log.error("sendIRMacro failed: " + blaster.getStatus());
							result = 1;
							// download missing codeset
							updateCodeset(codeset);
							
						}
					} catch (Exception e) {
						result = 1;
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					log.error("sendIRMacro failed on lock...");
					result = 1;
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else if (QSApp.isEmulated()) {
			result = 0;
		}
		return result;
	}

	/**
	 * Send single key to blaster
	 * @param codeset
	 * @param keyCode
	 * @param duration
	 * @return 0 on success
	 */
	public int sendIR(String codeset, int keyCode, int duration) {
		int result = ensureCodeset(codeset);
		if (result == 0 && blaster != null ) {
			try {
				// lock mutex
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						bumpUsage(codeset);
						byte[] codesetBytes = CodeIds.getCodesetBytes(codeset);
						byte[] response = new byte[2];
						log.info("sendIR: " + keyCode + " - " + duration);
						// Sent with flag 0, where sendIRMacro uses (byte) -128.
						if (blaster.sendKey(codesetBytes, (byte)keyCode, (byte)0, response)) {
							// wait $duration - at most 30 seconds
							duration = Math.min(duration, 30000);
							if (duration > 0) {
								try {
									Thread.sleep(duration);
								} catch (InterruptedException e) {
									e.printStackTrace();
									log.logException(e);
								}
								finally  {
									// ensure that signal is stopped even on exception
									blaster.stopIr();
								}
							}
						} else {
							log.error("sendIR FAILED: " + blaster.getStatus());
							result = 1;
							// download updated/missing codeset
							updateCodeset(codeset);
						}
						log.info("sendIR done");
					} catch (Exception e) {
						result = 1;
						// If the send or the wait throws, the device is still told to stop before
						// the lock is released.
						blaster.stopIr();
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					log.error("sendIR failed on lock...");
					result = 1;
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else if (QSApp.isEmulated()) {
			result = 0;
		}
		return result;
	}

	/**
	 * Sends pattern data without calling ensureCodeset; codeset is used only for usage counting.
	 * Flag 16 is used, and the duration is capped and followed by stopIr as in sendIR. The result
	 * starts at 0 and only failures set it to 1.
	 */
	public int sendIRPattern(String codeset, Short index, int duration, byte [] patternData) {
		int result = 0;
		if (blaster != null ) {
			try {
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						bumpUsage(codeset);
						byte[] indexBytes = new byte[2];
						// The index is split big-endian: 258 (0x0102) becomes {0x01, 0x02}.
						indexBytes[0] = (byte) ((index.shortValue() & 0xff00)>>8);
						indexBytes[1] = (byte) (index.shortValue() & 0xff);
						log.developer("SendIRPattern: " + index + " - Data = " + (patternData != null ? patternData.length : "NULL)"));
						if (blaster.sendIrPattern(indexBytes, (byte) 16, patternData)) {
							// wait $duration - at most 30 seconds
							duration = Math.min(duration, 30000);
							if (duration > 0) {
								try {
									Thread.sleep(duration);
								} catch (InterruptedException e) {
									e.printStackTrace();
									log.logException(e);
								}
								finally  {
									// ensure that signal is stopped even on exception
									blaster.stopIr();
								}
							}
						} else {
							log.error("sendIRWithLearnedCode failed: " + blaster.getStatus());
							result = 1;
						}
					} catch (Exception e) {
						result = 1;
						blaster.stopIr();
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					result = 1;
					log.error("sendIRWithLearnedCode failed on lock...");
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		return result;
	}

	/**
	 * Like sendIRPattern but with flag (byte) -112. Only the exception path calls stopIr here.
	 */
	public int sendIRMacroWithLearnedCode(String codeset, Short index, byte[] patternData, int duration) {
		int result = 0;
		if (blaster != null ) {
			try {
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						bumpUsage(codeset);
						byte[] indexBytes = new byte[2];
						indexBytes[0] = (byte) ((index.shortValue() & 0xff00)>>8);
						indexBytes[1] = (byte) (index.shortValue() & 0xff);
						log.developer("SendIRPattern: " + index + " - Data = " + (patternData != null ? patternData.length : "NULL)"));
						if (blaster.sendIrPattern(indexBytes, (byte) -112, patternData)) {
							// Unlike sendIRPattern, duration is not capped and no stopIr follows
							// the wait.
							if (duration > 0) {
								try {
									Thread.sleep(duration);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} else {
							log.error("sendIRMacroWithLearnedCode failed: " + blaster.getStatus());
							result = 1;
						}
					} catch (Exception e) {
						result = 1;
						blaster.stopIr();
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					result = 1;
					log.error("sendIRWithLearnedCode failed on lock...");
				}
			} catch (Exception e) {
				log.logException(e);
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		return result;
	}	
	
	/**
	 * download codeset by name - using data from local cache of codesets
	 * @param deviceType
	 * @param codeset
	 * @return 0 on success, 6 if the device type is not licensed, otherwise failed to download codeset
	 */
	public int downloadCodesetByName(String deviceType, String codeset) {
		// use license
		int result = 1;
		if (codesetCodec.hasLicense(deviceType)) {
			byte[] binary = codesetCodec.loadCodesetBinary(codeset);
			if (binary != null && binary.length > 0) {
				// Sets the lowest bit of the first byte of the loaded array in place before the
				// download, so for example 0x40 becomes 0x41.
				binary[0] = (byte) (binary[0] | 0x01);
				result = downloadCodesetData(codeset, binary);
			}
		}
		else {
			result = QSApp.isEmulated() ? 0 : 6;
		}
		
		return result;
	}
	
	/**
	 * download an encrypted codeset binary to the blaster
	 * @param codeset name of codeset - 5 chars
	 * @param codesetBinary the binary codeset data as loaded from cache
	 * @return 0 on success, otherwise failed to download 
	 */
	 public int downloadCodesetData(String codeset, byte[] codesetBinary) {
		int result = 1;
		 if (blaster != null && codeset != null && codesetBinary != null ) {
			try {
				// lock mutex
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						byte[] codesetBytes = CodeIds.getCodesetBytes(codeset);
						long ms = System.currentTimeMillis();
						log.debug("Download to blaster: " + codeset);
						// The level is checked first so the message is built only at developer
						// level.
						if (log.getLevel() == LogLevel.DEVELOPER) {
							log.developer("Codeset Device Type Num: " + codesetBytes[0] + " - " + codesetBytes[1]);
						}
						// send upgrade
						if (blaster.sendTwoPartCommand(codesetBytes, codesetBinary)) {
							result = 0;
						} else {
							ErrorCode download_result = blaster.getStatus();
							if (download_result == ErrorCode.OUT_OF_MEMORY) {
								log.info("Failed download to blaster: " + codeset);
								log.info("result: " + download_result);
								result = ErrorCodes.outOfMemory;
								// retry upgrade
								if (this.removeLowUseCodesets()) {
									if (blaster.sendTwoPartCommand(codesetBytes, codesetBinary)) {
										result = 0;
									} else {
										log.debug("retry failed download to blaster: " + codesetBinary);
									}
								}
							}
							else if (download_result ==  ErrorCode.DOWNLOAD_CODE_ALREADY_EXIST) {
								log.developer("Codeset data already exist");
								result = 0;
							} else {
								log.info("Failed download to blaster: " + codeset);
								log.info("result: " + download_result);
							}
						}
						ms = System.currentTimeMillis() - ms;
						log.developer("Codeset data downloaded: " + ms + "ms");
					} catch (Exception e) {
						log.logException(e);
					} finally {
						blasterLock.unlock();
					}
				} else {
					log.error("download failed on lock...");
					result = 1;
				}
			} catch (Exception e) {
				log.logException(e);
			}
			if (result == 0) {
				// reaquire used codeset ids
				refreshUpgradeCodes();
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		
		return result;
	}
	
	/**
	 * fetch the key map for an existing codeset  - this is the keys available in the codeset
	 * @param codeName
	 * @return null on failure or an array of key codes (each 0-255)
	 */
	public int[] getKeyCodes(String codeName) {
		int index = 0;
		int[] result = null;
		if (blaster != null) {
			try {
				// key codes are returned inside getKeyMap
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						log.developer("getKeyMap: " + codeName);
						byte[] codeBytes = CodeIds.getCodesetBytes(codeName);
						List list = blaster.getKeyMap(codeBytes);
						if (list != null) {
							log.developer("getKeyMap: " + list.size());
							result = new int[list.size()];
							for (Iterator it = list.iterator(); it.hasNext(); ) {
								Byte b = (Byte) it.next();
								// Masking makes each key unsigned, so the byte -1 becomes 255.
								result[index] = b.byteValue() & 0xff;
								index++;
							}
						}
					} catch (Exception e) {
						log.logException(e);
						log.error("getKeyMap: " + e.toString());
					} finally {
						blasterLock.unlock();
					}
				}
			} catch (Exception e) {
				log.logException(e);
			}
		}
		return result;
	}
	
	/**
	 * fetch the key map for an existing codeset  - this is the keys available in the codeset - retry once if necessary
	 * @param codeName
	 * @return
	 */
	private List fetchKeyMap(String codeName,
							boolean retryOnFailure) {
		List result = null;
		if (blaster != null) {
			try {
				if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						log.developer("getKeyMap: " + codeName);
						byte[] codesetId = CodeIds.getCodesetBytes(codeName);
						result = blaster.getKeyMap(codesetId);
					} catch (Exception e) {
						log.logException(e);
						log.error("getKeyMap: " + e.toString());
					} finally {
						blasterLock.unlock();
					}
				}
			} catch (Exception e) {
				log.logException(e);
			}
			if (result == null && !retryOnFailure) {
				result = fetchKeyMap(codeName, true);
			}
		}
		return result;
	}

	
	/**
	 * removes codesets from the blaster that are not in the supplied list
	 * an empty list clears all codesets
	 * @param codesetList
	 * @return 0 if done, 1 if no blaster is available
	 */
	public int removeUnusedCodes(List codesetList) {
		int result = 0;
		if (blaster != null) {
			log.debug("removeUnusedCodes...");
			if (codesetList != null && codesetList.size() != 0) {
				refreshUpgradeCodes();
				if (installedCodeIds != null) {
					List keepIdList = new ArrayList();	// list of id to keep
					List removeIdList = new ArrayList();	// list of ids to remove
					for (Iterator it = codesetList.iterator(); it.hasNext(); ) {
						String codeset = (String) it.next();
						int id  = CodeIds.codesetToInt(codeset);
						// Ids are boxed here so that contains on installed Integers matches by
						// value.
						keepIdList.add(new Integer(id));
					}
					for (Iterator it = installedCodeIds.iterator(); it.hasNext(); ) {
						Integer id = (Integer) it.next();
						if (!keepIdList.contains(id)) {
							removeIdList.add(id);
						}
					}
					if (removeIdList.size() > 0) {
						try {
							if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
								try {
									for (Iterator it = removeIdList.iterator(); it.hasNext(); ) {
										Integer id = (Integer)it.next();
										log.developer("removing: " + id);
										byte[] codesetBytes = CodeIds.toBytes(id.intValue());
										if (!blaster.sendUpload(codesetBytes)) {
											log.info("Removing failed: " + id);
										}
									}
								} catch (Exception e) {
									log.logException(e);
								} finally {
									blasterLock.unlock();
								}
							}
						} catch (Exception e) {
							log.logException(e);
						}
					}
					// Refreshes after the removals so the local lists show what the device now
					// holds.
					refreshUpgradeCodes();	
				}
			}
			else {
				clearAllCodes();
				installedCodeIds = new ArrayList();
			}
		} else {
			result = QSApp.isEmulated() ? 0 : 1;
		}
		return result;
	}
	
	/**
	 * Checks only the local cache and does not query the device. It returns 0 or notFound.
	 */
	public int isCodesetInstalled(String codeset) {
		int result = ErrorCodes.notFound;
		int codeid = CodeIds.convertCodesetToInteger(codeset);
		if (installedCodeIds.contains(new Integer(codeid))) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Clears the device and resets both local lists, so counts and ids start again from empty.
	 */
	public void clearCodesets() {
		// remove all codesets from blaster
		try {
			clearAllCodes();
			// clear local lists
			codeUsages = new ArrayList();
			installedCodeIds = new ArrayList();
		} catch (Exception e) {
			e.printStackTrace();
			log.logException(e);
		}
	}
	/**
	 * returns true if blaster is locked - no operations will be successful while locked
	 * @return
	 */
	public boolean checkBlasterLocked() {
		boolean result = false;
		if (blaster != null) {
			result = blaster.getLockState() != LockState.Normal || codesetSource.isSearchLimitReached(); 
			if (result) {
				log.info("IR Blaster is locked!");
				scheduleRefresh();
			}
			
		} else {
			result = !QSApp.isEmulated();
		}
		return result;
	}
	
	
	/**
	 * Calls abortLearning on the device. Neither this nor abortLearning below takes blasterLock,
	 * so a startIRLearning call holding the lock does not hold them up.
	 */
	public void stopLearning() {
		try {
			log.developer("Stop learning...");
			blaster.abortLearning();
		} catch (Exception e) {
			log.logException(e);
			log.error("stopIRLearing: " + e.toString());
		}
	}

	public boolean isLearningActive() {
		// Returns the device's isLegacyFirmware() as it stands.
		return blaster != null && blaster.isLegacyFirmware();
	}
	
	public void abortLearning() {
		try {
			log.developer("Stop learning...");
			blaster.resetLearning();
		} catch (Exception e) {
			log.logException(e);
			log.error("stopIRLearing: " + e.toString());
		}
	}

	/**
	 * sends clear command to blaster if blaster is open
	 */
	public void clearAllCodes() {
		if (blaster != null) {
			blaster.clearCodesets(ClearMode.ClearAll);
		}
	}

	/**
	 * The index is sent big-endian, as in sendIRPattern. Returns the learned data, or null on a
	 * lock timeout or any exception, including when there is no device.
	 */
	public byte[] startIRLearning(Short index) {
		byte[] result = null;
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((index.shortValue() & 0xff00)>>8);
		bytes[1] = (byte) (index.shortValue() & 0xff);
		try {
			if (blasterLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				try {
					log.developer("Start learning...");
					result = blaster.learnAndUpload(bytes);
				} catch (Exception e) {
					log.logException(e);
					log.error("startIRLearing: " + e.toString());
				} finally {
					blasterLock.unlock();
				}
			}
		} catch (Exception e) {
			log.logException(e);
			log.error("startIRLearing: " + e.toString());
		}
		
		return result;
	}

	/*
	 * Service stub implementation
	 * 
	 */
	
	@Override
	public String getInterfaceDescriptor() {
		// Returns the same static token that onTransact enforces on every request.
		return INTERFACE_DESCRIPTOR;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

		log.info("------ IControl API: " + code);
		boolean handled = true;
		// firmware update in progress
		if (SetupService.isFirmwareUpdating()) {
			// special case to return result for updating
			try {
				data.enforceInterface(INTERFACE_DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(4);	// UPDATING
			} catch (Exception e) {
				log.error("IControl: " + e.toString());
			}
			return handled;
		}
		
		// result and codeset are shared across the cases, and so is keyCode, which is declared in
		// the first case; the whole switch is one scope.
		int result = 0;
		String codeset = null;
		switch (code)
		{
		case TXN_SEND_IR:
			// int sendIR(String codeName, int keyCode, int duration);
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			int keyCode = data.readInt();
			int duration = data.readInt();
			result = sendIR(codeset, keyCode, duration);
			reply.writeNoException();
			reply.writeInt(result);
			break;

		case TXN_SEND_IR_MACRO:
			// int sendIRMacro(String codeSet, int keyCode);
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			// This reuses the keyCode variable declared in the TXN_SEND_IR case, which the shared
			// switch scope allows.
			keyCode = data.readInt();
			result = sendIRMacro(codeset, keyCode);
			reply.writeNoException();
			reply.writeInt(result);
			break;
			
		case TXN_STOP_IR:
			// int stopIR();
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			result = stopIR();
			reply.writeNoException();
			reply.writeInt(result);
			break;
			
		case TXN_GET_KEY_CODES:
			// int[] getKeyCodes(String codeset);
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			int[] keys = getKeyCodes(codeset);
			reply.writeNoException();
			// A null key array is written as a length of -1, which the client reads back as null.
			reply.writeIntArray(keys);
			break;

		case TXN_DOWNLOAD_CODESET:
			// int downloadCodesetData(String codeName, byte[] codesetBinary)
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			byte[] bytes = data.createByteArray();
			result = downloadCodesetData(codeset, bytes);
			reply.writeNoException();
			reply.writeInt(result);
			break;
			
		case TXN_DOWNLOAD_BY_NAME:
			// int downloadCodesetByName(String deviceType, String codesetName) 
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			String deviceType  = data.readString();
			codeset  = data.readString();
			result = downloadCodesetByName(deviceType, codeset);
			reply.writeNoException();
			reply.writeInt(result);
			break;
			
		case TXN_REMOVE_CODE:
			// int removeCode(String codeset)
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			result = removeCode(codeset);
			reply.writeNoException();
			reply.writeInt(result);
			break;

		case TXN_CHECK_CODE:
			// int isCodesetInstalled(String codeset)
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			codeset  = data.readString();
			result = isCodesetInstalled(codeset);
			reply.writeNoException();
			reply.writeInt(result);
			break;

		case TXN_IS_LOCKED:
			// boolean checkBlasterLocked()
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			boolean locked = checkBlasterLocked();
			reply.writeNoException();
			// The boolean travels as an int: 1 means locked.
			reply.writeInt(locked  ? 1 : 0);
			break;
			
		case TXN_ERROR_TEXT:
			// String getErrorText(int error)
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			int errorCode = data.readInt();
			String errorText = getErrorText(errorCode);
			reply.writeNoException();
			reply.writeString(errorText);
			break;
			
		case TXN_REMOVE_UNUSED:
			//int removeUnusedCodes(List codesetList)
			data.enforceInterface(INTERFACE_DESCRIPTOR);
			// A list the client sent as null arrives as null and takes the clear-all branch in
			// removeUnusedCodes.
			List codesetList = data.createStringArrayList();
			result = removeUnusedCodes(codesetList);
			reply.writeNoException();
			reply.writeInt(result);
			break;
			
		default:
			// The Binder base class handles its own standard codes and returns false for any it
			// does not know.
			handled = super.onTransact(code, data, reply, flags);
			break;
		}
		return handled;
	}
}
