/*
 * Serves an infrared-control Binder interface: onTransact unpacks each call's arguments from the
 * Parcel, calls the matching public method and writes its result back. The send methods find the
 * DeviceRecord through DeviceManager, choose the plain, learned-code or air-conditioner path, and
 * hand the data to IrControlStub while holding one shared ReentrantLock, taken with a three-second
 * timeout. Send results are ints: 1 stays in place when there is no driver, the lock times out or
 * an exception is caught; 2 marks a missing function or data; other values come from the driver.
 * Name lookups fall back to KeyLabelTable labels when a device has no matching function.
 */
package com.elvora.control.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elvora.actable.AirConEngine;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConFunction;
import com.elvora.control.Device;
import com.elvora.control.ErrorCodes;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.IControlCallback;
import com.elvora.control.IRAction;
import com.elvora.control.IRFunction;
import com.elvora.driver.PatternConverter;
import com.elvora.util.AppLogger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ControlStub extends Binder {

	/**
	 * Interface token that every transaction checks with enforceInterface and that
	 * getInterfaceDescriptor reports.
	 */
	public static String DESCRIPTOR = "";

	private DeviceManager deviceRegistry = null;
	private IrControlStub driver = null;
	private static final long LOCK_TIMEOUT_MS = 3000;
	/**
	 * Reentrant, so sendIRList can hold it and still call sendIR and sendIRMacro, which take it
	 * again on the same thread.
	 */
	final Lock lock = new ReentrantLock();
	private AppLogger logger = null;

	public ControlStub(DeviceManager deviceRegistry,
			IrControlStub driver) {
		super();
		this.deviceRegistry = deviceRegistry;
		this.driver = driver;

		logger = AppLogger.getInstance();
	}

	private DeviceRecord findDevice(int deviceId) {
		return deviceRegistry.getDeviceById(deviceId);
	}

	/**
	 * Used by sendIR when the device has no IRFunction for the action. The device must be an
	 * AirConEntry (a null record also fails this test, giving 2). The AirConFunction's type and Id
	 * go to AirConEngine.sendKey for the bytes, which are sent through driver.sendIRPattern;
	 * engine states are then broadcast.
	 */
	private int sendAirConIR(IRAction action) {
		int rv = 1;
		if (driver != null) {
			DeviceRecord device = findDevice(action.DeviceId);
			if (device instanceof AirConEntry) {
				try {
					logger.debug("---------- Sending AirCon Functions....");
					AirConFunction function = ((AirConEntry) device)
							.getAirConFunction(action.Function);
					if (function != null) {
						if (lock.tryLock(LOCK_TIMEOUT_MS,
								TimeUnit.MILLISECONDS)) {
							try {
								byte[] data = AirConEngine.getInstance()
										.sendKey(function.getFunctionType(),
												function.Id);
								if (data != null) {
									rv = driver.sendIRPattern(
											device.tag,
											Short.valueOf((short) 1),
											action.Duration, data);
									AirConEngine.getInstance()
											.broadcastStates();
									// The sleep runs while the lock is still held, so any other
									// sender waits at least 350 ms after an air-conditioner key.
									Thread.sleep(350);
								} else {
									rv = 2;
									logger.error("No AirCon function data found: "
											+ function.Id);
								}
							} catch (Exception e) {
								e.printStackTrace();
								logger.logException(e);
							} finally {
								lock.unlock();
							}
						} else {
							rv = 1;
							logger.error("Failed on lock in IControl.sendIR...");
						}
					} else {
						rv = 2;
						logger.error("Function is not found: "
								+ action.Function);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.logException(e);
				}
			} else {
				rv = 2;
				logger.error("AirCon Deviec is not found: " + action.DeviceId);
			}
		} else {
			rv = 1;
		}
		return rv;
	}

	/**
	 * Returns 11 when the registry, driver or setup service is missing. Otherwise it returns the
	 * SetupService result code, which registerACState stores.
	 */
	public int getStatus() {
		int rv = 11;
		if (deviceRegistry != null && driver != null) {
			SetupService service = deviceRegistry.getSetupService();
			if (service != null) {
				rv = service.getResultCode();
			}
		}
		return rv;
	}

	/**
	 * Converts a carrier frequency and an int timing pattern into bytes with PatternConverter,
	 * then sends them as a learned macro. The call uses a fixed tag, code 1 and a last argument of
	 * 0. A conversion exception is swallowed, leaving data null and the result 1.
	 */
	public int sendIRPattern(int frequency, int[] pattern) {
		int rv = 1;
		if (driver != null) {
			try {
				// convert pattern into byte array.
				PatternConverter converter = new PatternConverter();
				byte[] data = null;
				try {
					data = converter.convertPatterns(frequency, pattern);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (data == null) {
					rv = 1;
					logger.error("Failed to convert to learned data: "
							+ converter.getClass().toString());
				} else {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						try {
							rv = driver.sendIRMacroWithLearnedCode("O0000",
									Short.valueOf((short) 1), data, 0);
							logger.debug(" --- sendIRPattern result = " + rv);
						} catch (Exception e) {
							e.printStackTrace();
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					} else {
						rv = 1;
						logger.error("Failed on lock in IControl.sendIRPattern...");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.logException(e);
			}
		}
		logger.info("Control.sendIRPattern: " + rv);
		return rv;
	}

	/**
	 * Send an IR code.
	 */
	public int sendIR(IRAction action) {
		// An unknown device leaves 1. A known device without a matching IRFunction is passed to
		// sendAirConIR, which takes the lock itself; that call happens outside this method's lock.
		int rv = 1;
		if (driver != null) {
			DeviceRecord device = findDevice(action.DeviceId);
			logger.info("Control.sendIR. " + action.DeviceId);
			if (device != null) {
				try {
					IRFunction function = device.getFunction(action.Function);
					if (function != null) {
						logger.info("Control.sendIR: " + device.tag + " "
								+ function.Id);
						if (lock.tryLock(LOCK_TIMEOUT_MS,
								TimeUnit.MILLISECONDS)) {
							try {
								// Built-in codes are sent by device tag and function id. Learned
								// codes instead look up the LearnedRecord by LearnedCode and send
								// its raw bytes; a missing record gives 2.
								if (function.IsLearned == false) {
									rv = driver.sendIR(device.tag,
											action.Function, action.Duration);
								} else {
									// get learn record.
									LearnedRecord record = deviceRegistry
											.getLearnedRecord(function.LearnedCode);
									if (record != null) {
										rv = driver.sendIRPattern(device.tag,
												function.LearnedCode,
												action.Duration, record.data);
									} else {
										rv = 2;
										logger.error("LearnRecord is not FOUND: "
												+ function.LearnedCode
												+ " - "
												+ function.Id);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								logger.logException(e);
							} finally {
								lock.unlock();
							}
						} else {
							rv = 1;
							logger.error("Failed on lock in IControl.sendIR...");
						}
					} else {
						// check for AirCon code.
						rv = sendAirConIR(action);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
		}
		logger.info("Control.sendIR: " + rv);
		return rv;
	}

	/**
	 * Send a set of IR keys.
	 */
	public int sendIRList(List actions) {
		// Holds the lock for the whole list so no other thread's commands interleave. Actions with
		// Duration above zero go to sendIR followed by a 250 ms pause; zero or negative ones go to
		// sendIRMacro with no pause. The return value is the last action's result. For example, a
		// duration-100 action then a duration-0 action returns the macro's result. An empty list,
		// a lock timeout, or a null list (which throws inside the try and is logged) all return 1.
		int rv = 1;
		if (driver != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						Iterator it = actions.iterator();
						while (it.hasNext()) {
							IRAction action = (IRAction) it.next();
							if (action.Duration > 0) {
								rv = sendIR(action);
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
									logger.logException(e);
								}
							} else {
								rv = sendIRMacro(action);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					logger.error("Failed on lock in IControl.sendIRList...");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.logException(e);
			}
		}
		return rv;
	}

	public IBinder asBinder() {
		return this;
	}

	public Device getDevice(int index) {
		return deviceRegistry.getDevice(index);
	}

	public String getCategoryName(int categoryId) {
		return KeyLabelTable.getLabel(categoryId);
	}

	/**
	 * Looks the function up in device.functions and returns its Name. A missing device, function
	 * table or entry falls back to the category label for functionId. An exception returns the
	 * empty string.
	 */
	public String getFunctionName(int deviceId, int functionId) {
		String rv = "";
		DeviceRecord device = deviceRegistry.findDeviceById(deviceId);
		if (device != null && device.functions != null) {
			try {
				IRFunction function = (IRFunction) device.functions
						.get(functionId);
				if (function != null) {
					rv = function.Name;
				} else {
					rv = getCategoryName(functionId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.logException(e);
			}
		} else {
			rv = getCategoryName(functionId);
		}
		return rv;
	}

	public void registerCallback(IControlCallback cb) {
		if (cb != null) {
			deviceRegistry.registerCallback(cb);
		}
	}

	public Device[] getDevices() {
		return deviceRegistry.getDevices();
	}

	/**
	 * Fills one name per requested id, taking the function's Name when the device has it, else its
	 * label. An exception stops the loop, leaving later entries null. Without a device or function
	 * table, every id is labelled through getNamesForCodes; null ids give a null array.
	 */
	public String[] getFunctionNames(int deviceId, int[] functionIds) {
		String[] rv = null;
		DeviceRecord device = deviceRegistry.findDeviceById(deviceId);
		if (device != null && functionIds != null
				&& device.functions != null) {
			rv = new String[functionIds.length];
			for (int i = 0; i < functionIds.length; i++) {
				try {
					IRFunction function = (IRFunction) device.functions
							.get(functionIds[i]);
					if (function != null) {
						rv[i] = function.Name;
					} else {
						rv[i] = KeyLabelTable.getLabel(functionIds[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.logException(e);
					break;
				}
			}
		} else {
			rv = getNamesForCodes(functionIds);
		}
		return rv;
	}

	/**
	 * Maps each id to its KeyLabelTable label by position; null input gives null, an empty array
	 * gives an empty array.
	 */
	public String[] getNamesForCodes(int[] functionIds) {
		String[] names = null;
		if (functionIds != null) {
			names = new String[functionIds.length];
			for (int i = 0; i < functionIds.length; i++) {
				names[i] = KeyLabelTable.getLabel(functionIds[i]);
			}
		}
		return names;
	}

	/**
	 * Waits on the same lock as the send methods, so a stop is queued behind a send in progress; a
	 * timeout returns 1.
	 */
	public int stopIR() {
		logger.info("Control.stopIR.");
		int rv = 1;
		if (driver != null) {
			try {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						rv = driver.stopIR();
					} catch (Exception e) {
						e.printStackTrace();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				} else {
					logger.error("Failed on lock in IControl.stopIR...");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.logException(e);
			}
		}
		logger.info("Control.stopIR: " + rv);
		return rv;
	}

	/**
	 * Same lookup as sendIR but sends through the macro calls and takes no duration. A learned
	 * code is sent with its record bytes and a final argument of 250. A missing learned record is
	 * only logged, so the result stays 1. There is no air-conditioner fallback: a missing function
	 * gives 2.
	 */
	public int sendIRMacro(IRAction action) {
		int rv = 1;
		if (driver != null) {
			DeviceRecord device = findDevice(action.DeviceId);
			if (device != null) {
				try {
					IRFunction function = device.getFunction(action.Function);
					if (function != null) {
						if (lock.tryLock(LOCK_TIMEOUT_MS,
								TimeUnit.MILLISECONDS)) {
							try {
								if (function.IsLearned == false) {
									rv = driver.sendIRMacro(device.tag,
											action.Function);
								} else {
									// get learn record.
									LearnedRecord record = deviceRegistry
											.getLearnedRecord(function.LearnedCode);
									if (record != null) {
										rv = driver
												.sendIRMacroWithLearnedCode(
														device.tag,
														function.LearnedCode,
														record.data,
														250);
									} else {
										logger.error("LearnRecord is not FOUND: "
												+ function.LearnedCode
												+ " - "
												+ function.Id);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								logger.logException(e);
							} finally {
								lock.unlock();
							}
						} else {
							logger.error("Failed on lock in IControl.sendIRMacro...");
						}
					} else {
						rv = 2;
						logger.error("Function is not found: "
								+ action.Function);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
		}
		return rv;
	}

	/**
	 * Returns ErrorCodes' description of the given code.
	 */
	public String getInterfaceName(int code) {
		return ErrorCodes.describeCode(code);
	}

	/**
	 * Null callbacks are ignored, as in registerCallback.
	 */
	public void unregisterCallback(IControlCallback cb) {
		if (cb != null) {
			deviceRegistry.unregisterCallback(cb);
		}
	}

	public int getDeviceCount() {
		return deviceRegistry.getDeviceCount();
	}

	/**
	 * Binder transaction codes; they must match the numbers the client side sends, or calls reach
	 * the wrong case or fall to the default.
	 */
	static final int TRANSACTION_sendIR = 1;
	static final int TRANSACTION_sendIRMacro = 2;
	static final int TRANSACTION_sendIRList = 3;
	static final int TRANSACTION_stopIR = 4;
	static final int TRANSACTION_getCategoryName = 5;
	static final int TRANSACTION_getInterfaceName = 6;
	static final int TRANSACTION_getFunctionNames = 7;
	static final int TRANSACTION_getDevices = 8;
	static final int TRANSACTION_getDeviceCount = 9;
	static final int TRANSACTION_getDevice = 10;
	static final int TRANSACTION_registerCallback = 11;
	static final int TRANSACTION_unregisterCallback = 12;
	static final int TRANSACTION_getStatus = 13;
	static final int TRANSACTION_getFunctionName = 14;
	static final int TRANSACTION_getFunctionNamesByIds = 15;

	/**
	 * These three are handled directly inside onTransact rather than through a public method.
	 */
	static final int TRANSACTION_registerACState = 16;
	static final int TRANSACTION_getAirConDevices = 17;
	static final int TRANSACTION_sendIRPattern = 18;

	@Override
	public String getInterfaceDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * Synchronized, so this stub dispatches one transaction at a time. Each case first checks the
	 * interface token, then reads arguments in the order the caller wrote them; unknown codes go
	 * to Binder's default handling.
	 */
	@Override
	public synchronized boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		boolean rv = true;
		logger.info("------ IControl API: " + code);
		switch (code) {
		case TRANSACTION_sendIR: {
			data.enforceInterface(DESCRIPTOR);
			IRAction _arg0;
			// A leading non-zero int marks that a parcelled IRAction follows; 0 means null is
			// passed on.
			if ((0 != data.readInt())) {
				_arg0 = IRAction.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _result = sendIR(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_sendIRMacro: {
			data.enforceInterface(DESCRIPTOR);
			IRAction _arg0;
			if ((0 != data.readInt())) {
				_arg0 = IRAction.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _result = sendIRMacro(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_sendIRList: {
			data.enforceInterface(DESCRIPTOR);
			java.util.ArrayList<com.elvora.control.IRAction> _arg0;
			_arg0 = data.createTypedArrayList(IRAction.CREATOR);
			int _result = sendIRList(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_stopIR: {
			data.enforceInterface(DESCRIPTOR);
			int _result = stopIR();
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_getCategoryName: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _result = getCategoryName(_arg0);
			reply.writeNoException();
			reply.writeString(_result);
			break;
		}
		case TRANSACTION_getInterfaceName: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _result = getInterfaceName(_arg0);
			reply.writeNoException();
			reply.writeString(_result);
			break;
		}
		// Code 7 labels ids without any device lookup; code 15 below does the per-device lookup.
		case TRANSACTION_getFunctionNames: {
			data.enforceInterface(DESCRIPTOR);
			int[] _arg0;
			_arg0 = data.createIntArray();
			String[] _result = getNamesForCodes(_arg0);
			reply.writeNoException();
			reply.writeStringArray(_result);
			break;
		}
		case TRANSACTION_getDevices: {
			data.enforceInterface(DESCRIPTOR);
			Device[] _result = getDevices();
			reply.writeNoException();
			reply.writeTypedArray(_result,
					android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			break;
		}
		case TRANSACTION_getDeviceCount: {
			data.enforceInterface(DESCRIPTOR);
			int _result = getDeviceCount();
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_getDevice: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			Device _result = getDevice(_arg0);
			reply.writeNoException();
			// A 1 or 0 flag precedes the device so the client knows whether a Device follows.
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			break;
		}
		case TRANSACTION_registerCallback: {
			data.enforceInterface(DESCRIPTOR);
			IControlCallback _arg0;
			// Wraps the incoming binder as a callback proxy before registering it with
			// DeviceManager.
			_arg0 = IControlCallback.Stub.asInterface(data.readStrongBinder());
			registerCallback(_arg0);
			reply.writeNoException();
			break;
		}
		case TRANSACTION_unregisterCallback: {
			data.enforceInterface(DESCRIPTOR);
			IControlCallback _arg0;
			_arg0 = IControlCallback.Stub.asInterface(data.readStrongBinder());
			unregisterCallback(_arg0);
			reply.writeNoException();
			break;
		}
		case TRANSACTION_getStatus: {
			data.enforceInterface(DESCRIPTOR);
			int _result = getStatus();
			reply.writeNoException();
			reply.writeInt(_result);
			break;
		}
		case TRANSACTION_getFunctionName: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int _arg1;
			_arg1 = data.readInt();
			String _result = getFunctionName(_arg0, _arg1);
			reply.writeNoException();
			reply.writeString(_result);
			break;
		}
		case TRANSACTION_getFunctionNamesByIds: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int[] _arg1;
			_arg1 = data.createIntArray();
			String[] _result = getFunctionNames(_arg0, _arg1);
			reply.writeNoException();
			reply.writeStringArray(_result);
			break;
		}
		// Activates the air-conditioner engine for the device with the caller's state callback and
		// replies with the status. The status is also saved in the SetupService for later
		// getStatus calls; the reply is only sent once onTransact returns.
		case TRANSACTION_registerACState: {
			data.enforceInterface(DESCRIPTOR);
			int deviceId = data.readInt();
			IACStateChangedCallback callback = IACStateChangedCallback.Stub
					.asInterface(data.readStrongBinder());

			int status = AirConEngine.getInstance().activate(deviceId, callback);

			reply.writeNoException();
			reply.writeInt(status);

			deviceRegistry.getSetupService().setResultCode(status);
			break;
		}
		case TRANSACTION_getAirConDevices: {
			data.enforceInterface(DESCRIPTOR);
			AirConDevice[] _result = deviceRegistry.getAirConDevices();

			reply.writeNoException();
			reply.writeTypedArray(_result,
					android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			break;
		}
		case TRANSACTION_sendIRPattern: {
			data.enforceInterface(DESCRIPTOR);
			// Frequency is read before the pattern array, matching the caller's write order.
			int frequency = data.readInt();
			int[] pattern = data.createIntArray();
			int result = sendIRPattern(frequency, pattern);
			reply.writeNoException();
			reply.writeInt(result);
			logger.info("------ IControl API: sendIRPattern done");
			break;
		}
		default: {
			rv = super.onTransact(code, data, reply, flags);
		}
		}
		return rv;
	}
}
