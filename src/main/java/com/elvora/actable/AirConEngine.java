/*
 * Keeps one process-wide engine that caches air-conditioner descriptors by device id, tracks the
 * current descriptor and its active mode, and pushes computed states and widget statuses to a
 * single remote callback. activate is the entry point. It saves the previous descriptor's states,
 * then loads the device's descriptor if it is not cached (native decryption, gunzip, parse), makes
 * it current, and either replays stored states or recomputes and broadcasts them. sendKey turns a
 * key press into a learner buffer built from the current descriptor. The descriptor cache is
 * guarded by a lock with a three-second wait; the current descriptor, mode and id are shared
 * fields that every other method reads.
 */
package com.elvora.actable;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elvora.control.AirConDefines;
import com.elvora.control.AirConFunction;
import com.elvora.control.AirConState;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.core.ACDevice;
import com.elvora.control.core.DeviceManager;
import com.elvora.driver.LearnerBufferBuilder;
import com.elvora.quickset.QSNativeLib;
import com.elvora.util.AppLogger;
import com.elvora.util.FileUtils;
import com.elvora.util.LogLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AirConEngine {
	/**
	 * Created lazily in getInstance and reset to null by shutdown, so the next getInstance builds
	 * a fresh engine.
	 */
	private static AirConEngine instance = null;
	public static final int MS_PER_HOUR = 3600000;
	/**
	 * One year of hours; setTimeoutHours caps its input at this value.
	 */
	public static final int MAX_TIMEOUT_HOURS = 24 * 365;
	public static final int LOCK_TIMEOUT_MS = 3000;
	/**
	 * Guards descriptors in getDescriptor and putDescriptor; both give up silently if the lock
	 * cannot be taken within LOCK_TIMEOUT_MS.
	 */
	private final Lock lock = new ReentrantLock();
	private AcDescriptor currentDescriptor = null;
	/**
	 * Mode of the current descriptor as last read; getWidgetStatuses treats the value from before
	 * its refresh as the previous mode whose keys are switched off.
	 */
	private ModeDefinition activeMode = null;
	private int currentId = 0;
	/**
	 * Maps a device id (a boxed Integer) to its loaded AcDescriptor, so activate parses each
	 * device's data only once.
	 */
	private Hashtable descriptors;
	private RemoteCallbackList callbacks;
	/**
	 * Result of the last sendKey; it is reset to null at the start of every call.
	 */
	public byte[] lastKeyData = null;
	public boolean lastKeyRepeat = false;
	public static final int KEY_WIDGET_TYPE = 1;
	private AppLogger logger = null;
	private long timeoutMillis = 0;

	private AirConEngine() {
		callbacks = new RemoteCallbackList();
		descriptors = new Hashtable();
	}

	public static AirConEngine getInstance() {
		if (instance == null) {
			instance = new AirConEngine();
			instance.logger = AppLogger.getInstance();
		}
		return instance;
	}

	/**
	 * Persists every cached descriptor's states and the device list before dropping the cache and
	 * the callbacks; if an exception is thrown it is printed and teardown still completes.
	 */
	public static void shutdown() {
		if (instance != null) {
			instance.logger.debug("Shutting down AirCon engine...");
			try {
				Collection coll = instance.descriptors.values();
				if ((coll != null) && (coll.size() > 0)) {
					Iterator iter = coll.iterator();
					while (iter.hasNext()) {
						AcDescriptor desc = (AcDescriptor) iter.next();
						desc.saveStates();
					}
					DeviceManager.getInstance().saveAll();
				}
				instance.descriptors.clear();
				instance.callbacks.kill();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance.callbacks = null;
			instance.descriptors = null;
			instance = null;
		}
	}

	/**
	 * Returns null if the native call throws.
	 */
	private byte[] decryptCodeset(byte[] data) {
		byte[] output = null;
		try {
			logger.developer(" ############ QS LIB DECRYPTION ############");
			output = QSNativeLib.QSGetAirconCodesetBinary(data);
			logger.developer(" ############ QS LIB DECRYPTION DONE");
		} catch (Exception e) {
			e.printStackTrace();
			logger.logException(e);
		}
		return output;
	}

	/**
	 * Returns 0 on success and 2 when the device is unknown or has no usable descriptor; the
	 * previous current descriptor is saved and cleared first, even if activation then fails.
	 */
	public synchronized int activate(int id, IACStateChangedCallback cb) {
		int ok = 0;
		boolean loadDesc = false;
		ACDevice ac = DeviceManager.getInstance().getAirConDevice(id);
		if (this.currentDescriptor != null) {
			this.currentDescriptor.saveStates();
			DeviceManager.getInstance().saveAll();
		}
		currentDescriptor = null;
		if (ac != null) {
			logger.developer(" --- Activate AC Descriptor "+id+" - Count = "+descriptors.size());
			AcDescriptor ad = getDescriptor(id);
			// Only an uncached device that has data is parsed; the new descriptor is linked to the
			// device for state storage and function lists before it is cached.
			if ((ad == null) && (ac.data != null)) {
				ad = loadDescriptor(ac.data, ac.tag);
				if (ad != null) {
					ad.stateStorage = ac;
					ac.setFunctions(ad.getFunctions());
					putDescriptor(id, ad);
					loadDesc = true;
				}
			}
			if (ad != null) {
				setDescriptor(id, ad);
				// Initial device states are applied only on first load; a cached descriptor keeps
				// the states it already holds.
				if (loadDesc && (currentDescriptor != null)) {
					currentDescriptor.restoreStates(ac.initialState);
					currentDescriptor.flush();
				}
				if (cb != null) {
					// Unregistering and then registering leaves cb as the only listener, since
					// registerCallback replaces the whole list.
					unregisterCallback(cb);
					registerCallback(cb);
				}
				// Once a key has been sent, the stored function states are replayed unchanged;
				// otherwise statuses and states are recomputed from the mode.
				if(ad.isKeySent()) {
					restoreStates();
				} else {
					broadcastStates();
				}
			} else {
				logger.debug(" --- AirCon device has no valid descriptor!");
				ok = 2;
			}
		} else {
			logger.error(" --- AirCon device is not found: " + id);
			ok = 2;
		}
		return ok;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public AcDescriptor getCurrentDescriptor() {
		return currentDescriptor;
	}
	public AcDescriptor getDescriptor(int id) {
		AcDescriptor descriptor = null;
		try {
			// A lock timeout or an interrupt returns null, the same result as an absent id.
			if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				try {
					logger.developer(" --- Count = "+descriptors.size()+" ==== "+id);
					descriptor = (descriptors.containsKey(id) ? (AcDescriptor) descriptors.get(id)	: null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return descriptor;
	}

	public AcDescriptor loadDescriptor(byte[] data, String fileName) {
		return loadDescriptor(data, fileName, true);
	}

	/**
	 * With decrypt true, the bytes go through native decryption and then gunzip before parsing;
	 * with false they are parsed as given. Any exception, including one from null data, yields
	 * null.
	 */
	public AcDescriptor loadDescriptor(byte[] data, String fileName, boolean decrypt) {
		AcDescriptor descriptor = null;
		try {
			logger.developer(" loading Descriptor: "+data.length);
			long startTime = System.currentTimeMillis();
			byte[] cipherBytes = data;
			byte[] ungzippedBytes = null;
			if (decrypt) { 
				byte[] decryptedBuffer = decryptCodeset(cipherBytes);
				ungzippedBytes = FileUtils.ungzipBytes(decryptedBuffer);
			} else {
				ungzippedBytes = cipherBytes;
			}
			long startDescriptorTime = System.currentTimeMillis();
			descriptor = AcDescriptor.fromBytes(ungzippedBytes);
			long duration = System.currentTimeMillis() - startDescriptorTime;
			logger.developer(" - Descriptor load time = " +  duration);
			if (descriptor != null) {
				logger.developer(" Descriptor Version = "+descriptor.version);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" ---- loading descriptor : "+e.toString());
		}
		return descriptor;
	}

	/**
	 * Also refreshes activeMode as a side effect; returns null while no descriptor is current.
	 */
	public ModeDefinition getActiveMode() {
		ModeDefinition mode = null;
		if(currentDescriptor!=null) {
			mode = currentDescriptor.getMode();
			activeMode = mode;
		}
		return mode;
	}

	/**
	 * Builds one status per key id in three passes over a shared map, each later pass overriding
	 * the earlier ones. First every non-fixed key function is disabled, then the enabled keys of
	 * the previous mode are disabled (unless that mode ignores touch), then the enabled keys of
	 * the new mode are enabled. For example, key 5 listed by both modes ends enabled, while a key
	 * listed only in the old mode ends disabled. Finally each function's type is set to -1 if it
	 * is disabled, or to the active mode's type if it is enabled. The returned order follows the
	 * Hashtable's values and is not fixed.
	 */
	public List getWidgetStatuses() {
		ArrayList statuses = new ArrayList();
		Hashtable hash = new Hashtable();
		AirConWidgetStatus aws = null;
		if ((currentDescriptor != null) && (currentDescriptor.stateStorage != null)) {
			Map functions = currentDescriptor.stateStorage.getFunctionsByType(KEY_WIDGET_TYPE);
			if (functions != null) {
				AirConFunction func = null;
				// Captured before getActiveMode overwrites activeMode.
				ModeDefinition prevMode = activeMode;
				activeMode = this.getActiveMode();
				Iterator i1 = functions.values().iterator();
				while (i1.hasNext()) {
					func = (AirConFunction) i1.next();
					if(!func.isFixed()) {
						if (hash.containsKey(func.Id)) {
							aws = (AirConWidgetStatus) hash.get(func.Id);
							if (aws != null) {
								aws.Enabled = false;
							}
						} else {
							aws = new AirConWidgetStatus(func.Id, func.Name, false);
							hash.put(func.Id, aws);
						}
						func.setEnabled(false);
						logger.developer(" -------------- Prev Active Mode: set disable key "+func.Id+" - "+func.Name);
					}
				}
				KeyDefinition kd = null;
				if(prevMode!=null) {
					logger.developer(" -------------- Prev Active Mode: "+prevMode.name);
					List prevKeys = prevMode.getKeys();
					if(prevKeys!=null && !prevMode.ignoreTouch) {
						Iterator it = prevKeys.iterator();
						while(it.hasNext()) {
							kd = (KeyDefinition) it.next();
							// Key ids of zero or below are skipped, but only for the previous
							// mode.
							if((kd!=null && kd.getEnabled()) && kd.keyId>0) {
								if (hash.containsKey(kd.keyId)) {
									aws = (AirConWidgetStatus) hash.get(kd.keyId);
									if (aws != null) {
										aws.Enabled = false;
									}
								} else {
									aws = new AirConWidgetStatus(kd.keyId, kd.name, false);
									hash.put(kd.keyId, aws);
								}
								func = (AirConFunction) functions.get(kd.keyId);
								if (func != null) {
									func.setEnabled(false);
								}
								logger.developer(" -------------- Prev Active Mode: set disable key "+kd.keyId);
							}
						}
					}
				}
				if (activeMode != null) {
					logger.developer(" -------------- New Active Mode: "+activeMode.name);
					List nextKeys = activeMode.getKeys();
					if(nextKeys!=null) {
						Iterator it = nextKeys.iterator();
						while(it.hasNext()) {
							kd = (KeyDefinition) it.next();
							if(kd.getEnabled()) {
								if (hash.containsKey(kd.keyId)) {
									aws = (AirConWidgetStatus) hash.get(kd.keyId);
									if (aws != null) {
										aws.Enabled = true;
									}
								} else {
									aws = new AirConWidgetStatus(kd.keyId, kd.name, true);
									hash.put(kd.keyId, aws);
								}
								func = (AirConFunction) functions.get(kd.keyId);
								if (func != null) {
									func.setEnabled(true);
								}
								logger.developer(" -------------- Active Mode: set enable key "+kd.keyId);
							}
						}
					}
				}
				// Fixed key functions appear here only if one of the two modes lists them.
				statuses.addAll(hash.values());
				if (currentDescriptor.stateStorage != null) {
					Iterator iter = statuses.iterator();
					while (iter.hasNext()) {
						aws = (AirConWidgetStatus) iter.next();
						func = currentDescriptor.stateStorage.getAirConFunction(aws.Id);
						if (func != null) {
							if (!func.isEnabled()) {
								func.setFunctionType(-1);
							} else if (activeMode != null) {
								func.setFunctionType(activeMode.type);
							}
						}
					}
				}
			}
		}
		return statuses;
	}

	/**
	 * Clamps the hours to MAX_TIMEOUT_HOURS and widens them to long before multiplying: 10000
	 * hours becomes 8760 × 3600000 = 31,536,000,000 ms, which would overflow an int. Zero or
	 * negative input gives 0.
	 */
	public void setTimeoutHours(int hours) {
		if(hours>0) {
			int theHours = (hours > MAX_TIMEOUT_HOURS ? MAX_TIMEOUT_HOURS : hours);
			timeoutMillis = ((long) theHours * MS_PER_HOUR);
		} else {
			timeoutMillis = 0;
		}
	}

	/**
	 * Replaces any earlier descriptor for id; a null descriptor or a lock timeout leaves the cache
	 * unchanged.
	 */
	public void putDescriptor(int id, AcDescriptor desc) {
		try {
			if (desc != null) {
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						descriptors.remove(id);
						logger.developer("#### Adding new descriptor: "+id);
						descriptors.put(id, desc);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						lock.unlock();
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kills the previous list, so only the most recently registered callback receives broadcasts.
	 */
	public void registerCallback(IACStateChangedCallback cb) {
		if (callbacks != null) {
			callbacks.kill();
			callbacks = null;
		}
		callbacks = new RemoteCallbackList();
		callbacks.register(cb);
	}

	/**
	 * Returns null when keyId is not positive, when no descriptor is current, when the descriptor
	 * yields no frames, or when an exception is thrown before the buffer is built. lastKeyRepeat
	 * changes only when frames are built.
	 */
	public byte[] sendKey(int modeType, int keyId) {
		lastKeyData = null;
		List frames = null;
		logger.developer("Engine send key: "+modeType+" - "+keyId);
		if (keyId > 0) {
			if (currentDescriptor != null) {
				try {
					currentDescriptor.activateData();
					frames = currentDescriptor.sendKey(modeType, keyId);
					if (frames != null) {
						LearnerBufferBuilder lbb = new LearnerBufferBuilder();
						lastKeyData = lbb.buildLearnerBuffer(frames,currentDescriptor.data);
						lastKeyRepeat = lbb.repeat;

						if (AppLogger.getInstance().getLevel() == LogLevel.DEVELOPER) {
							if(lastKeyData!=null) {
							    FileUtils.logByteArray("AirCon Key Data = ",lastKeyData,lastKeyData.length);								    
							} else {
							   AppLogger.getInstance().error("LearnerBuffer is Null ");
							}
						}
					}
				} catch (Exception e) {
					logger.error("Engine send key: " + e.toString());
				}
			}
		}
		return lastKeyData;
	}

	/**
	 * Collects one AirConState per state id, where id = revision + 100 (revision 3 gives 103); the
	 * same id is the key into the type-2 function map. All defined states are added as enabled.
	 * Modified states are added only for ids not yet seen, and are enabled when their mode equals
	 * activeMode, when their type is -1, or when their function is fixed. Any state function still
	 * missing then adds either its stored state, enabled only if the function is fixed, or an
	 * empty disabled placeholder. The first entry for an id wins.
	 */
	public List getStates() {
		AirConFunction func;
		AirConState state;
		StatusDefinition st;
		ArrayList states = new ArrayList();
		if ((currentDescriptor != null) && (currentDescriptor.stateStorage != null)) {
			Hashtable hash = new Hashtable();

			// get all defined states
			List allStates = currentDescriptor.getStateData(true);

			if (allStates != null) {
				Map stateFuncs = currentDescriptor.stateStorage.getFunctionsByType(2);
				Iterator iter = allStates.iterator();
				while (iter.hasNext()) {
					st = (StatusDefinition) iter.next();
					if (st != null) {
						int stateId = st.revision + 100;
						state = new AirConState(stateId, st.state.text,
								st.meta.stateType, (int) st.state.value,
								st.meta.currentIndex, st.meta.stateCount,
								true);
						// The function's stored state is updated even when the id is already in
						// the map.
						func = (AirConFunction) stateFuncs.get(stateId);
						if (func != null) {
							func.CurrentAirConState = state;
							AirConDefines.updateStateValue(func.getFunctionType(), state);
						} else {
							logger.error("=====>> Not found Function State: "+stateId);
						}
						logger.developer("===== State: " + st.meta.type
								+ "." + st.meta.text + " = " + st.state.text);
						if (!hash.containsKey(stateId)) {
							hash.put(stateId, state);
						}
					}
				}

				// get all modified elements
				List dirtyStates = currentDescriptor.getStateData(false);
				if (dirtyStates != null) {
					iter = dirtyStates.iterator();

					while (iter.hasNext()) {
						st = (StatusDefinition) iter.next();
						if ((st != null) && (st.meta != null) && (st.state != null)) {
							boolean enabled = false;
							if (activeMode != null && activeMode.equals(st.meta.mode)) {
								enabled = true;
							} else if(st.meta.type == -1) {
							    /*Always enabled*/
								enabled = true;
							}
							int stateId = st.revision + 100;
							if (!hash.containsKey(stateId)) {
								state = new AirConState(stateId,
										st.state.text, st.meta.stateType,
										(int) st.state.value,
										st.meta.currentIndex,
										st.meta.stateCount, enabled);
								func = (AirConFunction) stateFuncs.get(stateId);
								if (func != null) {
									func.CurrentAirConState = state;
									if(func.isFixed()) {
										state.Enabled = true;
										func.CurrentAirConState = state;
									}
									AirConDefines.updateStateValue(func.getFunctionType(), state);
								}
								logger.developer("===== dirty State: "+ stateId
										+ st.meta.type + "."
										+ st.meta.text + " = "
										+ st.state.text+" - "+enabled);
								hash.put(stateId, state);
							}
						}
					}
				}
				
				// add the state functions not collected yet
				iter = stateFuncs.values().iterator();
				while (iter.hasNext()) {
					func = (AirConFunction) iter.next();
					boolean enabled = func.isFixed();
					// When there is no stored state, or its id is already collected, a blank
					// disabled entry is added under the function's own id if that id is still
					// absent.
					if(func.CurrentAirConState!=null && !hash.containsKey(func.CurrentAirConState.Id)) {
						func.CurrentAirConState.Enabled = enabled;
						hash.put(func.CurrentAirConState.Id, func.CurrentAirConState);
						logger.developer("===== not exist StatesTable: Id "+func.CurrentAirConState.Id+" StateIndex "+func.CurrentAirConState.StateIndex+"."+
								func.CurrentAirConState.Display+ " - "+enabled);
					} else if(!hash.containsKey(func.Id)) {
						state = new AirConState(func.Id, "", 0, 0, 0, 0, false);
						hash.put(func.Id, state);
					}
					logger.developer("===== aircon function State: "+func.Name+" is fixed: "+enabled+" enabled: "+func.isEnabled());
				}
				states.addAll(hash.values());
			}
		}
		return states;
	}

	/**
	 * getWidgetStatuses runs before getStates because it refreshes activeMode, which getStates
	 * uses to decide which modified states are enabled. Both lists are stored on the descriptor,
	 * then sent to each registered callback between beginBroadcast and finishBroadcast, which
	 * RemoteCallbackList requires in pairs. Nothing is sent when both lists are empty, and a
	 * RemoteException from one callback does not stop the others.
	 */
	public void broadcastStates() {
		int count = 0;
		List statuses = getWidgetStatuses();
		List states = getStates();
		if (currentDescriptor != null) {
			currentDescriptor.setLists(statuses, states);
			count = callbacks.beginBroadcast();
			logger.debug(" --- updating AirCon device states!");
			AirConState[] stateArray = new AirConState[states.size()];
			AirConWidgetStatus[] statusArray = new AirConWidgetStatus[statuses
					.size()];
			if (stateArray.length > 0) {
				states.toArray(stateArray);
			}
			if (statusArray.length > 0) {
				statuses.toArray(statusArray);
			}
			for (int i = 0; i < count; i++) {
				try {
					if (stateArray.length > 0 || statusArray.length > 0) {
						IACStateChangedCallback cb = (IACStateChangedCallback) callbacks
								.getBroadcastItem(i);
						cb.statesChanged(this.currentId, stateArray,
								statusArray);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					logger.error(" --- Ac callbacks: " + e.toString());
				}
			}
			callbacks.finishBroadcast();
			logger.debug(" --- Done updating states event!");
		}
	}

	/**
	 * Removing the current descriptor also clears the current id and the active mode.
	 */
	public void removeDescriptor(int id) {
		try {
			if (descriptors.containsKey(id)) {
				AcDescriptor desc = (AcDescriptor) descriptors.remove(id);
				logger.developer(" --- AC Descriptor "+desc.brand+" "+desc.model+" has removed.");
				if ((currentDescriptor != null) && (currentDescriptor.equals(desc))) {
					currentDescriptor = null;
					activeMode = null;
					currentId = 0;
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

	/**
	 * activeMode is reset first so that a null descriptor leaves no mode; activateData runs before
	 * getMode reads the new mode.
	 */
	public void setDescriptor(int id, AcDescriptor desc) {
		try {
			logger.developer(" ########## Setting new Descriptor: "+id+" - "+((desc==null) ? "NULL" : "NOT NULL"));
			currentDescriptor = desc;
			activeMode = null;
			currentId = id;
			if (currentDescriptor != null) {
				currentDescriptor.activateData();
				activeMode = currentDescriptor.getMode();
			}
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

	public void unregisterCallback(IACStateChangedCallback mCallback) {
		if (callbacks != null) {
			callbacks.unregister(mCallback);
		}
	}

	/**
	 * Resends the stored states and enabled flags unchanged, without recomputing them or calling
	 * setLists. It requires a current descriptor with state storage, and state functions that have
	 * no stored state are left out.
	 */
	public void restoreStates() {
		logger.debug(" ------ Restoring last states and status -----------");
		List stateList = new ArrayList();
		List statusList = new ArrayList();

		Map states = currentDescriptor.stateStorage.getFunctionsByType(2);
		Map status = currentDescriptor.stateStorage.getFunctionsByType(KEY_WIDGET_TYPE);

		AirConFunction func;
		Iterator iter = states.values().iterator();
		while (iter.hasNext()) {
			func = (AirConFunction) iter.next();
			if (func != null) {
				if(func.CurrentAirConState!=null) {
					stateList.add(func.CurrentAirConState);
				}
			}
		}
		iter = status.values().iterator();
		while (iter.hasNext()) {
			func = (AirConFunction) iter.next();
			if (func != null) {
				statusList.add(new AirConWidgetStatus(func.Id, func.Name, func.isEnabled()));
			}
		}
		int count = callbacks.beginBroadcast();
		AirConState[] stateArray = new AirConState[stateList.size()];
		AirConWidgetStatus[] statusArray = new AirConWidgetStatus[statusList.size()];
		if(stateArray.length>0) {
			stateList.toArray(stateArray);
		}
		if(statusArray.length>0) {
			statusList.toArray(statusArray);
		}
		for (int i = 0; i < count; i++) {
			try {
				if ((stateArray.length > 0) || (statusArray.length > 0)) {
					IACStateChangedCallback cb = (IACStateChangedCallback) callbacks.getBroadcastItem(i);
					cb.statesChanged(this.currentId, stateArray, statusArray);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				logger.error(" --- Ac callbacks: "+e.toString());
			}
		}
		callbacks.finishBroadcast();
	}

}
