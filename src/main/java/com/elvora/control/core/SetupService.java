package com.elvora.control.core;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.elvora.actable.AcDescriptor;
import com.elvora.actable.AirConEngine;
import com.elvora.control.AirConDevice;
import com.elvora.control.AirConFunction;
import com.elvora.control.Device;
import com.elvora.control.IFirmwareUpdateCallback;
import com.elvora.control.ILearnIRStatusCallback;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.ErrorCodes;
import com.elvora.control.Service;
import com.elvora.control.SetupMapResult;
import com.elvora.driver.ErrorCode;
import com.elvora.driver.PacketCallback;
import com.elvora.device.DeviceInfo;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.online.AuthenticateUserResponse;
import com.elvora.quickset.online.GetBrandsResponse;
import com.elvora.quickset.online.GetCodesResponse;
import com.elvora.quickset.online.GetPicksResponse;
import com.elvora.quickset.online.ModelSearchResponse;
import com.elvora.quickset.online.OnlineApi;
import com.elvora.security.codec.Decoder;
import com.elvora.token.TokenEncoder;
import com.elvora.token.TokenVerifier;
import com.elvora.search.SearchInfo;
import com.elvora.search.SetupMap;
import com.elvora.search.SearchState;
import com.elvora.util.ActionNames;
import com.elvora.util.AppLogger;
import com.elvora.util.LogLevel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SetupService extends Binder implements PacketCallback {
	
	/**
	 * Checked by enforceInterface at the start of every transaction and returned by
	 * getInterfaceDescriptor.
	 */
	public static String interfaceDescriptor = "";
	private static final String[] EMPTY_STRINGS = new String[0];
	/**
	 * authenticate formats this with 1 and appends the result, "{AC=1}", to the decoded OEM id
	 * before calling the authentication API.
	 */
	static final String AC_OEM_FORMAT = "{AC=%d}";
	/**
	 * 23 h × 3,600,000 ms = 82,800,000 ms; authenticate reuses a non-empty token while it is
	 * younger than this and performs a new handshake otherwise.
	 */
	private static final long AUTH_VALID_MS = 23 * 60 * 60 * 1000L;
	/**
	 * Fuzzy-match score threshold for models: findModelsLocal applies it once more than ten local
	 * models match, searchModelsOnline filters online results by it, and every online model search
	 * also sends it to the server.
	 */
	private static final int MIN_FUZZY_VALUE = 60; 
    // The number of results to return
    private static final int SEARCH_PAGE_SIZE = 50; 
	public static final int STATE_CHECK_MS = 3 * 1000; // 3 seconds
	/**
	 * onPacket reports the timeout status 13 only when the timeout packet arrives at least this
	 * long after startIRLearning recorded learnStartTime.
	 */
	public static final int LEARN_TIMEOUT_MS = 30 * 1000; // 30 seconds
	public static final int TEN_MINUTES_MS = 600000;
	public static final int ONE_SECOND_MS = 1000;
	public static final int SHORT_DELAY_MS = 300;
	/**
	 * Delay of the FirmwareTimeoutTask that startFirmwareTimer schedules.
	 */
	public static final int ONE_MINUTE_MS = 60000;
	/**
	 * Server status that makes every online loop call authenticate again and repeat the request,
	 * at most twice in total; handleOnlineStatus has already cleared the token by then, so the
	 * repeat uses a fresh login.
	 */
	private static final int RETRY_RESULT = 10;

    // the answers of a failed session (6) or app-key (10) check
    static final int CODE_6 = 6;
    static final int CODE_10 = 10;

    /**
     * Transaction codes that onTransact dispatches; while a firmware update runs, every code up to
     * TRANSACTION_loadCodeset is answered with 4 instead of being dispatched.
     */
    static final int TRANSACTION_getRegion = 3;
    static final int TRANSACTION_refreshSession = 4;
    static final int TRANSACTION_getServiceVersion = 5;
    static final int TRANSACTION_getServiceVersionCode = 6;
    static final int TRANSACTION_getIRBlasterName = 7;
    static final int TRANSACTION_getDevices = 8;
    static final int TRANSACTION_removeDevice = 9;
    static final int TRANSACTION_getDeviceTypes = 10;
    static final int TRANSACTION_getDaysSinceSearch = 11;
    static final int TRANSACTION_getBrands = 12;
    static final int TRANSACTION_getCodesetCountByBrand = 13;
    static final int TRANSACTION_searchCodesetsByModel = 14;
    static final int TRANSACTION_addEmptyIrDevice = 15;
    static final int TRANSACTION_addIrDevice = 16;
    static final int TRANSACTION_renameDevice = 17;
    static final int TRANSACTION_getTestKeysForCodeset = 18;
    static final int TRANSACTION_testFunction = 19;
    static final int TRANSACTION_stopIR = 20;
    static final int TRANSACTION_refreshIrDevices = 21;
    static final int TRANSACTION_getResultCode = 22;
    static final int TRANSACTION_isQuicksetRegistered = 23;
    static final int TRANSACTION_checkSessionId = 24;
    static final int TRANSACTION_exportCodesXml = 25;
    static final int TRANSACTION_registerSetupReadyCallback = 26;
    static final int TRANSACTION_unregisterSetupReadyCallback = 27;
    static final int TRANSACTION_getDeviceCategories = 28;
    static final int TRANSACTION_getKeyMapForIndex = 29;
    static final int TRANSACTION_testFunctionByKeyId = 30;
    static final int TRANSACTION_exportBrandXml = 31;
    static final int TRANSACTION_isSetupMapAvailable = 32;
    static final int TRANSACTION_createSetupMap = 33;
    static final int TRANSACTION_reportTestResult = 34;
    static final int TRANSACTION_nextSetupMapTest = 35;
    static final int TRANSACTION_addCurrentSetupMapDevice = 36;
    static final int TRANSACTION_addCurrentSetupMapDeviceWithName = 37;
    static final int TRANSACTION_getSetupMapStatus = 38;
    static final int TRANSACTION_selectIRPort = 39;
    static final int TRANSACTION_getQuicksetVersion = 40;
    static final int TRANSACTION_startIRLearning = 41;
    static final int TRANSACTION_checkIRLearningSupport = 42;
    static final int TRANSACTION_addLearnedIRFunction = 43;
    static final int TRANSACTION_addLearnedIRFunctionById = 44;
    static final int TRANSACTION_deleteLearnedFunction = 45;
    static final int TRANSACTION_registerLearnIRCallback = 46;
    static final int TRANSACTION_unregisterLearnIRCallback = 47;
    static final int TRANSACTION_isLearningActive = 48;
    static final int TRANSACTION_addCustomIrDevice = 49;
    static final int TRANSACTION_testLearnedIRFunction = 50;
    static final int TRANSACTION_getTotalSetupMapTestKeysCount = 51;
	static final int TRANSACTION_addDeviceByCodeset = 53;
	static final int TRANSACTION_updateFirmware = 54;
	static final int TRANSACTION_addAirConDevice = 55;
	static final int TRANSACTION_searchAirConBrands = 56;
	static final int TRANSACTION_searchOnlineModelsByBrand = 57;
	static final int TRANSACTION_addAirConDeviceByCodeset = 58;
	static final int TRANSACTION_addAirConDeviceByIndex = 59;
	static final int TRANSACTION_getTopBrands = 60;
	static final int TRANSACTION_getBrandsForLocale = 61;
	static final int TRANSACTION_searchBrands = 62;
	static final int TRANSACTION_setAirConTimeoutHours = 63;

	static final int TRANSACTION_addAirConDeviceWithName = 64;
	static final int TRANSACTION_exportConfig = 65;
	static final int TRANSACTION_importConfig = 66;

    /**
     * Static so that the static isFirmwareUpdating can read it; set by updateFirmware just before
     * the update thread starts and cleared only by notifyFirmwareFinished.
     */
    static boolean firmwareUpdating = false;
    /**
     * Created per update with only the caller's callback, then killed and nulled when the update
     * finishes, so progress events go only to the client that started it.
     */
    private RemoteCallbackList firmwareCallbacks = null;
    
    static final int TRANSACTION_activateServices = 1;
    static final int TRANSACTION_selectRegion = 2;
    private static final String EMPTY = "";
    private static final String NO_BRAND_NAME = "no brand"; 
    
    /**
     * Highest dispatched code, so the firmware gate in onTransact (code <= 101) covers every
     * transaction handled here.
     */
    static final int TRANSACTION_loadCodeset = 101;
    
	private DeviceManager deviceManager;
	private TokenVerifier tokenVerifier = new TokenVerifier();
	/**
	 * Stays -1 until refreshSession issues the first id; validateSession accepts only the latest
	 * value, so a newer refresh invalidates every earlier id.
	 */
	private volatile long sessionId = -1;
	
	/**
	 * Shared setup state read and written by nearly every method: brand lists, codeset labels,
	 * loaded codeset buffer, test keys, setup-map progress and learned data. A true ready flag
	 * means codesets come from the online service, and busy marks results that came from a model
	 * search.
	 */
	ControlState session = new ControlState();

	/**
	 * Last status, overwritten by nearly every call, including helper checks such as isValidIndex
	 * and checkServiceState; clients fetch it through getResultCode to learn why a call returned
	 * empty or null.
	 */
	int resultCode = 0;
	AppLogger logger = null;

	private QuicksetService localDb;
	
	/**
	 * Clients register here for learning events; both notify methods broadcast to every registered
	 * callback.
	 */
	private final RemoteCallbackList learnIRCallbacks = new RemoteCallbackList();

	/**
	 * Function id picked by the last moveToNextTest; while a SetupMap is active, testFunction
	 * sends this key regardless of the index the client passes.
	 */
	private int setupFunctionId = 0;

	/**
	 * Cleared by onPacket when a learning result arrives; while true, the learned-function calls
	 * cancel learning instead of acting.
	 */
	boolean learning = false;
	boolean learnAborted = false; 
	/**
	 * Set when learning starts and reset by onPacket; used to tell a genuine 30-second timeout
	 * from an early one.
	 */
	private long learnStartTime = 0;
	/**
	 * IR learning threads
	 */
	LearnThread learnThread = null;
	/**
	 * Started together with learnThread; stopLearnThreads cancels both.
	 */
	WaitLearnThread waitThread = null;
	FirmwareUpdateThread firmwareThread = null;

	/**
	 * Holds the pending one-minute firmware timeout; cancelFirmwareTimer nulls it so
	 * startFirmwareTimer can always schedule a fresh one.
	 */
	private Timer firmwareTimer = null;

	/**
	 * May be null; most methods check it and return an error code instead of touching the blaster.
	 */
	IrControlStub irBlaster;
	private String serverUrl = "";
    /**
     * Refreshed from the local database in getDeviceTypes and reset by selectRegion;
     * createSetupMap and isSetupMapAvailable do nothing useful while it is false.
     */
    private boolean setupMapsEnabled = false;
    
	/**
	 * Cached online token; clearAuthToken sets it to null, which authenticate treats like an empty
	 * token.
	 */
	private String authToken = "";
	private long authTime = 0;

	private BrandTranslator brandTranslator = null;
	private boolean deviceTypesLoaded = false;
	
	/**
	 * Registers itself with the device manager, sets the token verifier's window and interval,
	 * builds the brand translator from the stored brands file, then adds each element of tokens as
	 * an accepted app key. Every element must be a byte array, because each one is cast to byte[].
	 */
	public SetupService(DeviceManager deviceManager, IrControlStub irBlaster, int interval, int window, List tokens)
	{
		
		this.deviceManager = deviceManager;
		this.deviceManager.setSetupService(this);
		
		localDb = QuicksetService.getInstance();
		this.irBlaster = irBlaster;
		tokenVerifier.setWindow(window);
		tokenVerifier.setInterval(interval);
		logger = AppLogger.getInstance();

		serverUrl = new String(ActionNames.SERVER_URL);
		brandTranslator = new BrandTranslator();
		initTranslator();

		if(tokens != null) 
		{
			for(Object t : tokens) 
			{
				tokenVerifier.addToken((byte[])t);
			}
		}

	}	

	/**
	 * Replaces the stored device configuration with the given XML through the device manager and
	 * returns its result. Returns 1 unless the session is valid, the manager is ready and the
	 * array is non-empty.
	 */
	private int importConfig(long sessionId, String appKey, byte[] xml) 
	{
		int result= 1;
		logger.info("-- importing device configuration");
		if (validateSession(sessionId, appKey)) 
		{
			if (DeviceManager.isReady()) 
			{	
				if (xml != null && xml.length > 0) 
				{
					result = deviceManager.importConfig(xml);
					resultCode = result;
				}
			}
			else 
			{
				resultCode = ErrorCodes.servicesNotReady;
			}
		}
		logResultCode();
		
		return result;
	}
	
	/**
	 * Maps the SetupMap search state to the integer status returned to clients (Idle 0 up to
	 * PerfectMatch 7); the simulated setup path in reportTestResult uses the same numbers 2, 3 and
	 * 7 directly. An unhandled state is logged and reported as 0.
	 */
	private int getStatusCode(SetupMap device) 
	{
		SearchState s = device.getState();
		switch(s) 
		{
		case Idle:
			return 0;
		case Searching:
			return 1;
		case Candidate:
			return 2;
		case Failed:
			return 3;
		case FailedMaxTests:
			return 4;
		case BestMatch:
			return 5;
		case BestMatchMaxTests:
			return 6;
		case PerfectMatch:
			return 7;
		default:
			break;
		}
		
		logger.developer("--- Setup Map: unhandled status: {0}", s);
		return 0;
	}
	
	 
	/**
	 * Get all codeset numbers from online models
	 * @param brand
	 * @return
	 */
	private int getOnlineCodesetsByBrand(String brand) 
	{
		
		// Switches the session to the online source for this brand, fetches up to SEARCH_PAGE_SIZE
		// codeset ids and stores them in session.labels, returning their count.
		logger.debug("getOnlineCodesetsByBrand: " + brand);
		
		cancelIRLearning();

		// A true ready flag makes loadCodeset and the test-key methods download codesets instead
		// of reading the local database.
		session.ready = true;
		session.token = EMPTY;
		session.airConMode = true;
		session.busy = false;
		session.labels = EMPTY_STRINGS;
		session.url = brand;
		int region = localDb.getOnlineRegionCode();

		boolean valid = authenticate();
		String token = authToken;
		String server = serverUrl;
		
		if (valid)
		{
			String types = getDeviceTypesString();
			logger.developer("Online GetCodes: " + brand +" = " + region + " - " + types);
			
			int i = 0;
			
			// At most two requests: when the first answer is RETRY_RESULT, handleOnlineStatus has
			// cleared the token, authenticate logs in again and the loop repeats once; any other
			// status ends the loop.
			while (valid && i < 2) 
			{
				int status = 1;
				GetCodesResponse resp = OnlineApi.getCodes(server, region, types, brand, "", 0, SEARCH_PAGE_SIZE, token);
		        if (resp != null)
		        {
		        	logger.debug("Online GetCodes search result: " + resp.resultTotal);
		        	status = resp.GetCodesResponseResult;
		        	if (resp.GetCodesResponseResult == 0)
		        	{
		            	if (resp.resultTotal > 0)
		            	{
		            		// Copies the returned codeset ids in order, so a client's codeset
		            		// index later refers to this position in session.labels.
		            		session.labels = new String[resp.codes.length];
		            		int k = 0;
			        		for(String c: resp.codes) 
		        			{
		        				session.labels[k] = c;
		        				logger.developer(" Online codeset: " + c);
		        				k += 1;
		        			}
			        	}
		        		else
		        			logger.error(" Online codeset failed: " + resp.GetCodesResponseResult + " - " + resp.resultTotal);

			        	resultCode = 0;
		        	}
		        }
		        else
		        {
		        	resultCode = ErrorCodes.onlineServiceUnavailable;
		        	status = 1;
		        }
		        
		        handleOnlineStatus(status);
				if (status != RETRY_RESULT)
					break;
				
				valid = authenticate();
				i += 1;
			}
		}
		
		logResultCode();
		
		// Zero when nothing was found or the service failed, because labels was reset to the empty
		// array above.
		return session.labels.length;
	}
	
	/**
	 * Builds, stores and persists an AirCon device for a codeset and returns its client view, or
	 * null with resultCode set to an error. The codeset bytes come from the first source that
	 * works: the buffer already loaded for this code during testing, the local database (offline
	 * only), then an online download decoded from Base64.
	 */
	private AirConDevice createAirConDevice(String name, String brand, String model, String code) 
	{
		
		AirConDevice d = null;
		
		logger.debug("--- addAirConDeviceByCodeset: " + code +" - " + brand + " - " + name);
		
		byte[] buff = null;
		if (code != null && code.length() > 0)
		{
			try
			{		
				// Reuses the bytes loaded by getAirConTestKeysByIndex only when host matches this
				// code and a test handle exists, so a device added right after testing skips a
				// second load or download.
				if (session.host != null && session.host.compareTo(code) == 0 && session.handle != null && session.buffer != null)
					buff = session.buffer;
				else if (!session.ready)
				{
					buff = localDb.loadCodesetBinary(code);
					if (buff == null)
						logger.error(" ---- AC codeset not found in local DB: " + code);
				}
				
				// Also reached after a local miss, so an offline session still falls back to the
				// online service.
				if (buff == null)
				{
					String picks = downloadPicks(code);
					if (picks != null && picks.length() > 0)
						buff = Base64.decode(picks, Base64.DEFAULT);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.error(" ---- loading descriptor : " + ex.toString());
			}
		}

		// The engine parses the bytes into a descriptor that supplies the function list, version
		// and, when no brand was given, the brand name.
		if (buff != null && buff.length > 0) 
		{
			AcDescriptor descriptor = AirConEngine.getInstance().loadDescriptor(buff, code);
			if (descriptor != null)
			{
				List<AirConFunction> functions = descriptor.getFunctions();
				String brandName = brand;
				if (brand == null || brand.length() ==0)
					brandName = descriptor.brand;

				String modelName = model == null ? "" : model;
				String deviceName = name;
				// With no name the device is called "<brand> Aircon", for example "Brand Aircon"
				// when the descriptor brand is "Brand".
				if (name == null || name.length() ==0)
					deviceName = brandName + " " + "Aircon";
				
				ACDevice device = new ACDevice(0, deviceName, "Aircon", brandName, modelName, code);
				device.setFunctions(functions);
				device.setVersion(descriptor.version);
				device.data = buff;
				// Links the descriptor to the device so the engine keeps its state on the device
				// record.
				descriptor.stateStorage = device;

				this.resultCode = deviceManager.addDevice(device);
				deviceManager.saveAll();
				deviceManager.backupConfig();
				logResultCode();
				
				// Registered under the id the device holds after addDevice, so later sends for
				// this device find the descriptor.
				AirConEngine.getInstance().putDescriptor(device.id, descriptor);
				
				if (this.resultCode == 0)
					d = device.toAirConDevice();
			}
			else
			{
				this.resultCode = ErrorCodes.error;
				logResultCode();				
			}
		}
		else 
		{
			logger.error("--- no AirCon descriptor found for " + code);
			this.resultCode = ErrorCodes.error;
		}
		
		if (d == null)
			logResultCode();
		
		return d;
	}
	
	/**
	 * Stores a new IR device for a codeset and returns its client view, or null. The name is cut
	 * to 63 characters when longer than 64, and type, brand and model come from session.title,
	 * session.url and session.token as set by the preceding brand, search or codeset calls.
	 */
	private Device createIrDevice(String appKey, String code, String name) 
	{
		try 
		{
			//normalize name
			String s = name != null && name.length() > 64 ? name.substring(0, 63) : name;
			
			DeviceRecord device = new DeviceRecord(0, s, session.title, session.url, session.token, code); 
			
			// Clearing path keeps a later removeTempCodeset from removing the codeset that the new
			// device now uses.
			session.host = "";
			session.path = "";

			this.resultCode = deviceManager.addDevice(device);
			if (this.resultCode ==  0) 
			{
				//back up codeset assigned to the newly added device
				configureDevice(appKey, device);
				// Prunes blaster codesets that no stored device refers to; the new device's
				// codeset survives because it is now in the list.
				refreshIrDevices();

				// persist changed data
				deviceManager.saveAll();
				// Persists the device list and writes the backup only after the device is
				// configured, so the saved data includes its function ids.
				deviceManager.backupConfig();
				logResultCode();
				
				// Every exit returns the session to the local source, so the next codeset load
				// tries the database first.
				session.ready = false;
				
				return device.toDevice();
			}
		}
		catch (Exception ex) 
		{
			logger.logException(ex);
			this.resultCode = ErrorCodes.error;
			logResultCode();
		}
		
		session.ready = false;
		
		return null;
	}

	/**
	 * Advances the active SetupMap by one step and returns the next key to test. The candidate
	 * codeset is loaded onto the blaster only when the step has a known function id and a
	 * five-character codeset name; if the load fails, Status is forced to 3.
	 */
	private SetupMapResult moveToNextTest(String appKey) 
	{
		
		SetupMapResult resp = new SetupMapResult();

		SearchInfo info = session.device.nextStep();
		Integer fid = KeyLabelTable.findLabelId(info.functionName);
		String label = KeyLabelTable.getLabel(fid);

		resp.FunctionId = fid;
		resp.FunctionLabel = label;
		resp.Status = getStatusCode(session.device);
		resp.CurrentBestMatchCodeIndex = info.codeSetIndex;
		resp.CurrentCandidatesCount = session.device.getCandidateCount();
		resp.CurrentTestKeyIndex = session.device.getCharIndex();
		
		logger.info("--- Setup Map: moveToNextTest: " + info.state);				

		// Removes the previously tested codeset from the blaster when the search moves to a
		// different candidate, so only one temporary codeset stays installed.
		if (session.host != null && info.name.compareTo(session.host) != 0)
			removeTempCodeset();

		if (fid > 0 && info.name != null && info.name.length() == 5) 
		{
			if (loadCodeset(appKey, info.name, false, null))
			{
				session.path = session.host = info.name;
				session.offsets = irBlaster.getKeyCodes(session.host);
				// Remembered so testFunction sends this key while the SetupMap drives the test.
				setupFunctionId = fid;
			}
			else
			{
				logger.info("--- Setup Map: Failed to download code for " + info.name);
				resp.Status = 3;
			}
		}

		logger.developer("--- Setup Map: moved to next test: {0}, {1} -> {2}, {3}", info.name, info.functionName, fid, label);
		
		return resp;		
	}

	/**
	 * Runs the setup test without SetupMap data, trying the codesets in session.labels one at a
	 * time using that codeset's test keys. Returns null when codesetIndex is past the end or no
	 * test keys exist, which callers treat as having no more codesets.
	 */
	private SetupMapResult createSimulatedSetupMap(boolean clear, int codesetIndex) 
	{
		SetupMapResult resp = null;
		
		logger.debug("--- Setup Map: createSimulatedSetupMap...");

		session.release();

		// For example, with 12 labels, index 12 fails this check and the method returns null.
		if (session.labels != null && session.labels.length > 0 && codesetIndex < session.labels.length)
		{
			try 
			{
				TokenEncoder encoder = new TokenEncoder();
				// The app key passed on is generated from the token seed, not taken from the
				// client.
				if (session.title.compareTo("Aircon") == 0)
					getAirConTestKeysByIndex(encoder.encodeBase64(QSApp.getTokenSeed()), codesetIndex);
				else
					getTestKeys(encoder.encodeBase64(QSApp.getTokenSeed()), codesetIndex);
				
				if (session.data != null && session.data.length > 0)
				{
					resp = new SetupMapResult();
					
					if (clear)
					{
						// A fresh run forgets any earlier passing codeset and counts every label
						// as a candidate; otherwise the remaining count is labels.length -
						// sourceIndex, for example 12 - 4 = 8.
						session.targetIndex = -1;
						resp.CurrentCandidatesCount = session.labels.length;
					}
					else
						resp.CurrentCandidatesCount = session.labels.length - session.sourceIndex;
					
					// Every codeset starts at its first test key; status 1 matches Searching in
					// getStatusCode.
					session.selectedIndex = 0;
					resp.FunctionId = session.data[session.selectedIndex] & 0xFF;
					resp.FunctionLabel = session.hints[session.selectedIndex];
					resp.Status = session.stateIndex  = 1;
					
					// Reports the last codeset that passed a key, if any, otherwise the codeset
					// being tested.
					if (session.targetIndex >= 0)
						resp.CurrentBestMatchCodeIndex = session.targetIndex;
					else
						resp.CurrentBestMatchCodeIndex = session.sourceIndex;
					
					resp.CurrentTestKeyIndex = session.selectedIndex;
					logger.debug("--- Setup Map: createSimulatedSetupMap: " + resp.CurrentCandidatesCount + " - " + resp.CurrentBestMatchCodeIndex);
				}
				else
				{
					logger.error("--- No valid test keys for simulated setup map");
					resultCode = 1;
					resp = null;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				logger.error("--- createSimulatedSetupMap: " + ex.toString());
				resultCode = 1;
			}
		}
		
		return resp;	
	}
	
	/**
	 * Turns every character outside A-Z, a-z and 0-9 into an underscore, for example "Brand One"
	 * becomes "Brand_One"; null passes through as null.
	 */
	private String sanitizeName(String name) 
	{
		return name != null ? name.replaceAll("[^A-Za-z0-9]", "_") : null;
	}

	/**
	 * Collects distinct codeset ids for models of a brand that match a name in the local database,
	 * in first-seen order. By Java precedence the condition reads (models found) OR (online not
	 * allowed), so the online search is tried only when nothing matched locally and online access
	 * is allowed.
	 */
	private ArrayList findModelsLocal(int brandIndex, String name) 
	{
		ArrayList codes = new ArrayList();
		
		String[] models = localDb.getModels(brandIndex, name);
		if (models != null && models.length != 0 || !QSApp.isOnlineAllowed()) 
		{
			if (models != null) 
			{
				try 
				{
					// The fuzzy scores and getCodesets(i) both refer to the result of the
					// getModels call just made, so they must be read before any other model query.
					int[] fuzzyValues = localDb.getFuzzyValues(models.length); 
					
					for (int i = 0; i < models.length; i++) 
					{
						logger.developer("Model: " + models[i]);
						logger.developer("Model Match: " + models[i] + " - " + fuzzyValues[i]);
						
						// For up to 10 models, add all
						if(models.length <= 10 || fuzzyValues[i] >= MIN_FUZZY_VALUE) 
						{
							logger.developer("Add Model: " + models[i]);
							String[] cs = localDb.getCodesets(i);
							for(int k = 0; k < cs.length; k++) 
							{
								if(!codes.contains(cs[k])) 
								{
									codes.add(cs[k]);
								}
							}
						}
					}

					// For no match, show all models under current brand
					if (models.length > 0 && codes.size() == 0) 
					{
						// When more than ten models matched and none reached MIN_FUZZY_VALUE,
						// every matched model's codesets are used instead of returning nothing.
						for (int i = 0; i < models.length; i++) 
						{
							String[] cs = localDb.getCodesets(i);
							for(int k = 0; k < cs.length; k++) 
							{
								if(!codes.contains(cs[k])) 
								{
									codes.add(cs[k]);
								}
							}
						}
					}
					
					return codes;
				}
				catch(Exception ex) 
				{
					logger.logException(ex);
				}
			}
		} 
		else 
		{
			logger.debug("Model search has no result from local");
			// Uses the brand name stored by the caller in session.url, not brandIndex.
			codes = searchModelsOnline(session.url, name);
		}

		return codes;
	}

	/**
	 * Runs the online model search for a brand and returns the distinct codeset ids whose score is
	 * at least MIN_FUZZY_VALUE. Returns an empty list on any failure.
	 */
	private ArrayList searchModelsOnline(String brand, String model) 
	{
		ArrayList codes = new ArrayList();

		try 
		{
			logger.debug("Online model search....");
			ArrayList found = new ArrayList();
			
			boolean valid = authenticate();
			int i = 0;
			while (valid && i < 2) 
			{
				int status = 1;
				ModelSearchResponse resp = OnlineApi.modelSearch(serverUrl, localDb.getOnlineRegionCode(), getDeviceTypesString(), brand, model, MIN_FUZZY_VALUE, 0, SEARCH_PAGE_SIZE, authToken);
		        if (resp != null)
		        {
		            status = resp.ModelSearchExResult;
		        	logger.developer("Online model search result: " + resp.resultTotal);
		            // Models and codes are read as parallel arrays, so results are taken only when
		            // both exist and have the same length.
		            if (resp.models != null && resp.codes != null && resp.codes.length == resp.models.length)
		            {
		            	for(int k = 0; k < resp.models.length; k++) 
		            	{	
		            		logger.developer("online Model: " + resp.models[k] + " - " + resp.codes[k]);
		            		if(resp.fuzzyValues[k] >= MIN_FUZZY_VALUE && !found.contains(resp.codes[k])) 
		            		{
		            			found.add(resp.codes[k]);
		                    }		            	
		            	}
		            	
		            	// Marks the session online only when results were parsed, so later codeset
		            	// loads download them.
		            	session.ready = true;
		            }
		            
		            // busy marks the labels as model-search results; loadCodeset and getTestKeys
		            // use it to apply the blaster's model-search lock.
		            session.busy = true;
		            session.host = "";
		            session.path = "";
		            codes = found;
		        }
		        else
		        	status = 1;
	        
		        handleOnlineStatus(status);
				if (status != RETRY_RESULT)
					break;
				
				valid = authenticate();
				i += 1;
			}
		}
		catch (Exception ex) 
		{
			handleOnlineStatus(1);
			logger.logException(ex);
		}

		return codes;
	}

	/**
	 * Runs the online AirCon model search for the brand in session.url. Model names go to
	 * session.args and their codeset ids to session.labels at the same positions, which
	 * addAirConDevice relies on to map a chosen model back to its codeset.
	 */
	private void searchAirConModelsOnline(String model)
	{
		try
		{
			logger.debug("Online AirCon model search: " + getDeviceTypesString());
			
			session.args = EMPTY_STRINGS;
			session.labels = EMPTY_STRINGS;
			
			int region = localDb.getOnlineRegionCode();
			boolean valid = authenticate();
			// The same 'Z' type code is sent by getAirConBrandsOnline.
			String type = Character.toString('Z');
			int i = 0;
			while (valid && i < 2) 
			{
				int status = 1;
				ModelSearchResponse resp = OnlineApi.modelSearch(serverUrl, region, type, session.url, model, MIN_FUZZY_VALUE, 0, 0, authToken);
		        if (resp != null)
		        {
		        	logger.debug("Online model search result: " + resp.resultTotal);
		        	if (resp.models != null && resp.codes != null && resp.codes.length == resp.models.length)
	        		{
			        	for(int k = 0; k < resp.models.length; k++) 
		            	{		            		
		            		logger.developer("online Model: " + resp.models[k] + " - " + resp.codes[k]);
		            	}
			        	session.args = resp.models;
			        	session.labels = resp.codes;	
	        		}
	            	
		            status = resp.ModelSearchExResult;
		        	session.ready = true;
		        	session.busy = true;	        
		        	session.host = "";
		        	session.path = "";
		        }
		        else
		        {
		        	handleOnlineStatus(1);
		        	status = 1;
		        }
	        
		        handleOnlineStatus(status);
				if (status != RETRY_RESULT)
					return;
				
				valid = authenticate();
				i += 1;
			}
			
		}
		catch (Exception ex) 
		{
			resultCode = ErrorCodes.onlineAuthFailed;
			logger.logException(ex);
		}
	}
	
	public static boolean isFirmwareUpdating() 
	{
		return firmwareUpdating;
	}

    /**
     * Installs a codeset on the blaster and returns true once it is usable. "O0000" is accepted
     * without touching the blaster, a codeset already held in session.buffer is reused, and
     * otherwise the bytes come from the local database or the online service, depending on
     * session.ready. When device is given, it receives the bytes, the native library revision and,
     * for online codesets, a timestamp.
     */
    private boolean loadCodeset(String appKey, String codesetId, boolean backup, DeviceRecord device) 
    {
    	boolean result = false;
    	try
    	{
	    	if (irBlaster != null)
	    	{
				if (codesetId != null && "O0000".compareTo(codesetId) == 0)
				{
					result = true;
				}
				else
				{
					byte[] buff = null;
					
					// A codeset counts as loaded only when its bytes are still in session.buffer;
					// an earlier failed load leaves buffer null and goes down the fresh-load path
					// again.
					if (session.buffer != null && session.loadedCode != null && session.loadedCode.compareTo(codesetId) == 0)
					{
						if (!backup)
							result = true;
						else
						{
							//create codeset data backup for online codeset
							if (irBlaster.checkBlasterLocked())
							{
								// While the blaster is locked, an already loaded codeset is
								// accepted only if it is already installed; otherwise the call
								// returns false.
								if (irBlaster.isCodesetInstalled(codesetId) == 0)
									return true;
								
								logger.error("IR Blaster is locked by reaching model search limit!");
								return result;
							}
							
							if (session.buffer == null)
							{
								if (session.ready)
								{	
									logger.developer("online download code: " + codesetId);	
									String picks = downloadPicks(codesetId);
									if (picks != null && picks.length() > 0)
										buff = Base64.decode(picks, Base64.DEFAULT);
								}
								else
									buff = localDb.getCodesetBinary(appKey, codesetId);			
								session.buffer = buff;
							}
							
							// Local codesets need no second download when a device is backed up,
							// so only an online codeset continues to the re-install below.
							if (session.buffer == null || !session.ready)
							{
								result = true;
							}
							else
							{
								// Counts the backed-up online codeset as a model search, then
								// clears the low bit of the first byte that the fresh-load path
								// set and re-installs the codeset with that change.
								deviceManager.recordModelSearch(true);
								session.buffer[0] &= ~1;
								irBlaster.removeCode(codesetId);
	
								if (irBlaster.downloadCodesetData(codesetId, session.buffer) == 0)
									result  = true;
								else
									result  = false;
							}
						}
					}
					else
					{
						// loadedCode is recorded before the load is attempted, so a later call for
						// the same id finds a matching name but a null buffer and tries again.
						session.buffer = null;
						session.loadedCode = codesetId;

						logger.developer("load code: " + codesetId);
						 
						// Offline sessions try the local database and fall back to the online
						// service; online sessions always download.
						if (!session.ready)
						{
							buff = localDb.getCodesetBinary(appKey, codesetId);
							if (buff == null)
							{
								logger.developer("online download code: " + codesetId);	
								String picks = downloadPicks(codesetId);
								if (picks != null && picks.length() > 0)
									buff = Base64.decode(picks, Base64.DEFAULT);
							}
						}
						else
						{
							logger.developer("online download code: " + codesetId);	
							String picks = downloadPicks(codesetId);
							if (picks != null && picks.length() > 0)
								buff = Base64.decode(picks, Base64.DEFAULT);
						}
						
						session.buffer = buff;
						
						if (buff != null && buff.length > 0)
						{
							logger.developer("Codeset binary: " + buff.length);
							
							//By default, send HEX commands. 
							buff[0] |= 1;
							
							// If the download to the blaster fails, the codeset still counts as
							// loaded when the blaster reports it as already installed.
							if (session.buffer != null && irBlaster.downloadCodesetData(codesetId, session.buffer) == 0)
								result = true;
							else if (irBlaster.isCodesetInstalled(codesetId) == 0)
								result = true;
							else
								result = false;
						}
						else
							result = false;
					}

					// Receives the buffer even when the load failed, so it may be null.
					if (device != null)
					{
						device.data = session.buffer;
						device.version = QSNativeLib.QSgetRev();
						if (session.ready)
							device.timestamp = System.currentTimeMillis();
					}
				}
			}
	    	else
	    		result = false;
	    }
	    catch (Exception ex)
	    {
			logger.logException(ex);
		}
		
		return result;
	}
	
    
	/**
	 * Returns the stored device configuration as XML bytes, or an empty array when the session is
	 * invalid or the device manager is not ready.
	 */
	private byte[] exportConfig(long sessionId, String appKey) {
		byte[] xml = new byte[0];
		logger.info("-- exporting device configuration");
		if (validateSession(sessionId, appKey)) 
		{
			if (DeviceManager.isReady()) 
			{
				xml = deviceManager.getDevicesXml(false);
				resultCode = 0;
			}
			else 
			{
				resultCode = ErrorCodes.servicesNotReady;
			}
		}
		logResultCode();
		return xml;
	}

	/**
	 * Reads the setup map stored under "<sanitized brand>_<suffix>", for example "Brand_One_T" for
	 * brand "Brand One" and suffix "T". Returns null when the read throws.
	 */
	private byte[] loadSetupMapData(String id, String suffix) 
	{
		byte[] data = null;
		
		try 
		{
			String map = String.format("%s_%s", sanitizeName(id), suffix);
			logger.debug("--- checking setup map: " + map);
			data = QSNativeLib.QSreadSetupMapDataDirect(map);
			logger.debug("--- setup map size: " + (data != null ? data.length : 0));
		}
		catch(Exception ex) 
		{
			logger.error(ex.toString());
		}
		return data;
	}
	
	/**
	 * Requests a garbage collection and then logs free, total and used heap in KB (used = total -
	 * free); returns -1 if the runtime query throws.
	 */
	public static long logMemoryUsage() 
	{
		long used = -1;
		long total = 0;
		long free = 0;
		
		System.gc();
		
		try 
		{
			Runtime rt = Runtime.getRuntime();
			free =  rt.freeMemory() / 1024;
			total = rt.totalMemory() / 1024;
			used = total - free ;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		AppLogger logger = AppLogger.getInstance();
		logger.developer(String.format("##### Memory Usage: Free=%dKB, Total=%dKB, Used=%dKB",free, total, used));
		return used;
	}
	
	/**
	 * Merges the brand lists of every device type in the chosen category into one CodeSet per
	 * trimmed brand name. Each CodeSet records, per type index, where that brand sits in that
	 * type's list; for example a brand at position 3 for type A and 7 for type B yields entries
	 * {A:3, B:7}. The merged list is cached in session.cache under the category name and also left
	 * in session.pending.
	 */
	private String[] getCombinedBrands(int deviceTypeIndex) 
	{
		int typeIndex;
		Hashtable brandSets;
		StringBuilder info;
		logger.info("--- Get Combined Brands ----");
		
		String[] names = EMPTY_STRINGS;
		
		if(deviceTypeIndex >= 0 && deviceTypeIndex < CodeIds.DEVICE_TYPES.size()) 
		{
	 		session.type = CodeIds.DEVICE_TYPES.get(deviceTypeIndex);
	 		session.pending = (ArrayList)session.cache.get(session.type.name);

	 		if (session.pending == null)
	 		{
		 		brandSets = new Hashtable();
		 		session.pending = new ArrayList();
		 		
		 		for(String deviceType : session.type.codes) 
		 		{
		 			typeIndex = CodeIds.findTypeIndex(deviceType);

		 			String[] brands = localDb.getBrands(session.types[typeIndex], EMPTY);
		 			
		 			if(brands != null) 
		 			{
		 				logger.developer(" --- Brands total count from DB = " + brands.length);
		
		 	    		for(int i = 0; i < brands.length; i++) 
		 	    		{
		 	    			boolean include = true;
		 	    			String brand = brands[i].trim();
		 	    			
		 	    			//exclude "no brand" and related derivatives in codeset filter
		 	    			if (QuicksetService.getRegion() != 7 && QuicksetService.getRegion() != 9 && brand.toLowerCase(Locale.US).startsWith(NO_BRAND_NAME))
		 	    			{
		 	    				// Skipped in every region except 7 and 9.
		 	    				logger.info(" ----- EXCLUDE: " + brand);
		 	    				include = false;
		 	    			}
		 	    			
		 	    			if (include)
		 	    			{
			 	    			CodeSet cs = (CodeSet)brandSets.get(brand);
			 	    			CodeKey ck = new CodeKey(i, typeIndex);
			 	    			//first we create brand
			 	    			if(cs == null) 
			 	    			{
			 	    				cs = new CodeSet(brand);
			 	    				brandSets.put(brand, cs);
			 	    				session.pending.add(cs);
			 	    			}
			 	    			//then update codeset per device type
			 	    			cs.entries.put(typeIndex, i);
			 	    			cs.addIfAbsent(ck);
		 	    			}
		 	    		}
		 			}
		 		}
	 		
		 		// Sorting after caching still sorts the cached copy, because both refer to the
		 		// same list object.
		 		session.cache.put(session.type.name, session.pending);
		 		Collections.sort(session.pending, new NameComparator());
	 		}
	 		else
	 		{
	 			logger.developer("    --- Retrieve brands from cached data --- ");
	 		}
	 		
	 		info = new StringBuilder();
	 		names = new String[session.pending.size()];
	 		for(int i = 0; i < session.pending.size(); i++) 
	 		{
	 			CodeSet cs = (CodeSet) session.pending.get(i);
	 			names[i] = cs.name;
	 			info.append(cs.name + ",");
	 			logger.developer("    --- " + names[i] + " - " + cs.entries.size());
	 		}
	 		logger.developer("--- Included Brands: " + info.toString());
	 		
	 		logger.info("    --- Retrieve total brands: " + names.length);
	 		
	 		// An invalid deviceTypeIndex skips this block, returns an empty array and leaves
	 		// resultCode unchanged.
	 		resultCode = 0;
		}
		
		System.gc();
 		return names;
	}

	
	/**
	 * Fetches AirCon brand names online, filtered by prefixName, with the same two-attempt retry
	 * as the other online calls; returns an empty array on failure.
	 */
	private String[] getAirConBrandsOnline(String prefixName){
		
		String[] names = EMPTY_STRINGS;
		logger.debug("Online AirCon GetBrands");
		
		boolean valid = authenticate();
		if (valid)
		{
			int status = 0;
			int i = 0;
			
			while (valid && i < 2) 
			{
				try
				{
		            GetBrandsResponse resp = OnlineApi.getBrands(serverUrl, localDb.getOnlineRegionCode(), String.valueOf('Z'), prefixName, 0, 0, authToken);
		            if (resp != null)
		            {
		            	logger.debug(" get aircon brands: " + resp.GetBrandsResponseResult + " - " + resp.resultTotal);
		            	
		            	status = resp.GetBrandsResponseResult;
		            	if (resp.GetBrandsResponseResult == 0 && resp.resultTotal > 0 && resp.brands != null)
			            	names = resp.brands;
		            }
		            else
		            {
		            	logger.error("Onlie authentication failed: cannot access server");
			            status = 1;
		            }
		            
		            handleOnlineStatus(status);
					if (status == RETRY_RESULT)
					{
						valid = authenticate();
						i += 1;
					}
					else
						break;
				}
				catch(Exception e)
				{
					logger.error(e.toString());
					handleOnlineStatus(1);
					break;
				}
			}
		}

		return names;
	}

	/**
	 * Loads the codeset at codeIndex onto the blaster and picks the keys to test. session.data
	 * receives the key ids and session.hints their labels at the same positions; testFunction and
	 * the setup-map methods index into these arrays. sourceIndex and host are updated to this
	 * codeset even when no keys are found.
	 */
	private String[] getTestKeys(String appKey, int codeIndex) 
	{
		List ids = null;
		
		logger.info(" --Get test key for index: " + codeIndex);

		session.hints = new String[0];
		session.data = new byte[0];

		session.release();
		
		session.buffer = null;
		session.loadedCode = EMPTY;
		session.selectedIndex = -1;
		session.sourceIndex = codeIndex;
		
		if (codeIndex >= 0 && codeIndex < session.labels.length) 
		{
			session.host = session.labels[codeIndex];

			// Get always top keys
			byte[] topKeys = CodeIds.getCodeBytes(session.host);

			// Get other secondary keys if exist
			byte[] secondaryKeys = CodeIds.getBlasterCodes(session.host);

			// Only projector categories pass their active flag to getCodeSet; every other type
			// passes false.
			boolean exclude = session.type != null && session.type.type == DeviceKind.Projector ? session.type.active : false;
			byte[] extraKeys = CodeIds.getCodeSet(session.host, exclude);

			
			int len = secondaryKeys != null && secondaryKeys.length > 0 ? secondaryKeys.length : 0;
			// Candidate order is top keys, then secondary keys, then extra keys; the output keeps
			// this priority.
			byte[] keys = new byte[(extraKeys != null ? extraKeys.length : 0) + (len + topKeys.length)];
			System.arraycopy(topKeys, 0, keys, 0, topKeys.length);
			int p = topKeys.length;
			if (secondaryKeys != null) {
				System.arraycopy(secondaryKeys, 0, keys, p, secondaryKeys.length);
				p += secondaryKeys.length;
			}
			
			if (extraKeys != null) {
				System.arraycopy(extraKeys, 0, keys, p, extraKeys.length);
			}

			if (irBlaster != null)
			{				
				logger.developer("test code: " + session.host);

				removeTempCodeset();
				
				// session.path marks the codeset as temporary, so the next removeTempCodeset takes
				// it off the blaster unless a stored device uses it.
				if (loadCodeset(appKey, session.host, false, null))
					session.path = session.host;
				else if (irBlaster.checkBlasterLocked() && session.busy)
				{
					// A failed load during a model search with the blaster locked ends the call
					// with an empty list and modelSearchLocked.
					resultCode = ErrorCodes.modelSearchLocked;
					logResultCode();
					
					session.hints = EMPTY_STRINGS;
					
					return session.hints;
				}
				
				session.offsets = irBlaster.getKeyCodes(session.host);

				ids = irBlaster.getKeyMap(session.host);
				
				if (ids != null)
				{
					if (ids.size() > 0)
					{	
						List merged = new ArrayList();
						
						// Keeps candidate keys the codeset actually defines, without duplicates,
						// and stops after topKeys.length of them. For example, top keys [A,B,C],
						// secondary [D] and a codeset map {B,C,D} give [B,C,D].
						for(byte i : keys) 
						{
							if(ids.contains(i) && !merged.contains(i)) 
							{
								int key = (i & 0xFF);
								merged.add(Byte.valueOf(i));
								logger.developer("\tAdd Test Key: " + KeyLabelTable.getLabel(key) + "(" + key + ")");
							}

							if(merged.size() == topKeys.length)
								break;
						}
						
						logger.developer("\t--- Total test Keys: " + merged.size());
						
						if (merged.size() >= 0)
						{
							session.hints = new String[merged.size()];
							session.data = new byte[merged.size()];
							
							for(int i = 0; i < merged.size(); i++) {
								session.data[i] = (Byte) merged.get(i);
								int k = session.data[i] & 0xFF;
								session.hints[i] = KeyLabelTable.getLabel(k);
							}
							
							resultCode = 0;
						}
					}
				}
				else if (QSApp.isSimulationEnabled())
				{
					// With simulation enabled and no key map, every candidate key is used
					// unfiltered.
					session.hints = new String[keys.length];
					session.data = new byte[keys.length];
					
					for(int i = 0; i < keys.length; i++) {
						session.data[i] = keys[i];
						int k = session.data[i] & 0xFF;
						session.hints[i] = KeyLabelTable.getLabel(k);
					}
					
					resultCode = 0;
				}
				else
				{
					logger.error("\tNo key map found for : " + session.host);
				}
			}
			else if (QSApp.isSimulationEnabled())
			{
				session.hints = new String[keys.length];
				session.data = new byte[keys.length];
				
				for(int i = 0; i < keys.length; i++) {
					session.data[i] = keys[i];
					int k = session.data[i] & 0xFF;
					session.hints[i] = KeyLabelTable.getLabel(k);
				}
				
				resultCode = 0;
			}
			
			logResultCode();
			
			if (session.hints == null || session.hints.length == 0)
			{
				logger.error("\tNo test keys found for: " + session.host);
				
				if (ids != null && ids.size() > 0)
				{
					// try to select test keys from functions 
					logger.info("\t Selecting test keys from functions...");
					
					// When no candidate matched, the first keys of the codeset's own map are used,
					// at most as many as there are top keys; for example, 3 top keys and a
					// 10-entry map give 3 keys.
					int count = Math.min(topKeys.length, ids.size());
					session.hints = new String[count];
					session.data = new byte[count];
					
					for(int i = 0; i < count; i++) {
						session.data[i] = (Byte) ids.get(i);
						int k = session.data[i] & 0xFF;
						session.hints[i] = KeyLabelTable.getLabel(k);
					}
					
					resultCode = 0;
				}
				else
				{
					logger.error("\t No Key Map found!!");
					session.hints = EMPTY_STRINGS;
				}
			}

			if (session.hints != null) 
			{
				logger.info(" -- Test keys: " + session.hints.length);
			} 
			else 
			{
				session.hints = EMPTY_STRINGS;
			}
			
			return session.hints;
		}
		
		return session.hints;
	}

	/**
	 * AirCon version of getTestKeys: loads the codeset into an AirCon descriptor, builds a
	 * temporary ACDevice around it and keeps both in session.handle so testFunction can send
	 * AirCon patterns. The test keys are the top keys that appear in that device's function map.
	 * An invalid index sets an error and returns the emptied arrays.
	 */
	private String[] getAirConTestKeysByIndex(String appKey, int codeIndex)
	{
		logger.info(" --Get Aircon test key for index: " + codeIndex);
		
		session.hints = new String[0];
		session.data = new byte[0];
		session.offsets = null;
		
		session.release();
		
		session.selectedIndex = -1;
		session.sourceIndex = codeIndex;
		
		if (codeIndex >= 0 && codeIndex < session.labels.length)
		{
			session.buffer = null;
			session.host = session.labels[codeIndex];
			
			byte[] topKeys = CodeIds.getCodeBytes(session.host);
			byte[] buff = null;
			
			if (session.host != null && session.host.length() > 0)
			{
				try
				{
					session.airConMode = true;
					// A new handle per call drops the previous test device, so only the latest
					// codeset is testable.
					session.handle = new SessionHandle();
					
					// Offline sessions try the local database first; online sessions, or a local
					// miss, download the codeset.
					if (!session.ready)
					{
						buff = localDb.loadCodesetBinary(session.host);
						if (buff == null)
							logger.error(" ---- AC codeset not found in local DB: " + session.host);
					}
					
					if (buff == null)
					{
						String picks = downloadPicks(session.host);
						if (picks != null && picks.length() > 0)
							buff = Base64.decode(picks, Base64.DEFAULT);
					}
					
					if (buff != null && buff.length > 0)
					{
						session.handle.info = AirConEngine.getInstance().loadDescriptor(buff, session.host);
						if (session.handle.info != null)
						{
							logger.debug(" ---- Download: " + session.host);
							session.buffer = buff;
							List<AirConFunction> functions = session.handle.info.getFunctions();
							session.handle.connection = new ACDevice(0, "", "Aircon", "", "", session.host);
							session.handle.connection.setFunctions(functions);
							session.handle.connection.setVersion(session.handle.info.version);
							session.handle.connection.data = buff;
							session.handle.info.stateStorage = session.handle.connection;
							// Registers the temporary device's descriptor, makes it the current
							// one and broadcasts state, so key sends during testing use this
							// codeset.
							AirConEngine.getInstance().putDescriptor(session.handle.connection.id, session.handle.info);
							AirConEngine.getInstance().setDescriptor(session.handle.connection.id, session.handle.info);
							AirConEngine.getInstance().broadcastStates();
						}
						else
						{
							resultCode = ErrorCodes.error;
						}
					}
					else
					{
						logger.error(" ---- codeset not found: " + session.host);
						resultCode = ErrorCodes.error;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					logger.error(" ---- loading descriptor : " + ex.toString());
				}
			}
			
			if (session.handle != null && session.handle.connection != null)
			{
				logger.developer("test code: " + session.host);
				
				List merged = new ArrayList();
				Set functionIds = session.handle.connection.functionMap.keySet();
				// Top keys are filtered by whether their numeric id is in the function map; for
				// example, top key ids [1,2,3] against a map holding 2 and 3 give [2,3].
				for (byte i : topKeys)
				{
					int key = i & 0xFF;
					if (functionIds.contains(key) && !merged.contains(i))
					{
						merged.add(Byte.valueOf(i));
						logger.developer("\tAdd Test Key: " + KeyLabelTable.getKey(key) + "(" + key + ")");
					}
					
					if (merged.size() == topKeys.length)
						break;
				}
				
				logger.developer("\t--- Total test Keys: " + merged.size());
				
				if (merged.size() >= 0)
				{
					session.hints = new String[merged.size()];
					session.data = new byte[merged.size()];
					
					for (int i = 0; i < merged.size(); i++) {
						session.data[i] = (Byte) merged.get(i);
						int k = session.data[i] & 0xFF;
						session.hints[i] = KeyLabelTable.getKey(k);
					}
					
					resultCode = 0;
				}
			}
			
			logResultCode();
			
			if (session.hints == null || session.hints.length == 0)
			{
				logger.error("\tNo test keys found for: " + session.host);
				session.hints = EMPTY_STRINGS;
			}
			
			if (session.hints != null)
			{
				logger.info(" -- Test keys: " + session.hints.length);
			}
			else
			{
				session.hints = EMPTY_STRINGS;
			}
			
			return session.hints;
		}
		
		logger.error(" ---- Invalid codeset index: " + codeIndex);
		resultCode = ErrorCodes.error;
		logResultCode();
		
		return session.hints;
	}

	/**
	 * Runs the online model search for a brand and model text and returns the model names. Their
	 * codeset ids go to session.labels at the same positions, so index i in the returned array
	 * matches label i. No local score filter is applied here, unlike searchModelsOnline.
	 */
	private String[] searchOnlineModels(String brand, String model) {
		String[] names = EMPTY_STRINGS;
		
		boolean valid = authenticate();
		String token = authToken;
		String server = serverUrl;
		
		try
		{
			logger.debug("Online model search: " + brand + " - " + model);
			
			session.args = EMPTY_STRINGS;
			session.labels = EMPTY_STRINGS;
			
			int i = 0;
			while (valid && i < 2) 
			{
	            int status = 1;
	            ModelSearchResponse resp = OnlineApi.modelSearch(server, localDb.getOnlineRegionCode(), getDeviceTypesString(), brand, model, MIN_FUZZY_VALUE , 0, SEARCH_PAGE_SIZE, token);
	            
		        if (resp != null)
		        {
		        	logger.developer("Online model search result: " + resp.resultTotal);
		            status = resp.ModelSearchExResult;
		            if (resp.ModelSearchExResult == 0 && resp.models != null)
		            {
		            	names = resp.models;
		            	session.args = names;
		            	session.labels = resp.codes;	
		            	
		            	try
		            	{
		            		for(int k = 0; k < resp.models.length; k++) 
		            			logger.developer("Model: " + resp.models[k] + " - " + resp.fuzzyValues[k] + " - " + resp.codes[k]);
		            	}
		            	catch(Exception ex) 
		            	{
		            		handleOnlineStatus(1);
		            		logger.logException(ex);
		            	}
		            	
		            	session.ready = true;
		            	session.busy = true;
		            	session.host = "";
		            	session.path = "";
		            }
		        }
		        else
		        	status = 1;
	        
		        handleOnlineStatus(status);
				if (status != RETRY_RESULT)
					break;
				
				valid = authenticate();
				i += 1;
			}		
		}
		catch (Exception ex) 
		{
			handleOnlineStatus(1);
			logger.logException(ex);
		}

		return names;
	}
	
	/**
	 * Online model search for the brand at index, using the top-brand list when session.connected
	 * is set and the full list otherwise. The model text must have at least two characters and
	 * must not be null, and the call refuses to run while the blaster is locked. The model text is
	 * kept in session.token for the device that may be added later.
	 */
	private String[] searchOnlineModelsByBrand(long sessionId, String appKey, int index, String model)
	{
		logger.info("    --- Online search models by Brand: " + index + " - " + model);
		
		if (checkServiceState() == 0)
		{
			String[] brands = session.names;
			if (session.connected)
				brands = session.codes;
			
			if (validateSession(sessionId, appKey) && isValidIndex(brands, index) && model.length() >= 2)
			{
				cancelIRLearning();
				
				if (isIrBlasterLocked())
				{
					resultCode = ErrorCodes.modelSearchLocked;
					logResultCode();
					return EMPTY_STRINGS;
				}
				
				session.busy = true;
				session.token = EMPTY;
				session.url = brands[index];
				
				resultCode = 0;
				
				logger.info("    --- Online search models by Brand: " + session.url + " - " + model);
				
				String[] models = searchOnlineModels(session.url, model);
				session.host = EMPTY;
				session.token = model;
				
				logResultCode();
				return models;
			}
			
			resultCode = 1;
			logger.error("searchOnlineModelByBrand API is not supported.");
			resultCode = 1;
		}
		
		logResultCode();
		
		return EMPTY_STRINGS;
	}
	
	/**
	 * Fetches brand names online for the device type selected by session.mode, filtered by
	 * prefixName, and marks the session online first so later codeset loads download.
	 */
	private String[] getOnlineBrands(String prefixName)
	{
		String[] names = EMPTY_STRINGS;
		logger.debug("Online GetBrands");
		
		boolean valid = authenticate();
		if (valid)
		{
			try
			{
				session.ready = true;
				
				int i = 0;
				while (valid && i < 2)
				{
					int status;
					GetBrandsResponse resp = OnlineApi.getBrands(serverUrl, localDb.getOnlineRegionCode(), CodeIds.getTypeCodesByIndex(session.mode), prefixName, 0, 0, authToken);
					if (resp != null)
					{
						status = resp.GetBrandsResponseResult;
						if (resp.resultTotal > 0 && resp.brands != null)
							names = resp.brands;
						
						logger.debug("Online GetBrands - " + resp.resultTotal + " = " + resp.GetBrandsResponseResult);
					}
					else
					{
						logger.error("Onlie authentication failed: cannot access server");
						status = 1;
					}
					
					handleOnlineStatus(status);
					if (status != RETRY_RESULT)
						return names;
					
					valid = authenticate();
					i += 1;
				}
			}
			catch (Exception e)
			{
				logger.error(e.toString());
				handleOnlineStatus(1);
			}
		}
		else
		{
			logger.error("Online AirCon GetBrands - FAILED ");
		}
		
		return names;
	}
	
	/**
	 * Downloads one codeset as a Base64 string, or returns an empty string on failure. The first
	 * character of the code is sent as its type; an empty code makes substring throw, and the
	 * catch then returns the empty string.
	 */
	private String downloadPicks(String code)
	{
		String picks = "";
		logger.debug("Online download: " + code);
		
		boolean valid = authenticate();
		String token = authToken;
		String server = serverUrl;
		
		if (valid)
		{
			try
			{
				resultCode = 1;
				
				int i = 0;
				while (valid && i < 2)
				{
					int status;
					// Every attempt reuses the token and server read before the loop.
					GetPicksResponse resp = OnlineApi.getPicks(server, code.substring(0, 1), code, token);
					if (resp != null)
					{
						logger.debug("Online GetPicks - " + resp.GetPicksResult);
						status = resp.GetPicksResult;
						if (resp.GetPicksResult == 0)
						{
							if (resp.picks != null && resp.picks.length() > 0)
							{
								picks = resp.picks;
								logger.developer("Online GetPicks - " + resp.GetPicksResult + ", Data = " + resp.picks);
							}
							resultCode = 0;
						}
					}
					else
					{
						handleOnlineStatus(1);
						status = 1;
					}
					
					handleOnlineStatus(status);
					if (status != RETRY_RESULT)
						return picks;
					
					valid = authenticate();
					i += 1;
				}
			}
			catch (Exception e)
			{
				logger.error(e.toString());
			}
		}
		
		return picks;
	}
	
	/**
	 * Prepares the session for a real setup-map run: removes any temporary codeset, switches to
	 * the local source and drops the loaded buffer so moveToNextTest loads each candidate afresh,
	 * then records the brand name. In combined mode the index refers to session.pending; otherwise
	 * it refers to the top-brand or full brand list.
	 */
	private void configureSetupMapRoute(int brandIndex)
	{
		removeTempCodeset();
		
		session.host = "";
		session.path = "";
		session.ready = false;
		session.loadedCode = null;
		session.buffer = null;
		
		if (session.combined)
		{
			session.selectedBrand = (CodeSet) session.pending.get(brandIndex);
			session.url = session.selectedBrand.name;
		}
		else
		{
			String[] brands = session.connected ? session.codes : session.names;
			session.url = brands[brandIndex];
		}
		
		logger.developer("--- Configured setup map route for brand " + session.url);
	}
	
	/**
	 * Joins the type codes of the selected category with commas, for example ["A","B","C"] gives
	 * "A,B,C". Without a category it asks CodeIds for the codes of session.title.
	 */
	private String getDeviceTypesString()
	{
		String res = "";
		if (session.type != null)
		{
			StringBuilder sb = new StringBuilder();
			// Counting i down from the array length adds a comma after every code except the last.
			int i = session.type.codes.length;
			for(String t:  session.type.codes) 
			{
				sb.append(t);
				if(--i > 0) 
				{
					sb.append(",");
				} 
			}
			res = sb.toString();
		}
		else
			res = CodeIds.getTypeCodesByName(session.title);
		
		logger.info("--- devuce types: " + res);
		
		return res;
	}

	/**
	 * Rebuilds the brand translator from the stored brands file; a language string is passed only
	 * in region 8 and only when the file exists, otherwise "".
	 */
	private void initTranslator()
	{
		brandTranslator = new BrandTranslator();
		
		byte[] data = deviceManager.readBrandsFile();
		
		String lang = "";
		if (data != null && QuicksetService.getRegion() == 8)
			lang = deviceManager.getService().getResources().getString(com.elvora.quicksetsdk.zte.R.string.Language_Chinese);
		
		brandTranslator.parse(data, lang);
	}
	
	

	/**
	 * Takes the codeset in session.path off the blaster unless a stored device uses it. path is
	 * cleared even when removal throws, so a codeset is never removed twice.
	 */
	private void removeTempCodeset()
	{
		try
		{
			if (session.path != null && session.path.length() > 0)
			{
				if (!deviceManager.containsDeviceName(session.path))
				{
					logger.info("Remove: " + session.path);
					irBlaster.removeCode(session.path);
				}
			}
		}
		catch(Exception ex)
		{
			logger.logException(ex);
		}
		session.path = EMPTY;		
	}
	
	/**
	 * beginBroadcast must be paired with finishBroadcast; a RemoteException from one callback is
	 * logged and the loop moves on to the next.
	 */
	final void notifyLearnIRReady(int learnStatus)
	{
		if(learnIRCallbacks != null) 
		{
			int len = learnIRCallbacks.beginBroadcast();
			logger.info("Notify IR Learning ready status : " + learnStatus );
			for(int i = 0; i < len; i++) 
			{
				try 
				{
                    ((ILearnIRStatusCallback) learnIRCallbacks
							.getBroadcastItem(i)).learnIRReady(learnStatus);
                }
				catch (RemoteException e) 
				{
					e.printStackTrace();
					logger.logException(e);
				}
			}
			
			learnIRCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Ends a firmware update: cancels the timeout, clears all blaster codesets when the status is
	 * non-zero, and notifies and then drops the per-update callbacks. Clearing firmwareUpdating
	 * reopens onTransact to normal calls and lets updateFirmware start a new update.
	 */
	final void notifyFirmwareFinished(int statusCode)
	{
		cancelFirmwareTimer();
		
		if(statusCode != 0)
		{
			try 
			{
				logger.info("Master reset IR Blaster.");
				irBlaster.clearAllCodes();
			} 
			catch (Exception e) 
			{				
				e.printStackTrace();
				logger.logException(e);
			}
		}
		
		if(firmwareCallbacks != null) 
		{
			logger.info("Notify firmware update event:" );
			int len = firmwareCallbacks.beginBroadcast();
			for (int i = 0; i < len; i++) 
			{
				try 
				{
					((IFirmwareUpdateCallback) firmwareCallbacks
							.getBroadcastItem(i)).updateFinished(statusCode);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					logger.logException(e);
				}
			}
			firmwareCallbacks.finishBroadcast();
			firmwareCallbacks.kill();
			firmwareCallbacks = null;
		}

		firmwareUpdating = false;
		firmwareThread = null;
	}
	
	/**
	 * Returns true when a learning run is in progress, and starts a StopLearningThread only when
	 * that run has not already been aborted. Clears any held learned data whenever the blaster
	 * reports learning as active.
	 */
	private boolean cancelIRLearning()
	{
		if(irBlaster != null && irBlaster.isLearningActive())
		{
			session.response = null;
			//Stop learning in other thread
			if(learning && !learnAborted) 
			{
				new StopLearningThread(this).start();
				return true;
			}
			
			if(learning)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Cancels the learning and wait threads if they are still alive; each cancel is guarded
	 * separately so a failure in one does not skip the other.
	 */
	final void stopLearnThreads()
	{
		try
		{
			if(learnThread != null && learnThread.isAlive())
			{
				learnThread.cancelLearning();
				learnThread = null;
			}
		}
		catch(Exception ex) 
		{
			logger.error(ex.toString());
		}
		
		try
		{
			if(waitThread != null && waitThread.isAlive()) 
			{
				waitThread.cancelWait();
				waitThread = null;
			}
		}
		catch(Exception ex) 
		{
			logger.error(ex.toString());
		}
	}
	
	/**
	 * Unlike notifyFirmwareFinished, the callback list is kept so later progress and the final
	 * event can still be sent.
	 */
	final void notifyFirmwareProgress(int progress)
	{
		if(firmwareCallbacks != null) 
		{
			logger.info("Notify firmware update event:" );
			int len = firmwareCallbacks.beginBroadcast();
			for (int i = 0; i < len; i++) 
			{
				try 
				{
					((IFirmwareUpdateCallback) firmwareCallbacks
							.getBroadcastItem(i)).updateProgress(progress);
				}
				catch (Exception e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
			firmwareCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Returns true when an online token is available. A token younger than AUTH_VALID_MS is reused
	 * without a network call. Otherwise a device id is computed from the MAC address (or from a
	 * decoded device key when Build.MANUFACTURER matches the literal checked here), sent with the
	 * decoded OEM id, and a successful answer stores the new token and its time.
	 */
	private boolean authenticate()
	{
		boolean valid;
		if (authToken != null && authToken.length() > 0 && System.currentTimeMillis() - authTime < AUTH_VALID_MS)
		{
			valid = true;
		}
		else
		{
			valid = false;
			try
			{
				// computeAuthId writes the id into this buffer and returns its length; a length of
				// 0 or less fails authentication without a network call.
				byte[] buff = new byte[500];
				byte[] vectorData = Decoder.decode(OnlineApi.AUTH_VECTOR);
				String vector = new String(vectorData);
				int len = ActionNames.computeAuthId(vector,
						Build.MANUFACTURER.compareToIgnoreCase("lge") != 0
						? DeviceInfo.getMacAddress() != null ? DeviceInfo.getMacAddress().getBytes() : new byte[0]
						: Decoder.decode(ActionNames.getEncodedDeviceKey()), buff);
				authToken = "";
				if (len > 0)
				{
					byte[] idData = new byte[len];
					System.arraycopy(buff, 0, idData, 0, len);
					String id = new String(idData);
					logger.developer("Onlie authentication mac: " + DeviceInfo.getMacAddress());
					
					byte[] oemData = Decoder.decode(ActionNames.getEncodedOemId());
					String oem = new String(oemData);
					String oemId = oem + String.format(AC_OEM_FORMAT, Integer.valueOf(1));
					logger.developer("Onlie authentication URL: " + serverUrl);
					
					// Every non-zero answer also goes through handleOnlineStatus, which clears the
					// token and sets resultCode.
					AuthenticateUserResponse resp = OnlineApi.authenticateUser(serverUrl, oemId, id);
					if (resp != null)
					{
						if (resp.AuthenticateUserResult == 0)
						{
							resultCode = 0;
							authToken = resp.ueiRc;
							authTime = System.currentTimeMillis();
							valid = true;
						}
						else
						{
							valid = false;
						}
						handleOnlineStatus(resp.AuthenticateUserResult);
					}
					else
					{
						logger.error("Onlie authentication failed: cannot access server");
						handleOnlineStatus(1);
						valid = false;
					}
				}
				else
				{
					valid = false;
				}
			}
			catch (Exception e)
			{
				handleOnlineStatus(1);
				logger.error(e.toString());
			}
		}
		
		return valid;
	}
	
	/**
	 * Logs only failures, with the text ErrorCodes gives for the code.
	 */
	private void logResultCode()
	{
		if (resultCode != 0)
			logger.info("Last result code = " + resultCode + "(" + ErrorCodes.describeCode(resultCode) + ")");
	}
	
	/**
	 * Maps an online status to the service result code: 0→0, 1 and 3→23, 10→24, 14→22, 15→25,
	 * 16→27, 20, 21 and 30→26, anything else→1. For example, a quota answer of 16 leaves
	 * resultCode 27.
	 */
	private void handleOnlineStatus(int status)
	{
		logger.debug("Online access result: " + status);
		switch (status)
		{
		case 0:
			resultCode = 0;
			break;
		case 1:
		case 3:
			logger.error("Online data service is failed or not available! " + status);
			resultCode = 23;
			break;
		case 10:
			logger.error("Online incorrect authentication parameter!  - " + status);
			resultCode = 24;
			break;
		case 14:
			logger.error("Online authorization error: " + status);
			resultCode = 22;
			break;
		case 15:
			logger.error("Online authorization error: Access Denied - " + status);
			resultCode = 25;
			break;
		case 16:
			logger.error("Online access error: quota limit reached - " + status);
			resultCode = 27;
			break;
		case 20:
			logger.error("Online Language is not available: " + status);
			resultCode = 26;
			break;
		case 21:
			logger.error("Online region code is not available: " + status);
			resultCode = 26;
			break;
		case 30:
			logger.error("Online invalid parameter values: " + status);
			resultCode = 26;
			break;
		default:
			logger.error("Online error: " + status);
			resultCode = 1;
			break;
		}
		
		// Dropping the token on any failure is what makes the retry loops log in again before
		// their second attempt.
		if (status != 0)
			clearAuthToken();
		
		setResultCode(resultCode);
	}
	
	/**
	 * The type code for the device type chosen in session.mode; loadSetupMapData uses it as the
	 * file suffix.
	 */
	private String getSetupSuffix() 
	{
		return CodeIds.getTypeCodeByIndex(session.mode);
	}
	
	/**
	 * Asks the blaster to remove every codeset that no stored device refers to. Tags that are
	 * null, equal to "O0000" or start with 'Z' are left out of the keep list.
	 */
	private void updateIrBlasterDevices() 
	{
		try 
		{
			if(irBlaster != null) 
			{
				DeviceRecord[] devList = deviceManager.getDeviceEntries();
				List codesets = new ArrayList();
				if(devList != null) 
				{
					//check to retain codesets on IR Blaster
					for(DeviceRecord dev : devList) 
					{
						if(dev.tag != null && !codesets.contains(dev.tag) && "O0000".compareTo(dev.tag) != 0 && dev.tag.charAt(0) != 'Z') 	
						{
							codesets.add(dev.tag);
						}
					}
				}
				irBlaster.removeUnusedCodes(codesets);
			}
		}
		catch (Exception ex) 
		{
			logger.logException(ex);
		}
	}
	
	/**
	 * Broadcasts the final learning status; same pairing rule as notifyLearnIRReady.
	 */
	private void notifyLearnIRCompleted(int learnStatus)
	{
		if(learnIRCallbacks != null) 
		{
			int len = learnIRCallbacks.beginBroadcast();
			logger.info("Notify IR Learning ready status : " + learnStatus );
			for(int i = 0; i < len; i++) 
			{
				try 
				{
                    ((ILearnIRStatusCallback) learnIRCallbacks
							.getBroadcastItem(i)).learnIRCompleted(learnStatus);
                }
				catch (RemoteException e) 
				{
					e.printStackTrace();
					logger.logException(e);
				}
			}
			
			learnIRCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Cancelling first replaces any pending timeout, so the one-minute window restarts on every
	 * call.
	 */
	final void startFirmwareTimer()
	{
		cancelFirmwareTimer();
		
		if(firmwareTimer == null) 
		{
			firmwareTimer = new Timer();
			firmwareTimer.schedule(new FirmwareTimeoutTask(this), ONE_MINUTE_MS);
		}
	}
		
	/**
	 * cancel stops the timer thread, purge drops cancelled tasks, and the null lets the next
	 * startFirmwareTimer create a new one.
	 */
	private void cancelFirmwareTimer() 
	{
		if(firmwareTimer != null) 
		{
			try 
			{
				firmwareTimer.cancel();
				firmwareTimer.purge();
				firmwareTimer = null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.logException(e);
			}
		}
	}
		
	final void cancelFirmwareUpdate()
	{
		if(firmwareThread != null) 
		{
			try 
			{
				firmwareThread.cancelUpdate();
				firmwareThread = null;
			} 
			catch (Exception e) 
			{
				logger.logException(e);
			}
		}
	}	
	
	private void clearAuthToken() 
	{
		authToken = null;
		authTime = 0;
	}
	
	public int getRegion() 
	{	
		checkServiceState();
		logResultCode();

		return QuicksetService.getRegion();
	}
	
	/**
	 * Changes region only when the SDK is registered. On success it reloads the session, turns
	 * setup maps off until getDeviceTypes checks them again, rebuilds the region-dependent
	 * translator and restarts the device manager's init thread. When not registered, resultCode is
	 * left as it was and returned.
	 */
	public int selectRegion(int region) 	 
	{	
		try 
		{
			logger.debug("--- Selecting new region : " + region);
			if (QSApp.isRegistered())
			{
				if (localDb.changeRegion(deviceManager.getService(), region))
				{
					session.reload();
					setupMapsEnabled = false;
					deviceTypesLoaded = false;					
					initTranslator();
					deviceManager.startInitThread();
					resultCode = 0;
				}
				else
					resultCode = 1;
			}
		}
		catch (Exception ex)
		{
			logger.logException(ex);
		}
		
		logResultCode();
		
		return resultCode;
	}
	
	
	/**
	 * Returns the service state code (-1 or 9) when the service is not ready, otherwise 0 for the
	 * current session id and 6 for any other id.
	 */
	public int checkSessionId(long id) 
	{
		resultCode = checkServiceState();
		if(resultCode == 0) 
		{
			resultCode = id == sessionId ? 0 : CODE_6;
		}
		
		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Starts one IR learning run and returns 0 when it is under way; the captured code arrives
	 * later through onPacket, because the blaster listener is set to this object. If a run is
	 * already active, it is cancelled and 1 is returned, so the client has to call again.
	 */
	public int startIRLearning(long sessionId, String appKey) 
	{
		resultCode = 1;
		session.response = null;
		
		if (cancelIRLearning()){
			logger.error("IR Learning is in process, cancel current learning...");
			return resultCode;
		} 
		
		if (checkServiceState() == 0)
		{	
			if (validateSession(sessionId, appKey))
			{					
				if(irBlaster != null && irBlaster.isLearningActive() )
				{
					irBlaster.setListener(this);
					
					// Ids below CodeIds.FIRST_LEARN_ID are rejected with
					// maxLearnedFunctionsReached.
					Short learnId = deviceManager.nextLearnCodeId();
					session.response = new LearnedRecord();
					
					session.response.id = learnId;
					if(learnId.shortValue() >= CodeIds.FIRST_LEARN_ID.shortValue()) 
					{
						learnStartTime = System.currentTimeMillis();
						learnThread = new LearnThread(this, learnId);
						learnThread.start();
						waitThread = new WaitLearnThread(this);
						waitThread.start();
						resultCode = 0;
					}
					else
					{
						resultCode = ErrorCodes.maxLearnedFunctionsReached;
					}
				}
				else
				{
					logger.error("IR Learning is not suppported by existing hardware!");
					resultCode = 3;
				}
			}
			else
			{
				resultCode = CODE_6;
			}
		}
		
		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Loads the codeset list for the brand at brandIndex into session.labels and returns its size,
	 * or 0. The list comes from the online service when session.ready is set, otherwise from the
	 * top-brand table when session.connected is set, otherwise from the full brand table.
	 */
	public int getCodesetCountByBrand(long sessionId, String appKey, int brandIndex) 
	{
		logger.info("    --- Retrieve codesets by Brand...");
		
		String[] brands = session.names;
		if (session.connected)
			brands = session.codes;		

		if (checkServiceState() == 0 && validateSession(sessionId, appKey) && isValidIndex(brands, brandIndex))
		{
			cancelIRLearning();
			
			session.labels = null;
			session.token = EMPTY;
			session.args = null;
			session.busy = false;
			session.host = EMPTY;
			session.url = brands[brandIndex];
			
			session.buffer = null;
			session.loadedCode = null;
			session.pending = null;
			
			// All per-brand state was reset above, so codesets, buffers and model-search results
			// from an earlier brand are never mixed in.
			if (session.ready)
			{
				logger.developer("    --- Retrieve codesets by Brand online"); 
				return getOnlineCodesetsByBrand(session.url);
			}
			else
			{
				if (session.connected)
				{
					session.labels = localDb.getCodesetsByTopBrand(brandIndex);
		    		if (session.labels != null)
		    		{
		    			resultCode = 0;
						logger.info("    --- Retrieve total codesets: " + session.labels.length);
						logResultCode();
						return session.labels.length;
		    		}
		    		else
			            resultCode = 1;
				}
				else
				{
					session.labels  = localDb.getCodesetsByBrand(brandIndex);
		    		if (session.labels != null)
		    		{
			            resultCode = 0;	
						logger.info("    --- Retrieve total codesets: " + session.labels.length);
						logResultCode();
						return session.labels.length;
		    		}
		    		else
			            resultCode = 1;	
				}
			}
		}

		logResultCode();

		return 0;
	}
	
	/**
	 * Attaches the last learned code in session.response to an existing function id of a device
	 * and records it with the device manager. The learned record is dropped whether or not
	 * attaching succeeds, so each learned code can be used once. Codes: 1 while learning runs, 2
	 * when the device, function or learned data is missing, 3 for AirCon devices or unsupported
	 * hardware, 6 for an invalid session.
	 */
	public int addLearnedIRFunction(long sessionId, String appKey, int deviceId, int functionId) 
	{
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
			{
				if (irBlaster != null && irBlaster.isLearningActive())
				{
					if (this.learning)
					{
						cancelIRLearning();
						logger.error("Cancelling current IR learning process!");
						resultCode = 1;
					}
					else
					{
						DeviceRecord device = deviceManager.getDeviceById(deviceId);
						if (device != null)
						{
							if (session.response != null)
							{	
								if (device.learnFunction(functionId, Short.valueOf(session.response.id)))
								{
									session.response.deviceId = deviceId;
									deviceManager.addLearnedRecord(session.response);
									resultCode = 0;	
								}
								else
								{
									if (device instanceof ACDevice)
									{
										logger.error("AirCon device does not support adding learned function!");
										resultCode = 3;
									}
									else
									{
										logger.error("Device function Id is not found!");
										resultCode = 2;
									}
								}
							}
							else
							{
								logger.error("Learned data is not found!");
								resultCode = 2;									
							}
						}
						else
						{
							logger.error("IR Device: " + deviceId + " is not found!");
							resultCode = 2;
						}
						
						session.response = null;
					}
				}
				else
				{
					resultCode = 3;
				}
			}
			else
			{
				resultCode = 6;
			}
		}
		
		logResultCode();
		
		return resultCode;
	}

	/**
	 * Adds the last learned code as a new named function and returns the new function id (greater
	 * than 0) on success, or an error code. A name longer than 64 characters is cut to 63.
	 */
	public int addLearnedIRFunction(long sessionId, String appKey, int deviceId, String functionName) 
	{
		int result = 3;
		
		logger.developer("addLearnedIRFunction: " + deviceId);
    	
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
			{
				if (irBlaster != null && irBlaster.isLearningActive())
				{
					if (this.learning)
					{
						cancelIRLearning();
						logger.error("Cancelling current IR learning process!");
						resultCode = 1;
						result = 1;
					}
					else
					{
						DeviceRecord device = deviceManager.getDeviceById(deviceId);
						if (device != null)
						{
							if (device instanceof ACDevice)
							{
								logger.error("AirCon device does not support adding learning function");
								resultCode = 3;
							}
							else if (session.response != null)
							{		
								String s = functionName != null && functionName.length() > 64 ? functionName.substring(0, 63) : functionName;
								
								// A result of 0 or less means the device has no room for another
								// learned function, reported as 15.
								result = device.addLearnedFunction(Short.valueOf(session.response.id), s);
								if (result > 0)
								{
									logger.developer("addLearnedIRFunction: " + result);
									
									session.response.deviceId = deviceId;
									deviceManager.addLearnedRecord(session.response);
									resultCode = 0;	
								}
								else
								{
									logger.error("IR Device has reached the maximum learned functions: " + deviceId);
									result = 15;
									resultCode = 15;
								}
							}
							else
							{
								logger.error("Learned data is not found!");
								resultCode = 2;									
								result = 2;
							}
						}
						else
						{
							logger.error("IR Device: " + deviceId + " is not found!");
							resultCode = 2;
							result = 2;
						}
						
						// Dropped on every path after a device was found, so a second attempt
						// needs a new learning run.
						session.response = null;
					}
				}
				else
				{
					resultCode = 3;
				}
			}
			else
			{
				result = 6;
				resultCode = 6;
			}
		}
		else
		{
			result = resultCode;
		}

		logResultCode();
		
		return result;
	}
	
	/**
	 * Starts a firmware update on a background thread and returns 0 once it is running; completion
	 * and progress reach the callback. Returns 17 while another update is in progress and 1 for a
	 * missing or empty file.
	 */
	public int updateFirmware(long sessionId, String appKey, int length, byte[] updateFile, IFirmwareUpdateCallback callback) 
	{
		int result = 0;
		
		logger.developer("updateFirmware:");
		
		if (checkServiceState() == 0)
		{
			if (!validateSession(sessionId, appKey))
			{
				result = resultCode;
			}
			else if (!QSApp.isFirmwareAllowed())
			{
				result = 3;
			}
			else
			{
				if (firmwareThread != null || firmwareUpdating)
				{
					logger.debug(" -------- Firmware update is in progress...");
					result = 17;
				}
				else if(length > 0 && updateFile != null) 
				{
					// Every codeset is cleared from the blaster before the update starts.
					irBlaster.clearAllCodes();
					
					if (callback != null)
					{
						firmwareCallbacks = new RemoteCallbackList();
						firmwareCallbacks.register(callback);
					}
					
					try 
					{
						firmwareThread = new FirmwareUpdateThread(this, updateFile);
						// Set before the thread starts so that any transaction arriving meanwhile
						// is already turned away by onTransact.
						firmwareUpdating = true;
						firmwareThread.start();
					}
					catch (Exception e) 
					{
						logger.error(e.toString());
						firmwareUpdating = false;
						firmwareThread = null;
						result = 1;
					}
				} 
				else 
				{
					result = 1;
				}
			}
		}
		else
		{
			result = 1;
		}
		
		resultCode = result;	
		logResultCode();
		
		return result;
	}

	/**
	 * Needs only a valid app key, not a session. Re-initialises the blaster only when the
	 * requested port differs from the current one; otherwise reports 0 at once.
	 */
	public int selectIRPort(String appKey, String port) 
	{
		if (tokenVerifier.matchesToken(appKey)) 
		{
			cancelIRLearning();
			
			if (port != null && port.length() > 0)
			{
				if (QSApp.getPortName().compareTo(port) != 0)
				{
					if (irBlaster != null && irBlaster.initBlaster(port)) 
					{
						resultCode = 0;
					}
					else
						resultCode = ErrorCodes.notFound;
				}
				else
					resultCode = 0;
			}
			else
			{
				logger.error("Invalid port name on calling selectIRPort!");
				resultCode = 1;				
			}
		}
		else 
		{
			resultCode = CODE_10;
		}

		logResultCode();

		return resultCode;		
	}

	/**
	 * The chip flag, port and region must be set before initBlaster, which runs with them.
	 */
	public int initWithPort(boolean maxq616, String port, int region) 
	{
		resultCode = 1;
		IrControlStub.IS_MAXQ616 = maxq616;
		QSApp.setPortName(port);
		QSApp.setRegionMode(region, maxq616);
		if (irBlaster != null && irBlaster.initBlaster(port)) 
		{
			resultCode = 0;
		}
		else
			resultCode = ErrorCodes.notFound;
		logResultCode();
		return resultCode;
	}
	
	
	/**
	 * The new id is the current time in milliseconds, so each refresh invalidates every earlier
	 * id.
	 */
	public long refreshSession() 
	{	
		sessionId = System.currentTimeMillis();
		checkServiceState();
		logResultCode();
		
		return sessionId;	
	}
	
	public IBinder getBinder()
	{
		return this;
	}
	
	/**
	 * Adds an AirCon device for the codeset being tested: the label at sourceIndex when it is in
	 * range, otherwise session.host. The device is named "<brand> - <type>". releaseAll runs on
	 * every path, so the setup session ends even when adding fails.
	 */
	public AirConDevice addAirConDeviceFromSetupMap(long sessionId, String appKey) 
	{
		AirConDevice dev;
		cancelIRLearning();
		
		if (validateSession(sessionId, appKey))
		{
			String code = null;
			if (session.sourceIndex >= 0 && session.labels != null && session.sourceIndex < session.labels.length)
				code = session.labels[session.sourceIndex];
			else
				code = session.host;
			
			String name = session.url + " - " + session.title;
			if (code != null)
			{
				dev = createAirConDevice(name, session.url, "", code);
				if (dev != null)
					resultCode = 0;
			}
			else
			{
				resultCode = 1;
				dev = null;
			}
		}
		else
		{
			resultCode = 1;
			dev = null;
		}
		
		session.releaseAll();
		
		logResultCode();

		return dev;
	}
	
	/**
	 * Same as addAirConDeviceFromSetupMap, except that the caller's name is used.
	 */
	public AirConDevice addAirConDeviceWithName(long sessionId, String appKey, String name) 
	{		
		AirConDevice dev = null;
		cancelIRLearning();
		
		if (validateSession(sessionId, appKey))
		{
			String code = null;
			if (session.sourceIndex >= 0 && session.labels != null && session.sourceIndex < session.labels.length)
				code = session.labels[session.sourceIndex];
			else
				code = session.host;
			
			if (code != null)
			{
				dev = createAirConDevice(name, session.url, "", code);
				if (dev != null)
					resultCode = 0;
			}
			else
				resultCode = 1;
		}
		else
			resultCode = 1;
		
		session.releaseAll();
		
		logResultCode();

		return dev;
	}
	
	/**
	 * Adds an AirCon device for the codeset at indexId in session.labels, using the brand in
	 * session.url.
	 */
	public AirConDevice addAirConDeviceByIndex(long sessionId, String appKey, String name, int indexId) 
	{
		AirConDevice dev = null;
		resultCode = 1;
		if (checkServiceState() == 0 && validateSession(sessionId, appKey) && isValidIndex(session.labels, indexId))
		{
			String code = session.labels[indexId];
			logger.info("--- addAirConDeviceByIndex: " + code);
			dev = createAirConDevice(name, session.url, "", code);
		}
		
		if (dev == null)
		{
			logResultCode();
		}

		return dev;
	}
	
	/**
	 * Passes no brand or model, so both come from the loaded descriptor.
	 */
	public AirConDevice addAirConDeviceByCodeset(long sessionId, String appKey, String name, String code)
	{
		AirConDevice dev = null;
		resultCode = 1;
		logger.info("--- addAirConDeviceByCodeset: " + code);
		if (checkServiceState() == 0 && validateSession(sessionId, appKey))
			dev = createAirConDevice(name, null, null, code);
		else if (dev == null)
			logResultCode();

		return dev;
	}
	
	/**
	 * Adds an AirCon device chosen by model name from the last AirCon model search. The brand must
	 * translate to the same name as the searched brand in session.url; the model must equal an
	 * entry of session.args exactly, and its label at the same position is the codeset. With no
	 * match, the code stays "" and createAirConDevice fails with an error.
	 */
	public AirConDevice addAirConDevice(long sessionId, String appKey, String brandName, String model, String name) 
	{
		AirConDevice dev = null;
		logger.debug("--- addAirConDevice: " + brandName + " - " + model);
		if (checkServiceState() == 0)
		{
			logger.developer("--- addAirConDevice: state ok - " + session.url);
			String brand = brandTranslator.translate(brandName);
			
			if (validateSession(sessionId, appKey) && brand != null && brand.compareTo(brandTranslator.translate(session.url)) == 0)
			{
				String code = "";
				for(int i = 0; i < session.args.length; i++)
				{
					logger.developer("--- Check model: -" + session.args[i] + "-" + model + "-");
					if (session.args[i].compareTo(model) == 0)
					{
						code = session.labels[i];
						logger.developer("--- addAirConDevice: ==> " + code);
						break;
					}
				}
				
				dev = createAirConDevice(name, brand, model, code);
			}
			else
				logger.error("--- addAirConDevice: invalid session!");
		}
		
		// A device added from an online model search is counted as a model search.
		if (dev == null)
			logResultCode();			
		else if (session.ready && session.busy)
			deviceManager.recordModelSearch(true);
		
		return dev;
	}
	
	/**
	 * Builds an AirCon device from raw descriptor bytes supplied by the client; name becomes the
	 * codeset tag, and the device name is "<descriptor brand> Aircon".
	 */
	public AirConDevice addAirConDeviceByData(long sessionId, String appKey, String name, byte[] data) 
	{
		AirConDevice dev = null;
		logger.info("--- addAirConDeviceByCodeset by data: " + name);

		if (checkServiceState() == 0 && validateSession(sessionId, appKey))
		{
			if (data != null && data.length > 0)
			{
				AcDescriptor descriptor = AirConEngine.getInstance().loadDescriptor(data, name, false);
				if (descriptor != null)
				{
					List<AirConFunction> functions = descriptor.getFunctions();
					String deviceName = descriptor.brand + " " + "Aircon";
					
					ACDevice d = new ACDevice(0, deviceName, "Aircon", descriptor.brand, descriptor.model, name);
					d.setFunctions(functions);
					d.setVersion(descriptor.version);
					d.data = data;
					descriptor.stateStorage = d;

					resultCode = deviceManager.addDevice(d);
					deviceManager.saveAll();
					deviceManager.backupConfig();
					logResultCode();
					
					AirConEngine.getInstance().putDescriptor(d.id, descriptor);
					
					return d.toAirConDevice();
				}
				else
				{
					resultCode = ErrorCodes.error;
					logResultCode();
					logger.info("--- Failed to load descriptor!");
					return dev;
				}
			}
			else
			{
				logger.error("--- no AirCon descriptor found for " + name);
				this.resultCode = ErrorCodes.error;
			}
		}
		
		if (dev == null)
			logResultCode();

		return dev;
	}
	
	
	/**
	 * Adds an IR device for the current best codeset: the SetupMap candidate, or in the simulated
	 * walk the label at sourceIndex. The device is named "<brand> - <type>", and releaseAll ends
	 * the setup session on every path.
	 */
	public Device addCurrentSetupMapDevice(long sessionId, String appKey) {
		Device dev = null;
		cancelIRLearning();
		if (validateSession(sessionId, appKey)) 
		{
			String code = null;
			if(session.device != null) 
			{
				code = session.device.getCandidateName();
			}
			else 
			{
				if (session.sourceIndex >= 0 && session.labels != null && session.sourceIndex < session.labels.length)
					code = session.labels[session.sourceIndex];
			}
			
			String name = session.url + " - " + session.title;
			logger.developer("------addCurrentSetupMapDevice: " + code +" - " + name);
			if (code != null)
			{
				dev = createIrDevice(appKey, code, name);
				if (dev != null)
					resultCode = 0;
			}
			else
				resultCode = 1;
		}
		else
			resultCode = 1;
		
		session.releaseAll();
		
		logResultCode();

		return dev;
	}
	
	/**
	 * Adds an IR device for the codeset at indexId, or an empty "O0000" device when the index is
	 * invalid. Refused with 1 while an AirCon test handle is active in AirCon mode. In combined
	 * mode, type and brand come from the category and the selected CodeSet.
	 */
	public Device addEmptyIrDevice(long sessionId, String appKey, int indexId) 
	{
		boolean empty = true;
		Device dev = null;
		if(checkServiceState() == 0 && validateSession(sessionId, appKey)) 
		{
			cancelIRLearning();
			
			if (session.title.compareTo("Aircon") == 0 && session.handle != null && session.handle.connection != null && session.handle.info != null && session.airConMode)
			{
				resultCode = 1;
			}
			else
			{
				String s = "O0000";

				if (isValidIndex(session.labels, indexId))
				{
					s = session.labels[indexId];
					empty = false;
				}
				else
					logger.info(" --- Adding empty IR device...");

				if(session.combined)
				{
					session.title = session.type.name;
					session.url = session.selectedBrand.name;
				}
				
				String name = session.url + " - " + session.title;
				if (empty)
					logger.info(" --- Adding empty IR device: " + name);
				
				dev = createIrDevice(appKey, s, name);
			}
		}
		
		if (dev == null)
		{
			logResultCode();
		}

		return dev;
	}
	
	/**
	 * Like addEmptyIrDevice but with a caller-supplied name and without the AirCon check.
	 */
	public Device addIrDevice(long sessionId, String appKey, int indexId, String name) 
	{
		Device dev = null;
		if (checkServiceState() == 0 && validateSession(sessionId, appKey)) 
		{
			cancelIRLearning();
			
			String s = "O0000";

			if (isValidIndex(session.labels, indexId))
				s = session.labels[indexId];
			else
				logger.info(" --- Adding empty IR device...");

			if(session.combined)
			{
				session.title = session.type.name;
				session.url = session.selectedBrand.name;
			}
			
			dev = createIrDevice(appKey, s, name);
		}
		
		if (dev == null)
		{
			logResultCode();
		}

		return dev;
	}
	
	
	/**
	 * Same codeset choice as addCurrentSetupMapDevice, with the caller's name.
	 */
	public Device addCurrentSetupMapDeviceWithName(long sessionId, String appKey, String name) {
		Device dev = null;
		cancelIRLearning();
		if (validateSession(sessionId, appKey)) 
		{
			String code = null;
			if (session.device != null) 
			{
				code = session.device.getCandidateName();
			}
			else if (session.sourceIndex >= 0 && session.labels != null && session.sourceIndex < session.labels.length)
			{
				//Get last test code
				code = session.labels[session.sourceIndex];
			}
			
			if (code != null)
			{
				dev = createIrDevice(appKey, code, name);
				if (dev != null)
					resultCode = 0;
			}
			else
				resultCode = 1;
		}
		else
			resultCode = 1;
		
		session.releaseAll();
		
		logResultCode();

		return dev;
	}

	
	/**
	 * Adds an empty "O0000" device with a free-form type and brand, each cut to 63 characters when
	 * longer than 64; null values become "Custom Device" and "Custom".
	 */
	public Device addCustomIrDevice(long sessionId, String appKey, String deviceType, String brand, String name) 
	{
		Device dev = null;
		if (checkServiceState() == 0 && validateSession(sessionId, appKey)) 
		{
			cancelIRLearning();
			
			logger.info(" --- Adding empty IR device...");

			session.token = EMPTY;
			
			if (deviceType != null)
			{
				String s = deviceType != null && deviceType.length() > 64 ? deviceType.substring(0, 63) : deviceType;
				session.title = s;
			}
			else
			{
				session.title = "Custom Device";
			}
			
			if (brand != null)
			{
				String s = brand != null && brand.length() > 64 ? brand.substring(0, 63) : brand;
				session.url = s;
			}
			else
			{
				session.url = "Custom";
			}

			dev = createIrDevice(appKey, "O0000", name);
		}
		
		if (dev == null)
			logResultCode();

		return dev;
	}


	/**
	 * Adds an IR device for a codeset id given directly. If the local database cannot supply the
	 * codeset, session.ready is set so loadCodeset downloads it, and then the flag is put back.
	 * With no name given, the device is called "<brand> - <type>".
	 */
	public Device addDeviceByCodeset(long sessionId, String appKey, String brand, String model, String name, String code) 
	{
		Device dev = null;
		logger.info("--- addDeviceByCodeset:  " + code);
		if (checkServiceState() == 0 && validateSession(sessionId, appKey) && code != null && code.length() > 0)
		{
			// Dropping the loaded buffer forces a fresh load of this codeset.
			session.buffer = null;
			session.loadedCode = EMPTY;			
			session.ready = false;
			
			if (loadCodeset(appKey, code, false, null))
			{
				session.title =  CodeIds.getDeviceTypeName(code);
				session.url = brand;
				session.token = model;
				session.host = code;
			}
			else
			{
				boolean online = session.ready;
				session.ready = true;
				if (!loadCodeset(appKey, code, false, null))
				{
					session.ready = online;
					resultCode = ErrorCodes.notFound;
					logResultCode();
					logger.info("--- Codeset " + code + " is not found!");
					return dev;
				}
				
				session.title = CodeIds.getDeviceTypeName(code);
				session.url = brand;
				session.token = model;
				session.host = code;
				session.ready = online;
			}
			
			// createIrDevice reads session.title, url and token, which were filled in just above.
			dev = createIrDevice(appKey, code, name == null || name.length() == 0 ? session.url + " - " + session.title : name);
		}

		if (dev == null)
			logResultCode();

		logger.info("--- addDeviceByCodeset:  " + code + " DONE");
		
		return dev;
	}
	
	
	/**
	 * Returns the key to test next without recording a result; reportTestResult is what advances.
	 * With a SetupMap, only Idle, Searching and Candidate states can move on. In the simulated
	 * walk it repeats the current key with status 2, counting the remaining codesets on the first
	 * key (for example 10 labels and sourceIndex 3 give 7) and 1 afterwards.
	 */
	public SetupMapResult nextSetupMapTest(long sessionId, String appKey)
	{
		SetupMapResult resp = new SetupMapResult();
		cancelIRLearning();
		if (validateSession(sessionId, appKey))
		{
			if(session.device != null) 
			{
				switch(session.device.getState()) 
				{
				case Idle:
				case Searching:
				case Candidate:
					resp = moveToNextTest(appKey);
					resultCode = 0;
				    break;  
				default:
					logger.error("--- Setup Map: can't move to next test, status: {0}", session.device.getState());
				    resultCode = 1;
					break;
				}
			}
			else
			{
				try {
					// A missing data array throws here, and the catch reports 1.
					if (session.selectedIndex < session.data.length)
					{
				    	int status = 2;
				    	resp.CurrentBestMatchCodeIndex = session.sourceIndex;
						resp.FunctionId = session.data[session.selectedIndex] & 0xFF;
						resp.FunctionLabel = session.hints[session.selectedIndex];
						resp.Status = status;
						resp.CurrentBestMatchCodeIndex = session.sourceIndex;
						if (session.selectedIndex == 0)
							resp.CurrentCandidatesCount = session.labels.length - session.sourceIndex;
						else
							resp.CurrentCandidatesCount = 1;
						
						resp.CurrentTestKeyIndex = session.selectedIndex;
						resultCode = 0;
					}
					else
					{
						logger.developer("--- Setup Map: can't move to next test!");
					    resultCode = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultCode = 1;
				}
			}
		}
		else
			resultCode = 1;
		
		
		logResultCode();
		
		return resp;
	}
	
	/**
	 * Passing -1 as the primary key leaves the SetupMap's default key choice unchanged.
	 */
	public SetupMapResult createSetupMap(long sessionId, String appKey, int brandIndex, int smartCount, int maxCount) 
	{
		return createSetupMapWithPrimaryTestKey(sessionId, appKey, brandIndex, smartCount, maxCount, -1);
	}
	
	/**
	 * Starts a setup test for the brand at brandIndex and returns the first key to test. It uses
	 * stored SetupMap data when available and falls back to the simulated one-codeset-at-a-time
	 * walk otherwise, so AirCon and brands without map data still get a test. Returns status 3
	 * when setup maps are off, the session or index is invalid, or the session is online.
	 */
	SetupMapResult createSetupMapWithPrimaryTestKey(long sessionId, String appKey, int brandIndex, int smartCount, int maxCount, int primary) 
	{
		byte[] buff;
		String brand, suffix;
		
		SetupMapResult result = new SetupMapResult();
		String[] brands = session.names;
        
		logger.debug("--- createSetupMapWithPrimaryTestKey");
        
		session.loadedCode = null;
		session.buffer = null;
		resultCode = 1;
		
		if (session.connected)
			brands = session.codes;
		
		if (setupMapsEnabled && validateSession(sessionId, appKey) && isValidIndex(brands, brandIndex) && !session.ready)
		{
			cancelIRLearning();
			
			if (session.title.compareToIgnoreCase("Aircon") != 0)
			{
				brand = brands[brandIndex];
				suffix = getSetupSuffix();
				
				// Reuses the map bytes cached by isSetupMapAvailable when they were loaded for the
				// same brand and suffix, so the file is read only once per brand.
				if (session.payload != null && session.payloadKey != null && session.payloadKey.compareTo(brand + suffix) == 0)
					buff = session.payload;
				else
				{
					session.payloadKey = brand + suffix;
					buff = session.payload = loadSetupMapData(brand, suffix);
				}
				
				resultCode = 1;
	
				// Data shorter than 8 bytes is treated as no map.
				if (buff != null && buff.length >= 8/*header*/)
				{
					try 
					{
						// When the labels did not come from a model search, the brand's full
						// codeset list is loaded so the walk has labels to fall back on.
						if (!session.busy)
							getCodesetCountByBrand(sessionId, appKey, brandIndex);
						
						session.device = new SetupMap();
						// Codeset names starting with these prefixes are excluded from the search.
						session.device.setExcludedPrefixes("V,H,D");
		
						// Model-search or top-brand results restrict the map to those codesets.
						if ((session.connected || session.busy) && session.labels != null)
						{
							logger.developer("--- isSetupMapAvailable: from Model search... " + session.labels.length);
							session.device.setFilter(session.labels);
						}
						
						boolean ret = session.device.load(buff);
						logger.developer("--- Setup Map: loaded for {0}, {1}: {2}", brand, suffix, ret );
						resultCode = 1;
						
						if (ret && session.device.getCodeSetCount() > 0)
						{
							// configure test brand and track active code index
							configureSetupMapRoute(brandIndex);
							
							// smartCount and maxCount are handed straight to the SetupMap as its
							// search and test limits.
							session.device.setMaxSearches(smartCount);
							session.device.setMaxTests(maxCount);
							
							//Replace left character for current device type
							String c = KeyLabelTable.labelOf(primary);
							// A known primary key replaces the map's default key label.
							if (c != null && c.length() > 0)
								session.device.replaceMnemonic(c);
							
							//reset for searching
							session.device.reset();
							
							// Success requires a real first key; a function id of 0 or less falls
							// through to the simulated walk.
							result = moveToNextTest(new TokenEncoder().encodeBase64(QSApp.getTokenSeed()));
							if (result.FunctionId > 0)
								resultCode = 0;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else 
				{
					logger.developer("--- Setup Map: not available for {0}, {1}", brand, suffix);
				}
			}
			else
			{
				resultCode = 1;
			}
			
			// Any failure after the checks, including an AirCon type, restarts as a fresh
			// simulated walk from codeset 0.
			if (resultCode != 0)
			{
				session.release();
				result = createSimulatedSetupMap(true, 0);
				if (result != null)
					resultCode = 0;
			}
		}
		else
		{
			resultCode = 3;
			logger.debug("--- Setup Map not available!");
		}
		
		logResultCode();
		
		return result;
	}
	
	/**
	 * Records whether the last test key worked and returns the new search status. With a SetupMap,
	 * the map advances itself. In the simulated walk, a success moves to the next key of the same
	 * codeset (2, or 7 when its keys run out), and a failure moves to the next codeset, ending
	 * with 3 and releaseAll when none is left. Example with 3 codesets of 2 keys: fail on codeset
	 * 0 moves to codeset 1; pass, pass reports 2, then 7.
	 */
	public SetupMapResult reportTestResult(long sessionId, String appKey, boolean success) 
	{
		int state;
		boolean next = true;
		
		SetupMapResult resp = new SetupMapResult();
		
		cancelIRLearning();
		
		logger.info("--- Setup Map: reportTestResult {0}, ", success);
		
		if (validateSession(sessionId, appKey))
		{
			if (session.device != null)
			{
				SearchInfo info = session.device.advance(success);
				
				logger.info("--- Setup Map: function worked: {0}, status: {1}, best code: {2}",  success, info.state, info.name);
				
				resp.Status = getStatusCode(session.device);
				resp.CurrentBestMatchCodeIndex = info.codeSetIndex;
				resp.CurrentCandidatesCount = session.device.getCandidateCount();
				resp.CurrentTestKeyIndex = session.device.getCharIndex();
				resultCode = 0;
			}
			else if (session.labels != null && session.labels.length > 0)
			{
				logger.developer("--- Setup Map: Code Index: {0}, Total Codes: {1}, Test Key Index: {2}", session.sourceIndex, session.labels.length, session.selectedIndex);
				
				//Test succeeded on last code index
				if ((session.sourceIndex + 1) == session.labels.length && success)
				{
					// On the last codeset a single success ends the walk at once, without testing
					// its remaining keys.
					state = 7;//Full match
					
					resp.Status = state;
					resp.CurrentBestMatchCodeIndex = session.sourceIndex;
					resp.CurrentCandidatesCount = 1;
					resp.CurrentTestKeyIndex = session.selectedIndex;
					
				    resultCode = 0;
				}
				else
				{
					if (success)  
					{
						// targetIndex keeps the last codeset that passed a key, so a later failure
						// still reports it as best match.
						session.targetIndex = session.sourceIndex;
						session.selectedIndex += 1;
						if (session.selectedIndex < session.data.length)
						{
							state = 2;//candidate
							resp.Status = state;
							resp.CurrentCandidatesCount = 1;
						}	
						else
						{
							state = 7;//full match
			        	   	resp.Status = state;
			        	   	resp.CurrentCandidatesCount = 1;
						}
						
						resp.CurrentBestMatchCodeIndex = session.sourceIndex;
						resp.CurrentTestKeyIndex = session.selectedIndex;
						
					    resultCode = 0;
					    next = false;
					}
					
					if (next)
					{
				    	// A failed key on a codeset that had passed earlier keys still moves on,
				    	// but the best match stays at targetIndex.
				    	session.sourceIndex += 1;
				    	resp = createSimulatedSetupMap(false, session.sourceIndex);
				    	if (resp == null)
				    	{
				    		resp = new SetupMapResult();
				    		state = 3;//All failed
				    		resp.Status = state;
							resp.CurrentBestMatchCodeIndex = session.targetIndex;
							resp.CurrentCandidatesCount = 0;
							resp.CurrentTestKeyIndex = -1;
						    resultCode = 0;
						    // release once failed
						    session.releaseAll();
				    	}
					}
				}
				//save current state
				session.stateIndex = resp.Status;
			}
		}
		else
			resultCode = 1;

		logResultCode();
		
		return resp;
	}
	
	public String getServiceVersion() 
	{	
		checkServiceState();
		logResultCode();
		
		return Service.versionName;
	}
	
	/**
	 * Builds an XML list of the test-key labels for every codeset in session.labels, such as
	 * Index="0" Keys="label1,label2". Every codeset is loaded onto the blaster in turn through
	 * getTestKeys, so afterwards the session reflects the last codeset. AirCon sessions get 3 and
	 * an empty string.
	 */
	public String exportCodesXml(long sessionId, String appKey) 
	{
		String xml = EMPTY;
		
		if (validateSession(sessionId, appKey) && session.labels != null && session.labels.length > 0)
		{
			cancelIRLearning();
			if (session.title.compareTo("Aircon") == 0)
				resultCode = 3;
			else
			{
				ArrayList indexes = new ArrayList();
				ArrayList keys = new ArrayList();
				TokenEncoder encoder = new TokenEncoder();
				
				// Clearing busy keeps getTestKeys from stopping early under the model-search lock;
				// the saved value is restored after the loop.
				boolean busy = session.busy;
				session.busy = false;
				session.release();//Must clear session history data
				
				try 
				{
					for (int i = 0; i < session.labels.length; i++) 
					{
						String[] codes = getTestKeys(encoder.encodeBase64(QSApp.getTokenSeed()), i);
						String code = "";
						
						indexes.add(Integer.valueOf(i));
		
						if (codes != null && codes.length > 0)
						{
							StringBuilder sb = new StringBuilder();
							for (int k = 0; k < codes.length; k++)
							{
								sb.append(codes[k]);
								if (k < codes.length - 1)
									sb.append(",");
							}
							code = sb.toString();
						}
						
						keys.add(code);
					}
					
					int count = indexes.size();
					
					ByteArrayOutputStream buff = new ByteArrayOutputStream(1024 * 16);
					
					//Write codes XML data
					XmlSerializer serializer = null;
					try
					{
				        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				        factory.setNamespaceAware(true);
				        serializer = factory.newSerializer();
					} 
					catch (XmlPullParserException e) 
					{
						e.printStackTrace();
					}

					serializer.setOutput(buff, "UTF-8");
					
			        serializer.startDocument("UTF-8", true);
			        String NS = null;
			        serializer.startTag(NS, "Codes");
			        serializer.attribute(NS, "Count", Integer.valueOf(count).toString());
			        for(int i = 0; i < count; i++) 
			        {
			        	serializer.startTag(NS, "Code");
				        serializer.attribute(NS, "Index", indexes.get(i).toString());
				        serializer.attribute(NS, "Keys", (String)keys.get(i));
				        serializer.endTag(NS, "Code");
					}
			        serializer.endTag(NS, "Codes");
			        serializer.endDocument();
			        serializer.flush();
					
					byte[] data  = buff.toByteArray();
					
					buff.close();
					
					resultCode = 0;
					
					logResultCode();
					xml = new String(data);
				}
				catch (Exception e) 
				{
					logger.logException(e);
					resultCode = 1;
					xml = "";
				}
			
				session.busy = busy;
			}
		}
		
		logResultCode();
		
		return xml;
	}
	
	/**
	 * Each step runs in order inside one try, so an exception stops the remaining steps and is
	 * logged.
	 */
	public void shutdown() 
	{
		try 
		{
			brandTranslator.clear();
			
			cancelIRLearning();
			cancelFirmwareTimer();
			cancelFirmwareUpdate();
			stopLearnThreads();
			
			AirConEngine.shutdown();
		}
		catch (Exception e) 
		{
			logger.error("Setup helper shutdown error: " + e.toString());
		}
	}
	
	/**
	 * Also logs the code when it is non-zero.
	 */
	public void setResultCode(int resultCode) 
	{	
		this.resultCode = resultCode;
		logResultCode();
	}

	public void registerLearnIRCallback(ILearnIRStatusCallback callback) {
        if (callback != null) {
            try {
            	logger.info("register IRLearningStatusCallback");
            	learnIRCallbacks.register(callback);
            } 
			catch (Exception e) 
			{
				logger.error("registerIRLearningStatusCallback: " + e.toString());
            }
        }
	}

	/**
	 * Receives the learning result from the blaster. SUCCEEDED gives 0; a timeout gives 14 when
	 * learning was aborted, 13 when at least 30 s passed, and otherwise stays at 12, as does every
	 * other error. For example, a timeout 12 s after the start without an abort reports 12.
	 * Learned bytes are kept only on success, for the add and test calls.
	 */
	@Override
	public void onPacket(ErrorCode errorCode, final byte[] payload) 
	{
		int statusCode = 12;
		logger.info("learningIRStatus : " + errorCode.toString());
		learning = false;
		switch (errorCode) 
		{
		case SUCCEEDED:
			statusCode = 0;
			break;
		case LEARNING_ERROR_TIMEOUT:
			if (!learnAborted)
			{
				if ((System.currentTimeMillis() - learnStartTime) >= LEARN_TIMEOUT_MS)
					statusCode = 13;
			}
			else
				statusCode = 14;
			break;
		default:
			break;
		}
			
		
		resultCode  = statusCode;
		
		// On any other outcome the learned record is dropped, so the add calls report that no
		// learned data exists.
		if (statusCode == 0 && payload != null && session.response != null)
		{
			session.response.data = payload;
			session.response.timestamp = System.currentTimeMillis();
		}
		else
			session.response = null;
		
		notifyLearnIRCompleted(statusCode);
		
	    // Reset so the next learning run starts with a clean abort flag and start time.
	    learnStartTime = 0;      
	    learnAborted = false; 
	}


	/**
	 * Loads the codeset of the device onto the IR Blaster and assigns the device function ids. 
	 * @param appKey
	 * @param device
	 */
	public void configureDevice(String appKey, DeviceRecord device) 
	{
		// Loads the device's codeset (backing it up when the session came from a model search) and
		// sets the device's function ids from the blaster's key codes. The current test keys in
		// session.data are used instead only when the blaster gives no key codes, or when the load
		// failed for the codeset that is currently being tested.
		boolean useTestKeys = true;
		if(device != null && irBlaster != null) 
		{
			logger.info("Configuring device: " + device.name);
			if (loadCodeset(appKey, device.tag, session.busy, device))
			{
				if ("O0000".compareTo(device.tag) != 0)
				{
					try
					{
						int[] functions = irBlaster.getKeyCodes(device.tag);
						if (functions != null && functions.length != 0)
						{
							device.setFunctionIds(functions);
							useTestKeys = false;
						}
					}
					catch(Exception ex) 
					{
						logger.logException(ex);
						useTestKeys = false;
					}
				}
				else
					useTestKeys = false;
			}
			else if (session.host == null || session.host.compareTo(device.tag) != 0)
				useTestKeys = false;
			
			// Key ids are stored as unsigned bytes; 0xFF masking turns byte -1 into 255.
			if (useTestKeys && session.data != null)
			{
				int[] functions = new int[session.data.length];
				int k = 0;
				for(byte keyCode : session.data) 
					functions[k++] = (keyCode & 0xFF);
				device.setFunctionIds(functions);
			}
		}
	}
	
	/**
	 * Checks the app key first (failure gives 10), then the session id (failure gives 6); success
	 * sets resultCode to 0, overwriting any earlier value.
	 */
	public boolean validateSession(long sessionId, String appKey) 
	{
		boolean result = false;
		
		if (tokenVerifier.matchesToken(appKey))
		{
			if (this.sessionId == sessionId)
			{
				result = true;
				resultCode = 0;
			}
			else
			{
				logger.error("!!! Invalid session!!!");
				resultCode = CODE_6;
			}
		}
		else
		{
			logger.error("!!! Invalid key!!!");
			resultCode = CODE_10;
		}
		
		return result;
	}
	

	/**
	 * Reports whether a setup test can run for the brand at brandIndex, and caches that brand's
	 * map bytes for createSetupMap. releaseAll first ends any running setup. Whenever setup maps
	 * are enabled and the session is offline, the answer is true, because a missing or unusable
	 * map falls back to the simulated walk. Online or disabled sessions get false with resultCode
	 * 0.
	 */
	public boolean isSetupMapAvailable(long sessionId, String appKey, int brandIndex) 
	{
		boolean exists = false;
		session.releaseAll();
		
		String[] brands = session.names;
        
		resultCode = 1;
		
		logger.debug("--- isSetupMapAvailable");

		if (session.connected)
			brands = session.codes;
			
		if (validateSession(sessionId, appKey) && isValidIndex(brands, brandIndex) && session.title != null)
		{
			String brand = brands[brandIndex];
			// Model-search results belong to the brand they were made for, so a different brand
			// discards them.
			if (session.url != null && session.url.compareTo(brand) != 0 && !session.ready)
			{
				session.busy = false;
				session.args = null;
				session.labels = null;
			}
			
			String suffix = null;
			if (setupMapsEnabled && !session.ready)
			{
				// Model-search labels are counted as they are; otherwise the brand's codeset list
				// is loaded from the database.
				int len = session.busy && session.labels != null ? session.labels.length : getCodesetCountByBrand(sessionId, appKey, brandIndex);
				
				resultCode = 1;
				
				if (len >= 1 && session.title.compareToIgnoreCase("Aircon") != 0)
				{
					cancelIRLearning();
					
					try 
					{
						suffix = getSetupSuffix();
						// Cached under brand plus suffix, which createSetupMap compares before
						// reading the file again.
						session.payload = loadSetupMapData(brand, suffix);
						session.payloadKey = brand + suffix;
						exists = session.payload != null && session.payload.length > 0 ;
						
						logger.debug("--- isSetupMapAvailable: " + brand +" " + suffix + ": " + exists);
						
						if(exists) 
						{
							try 
							{
								session.device = new SetupMap();
			                    if((session.connected || session.busy) && session.labels != null) 
			                    {
			                    	logger.info("--- isSetupMapAvailable: from Model search... " + session.labels.length);
			                    	session.device.setFilter(session.labels);
								}		                   
			                    
			                    if (session.device.load(session.payload) && session.device.getCodeSetCount() > 0)
								{
			                    	logger.info("--- isSetupMapAvailable: " + brand +" " + suffix + ": " + exists);
				                    resultCode = 0;
								}
			                    else
			                    	logger.info("--- SetupMap contains no codeset!");
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								logger.error(" ---- isSetupMapAvailable: " + e.toString());
							}
						}
						else
						{
							// No map file also counts as available, through the simulated walk.
							exists = true;
							resultCode = 0;
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						logger.error(" ---- isSetupMapAvailable: " + e.toString());
					}
				}
				else
				{
					// AirCon types, or brands with no codesets, also report true here.
					resultCode = 0;
					exists = true;
				}
				
				//use simulated
				if (!exists || resultCode != 0)
				{
					logger.error(" ---- isSetupMapAvailable: using simulated OSM");
					resultCode = 0;
					exists = true;
				}
			}
			else
			{
				resultCode = 0;
				exists = false;
			}
		}
		else
		{
			resultCode = 1;
			exists = false;
		}
		
		logResultCode();
		
		return exists;
	}

	/**
	 * Needs only a valid app key; activates the SDK and then refreshes resultCode from the service
	 * state.
	 */
	public boolean activateServices(String appKey) 
	{
		boolean started = false;
		
		if (tokenVerifier.matchesToken(appKey))
		{
			logger.info("Activating Quickset services....");
			QSApp.activate();
			checkServiceState();
			logResultCode();
			started = true;
		}
		else
		{
			resultCode = CODE_10;
			logResultCode();
			logger.error("Failed to activate Quickset services....");
		}
		
		return started;
	}
	
	/**
	 * Besides returning the result, sets resultCode to 0 or 1, which overwrites whatever an
	 * earlier check left there.
	 */
	public boolean isValidIndex(List list, int index)
	{
		boolean valid = true;
		
		if (list == null || index < 0 || index >= list.size())
		{
			resultCode = 1;
			valid = false;
		}
		else
			resultCode = 0;
		
		return valid;
	}
	
	public boolean isValidIndex(String[] list, int index)
	{
		boolean valid = true;
		
		if (list == null || index < 0 || index >= list.length)
		{
			resultCode = 1;
			valid = false;
		}
		else
			resultCode = 0;
		
		return valid;
	}
	
	
	/**
	 * Returns the stored brand translation when the locale equals the Language_Chinese resource
	 * string (ignoring case); an empty locale defaults to that string in region 8 and to ""
	 * elsewhere. Anything else returns an empty array with code 2.
	 */
	public byte[] exportBrandXml(long sessionId, String appKey, String localeName) 
	{
		byte[] data = new byte[0];
		
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
			{
				if (localeName == null || localeName.length() == 0)
				{
					if (QuicksetService.getRegion() == 8)
						localeName = deviceManager.getService().getResources().getString(com.elvora.quicksetsdk.zte.R.string.Language_Chinese);
					else
						localeName = EMPTY;
				}
				
				if (localeName.compareToIgnoreCase(deviceManager.getService().getResources().getString(com.elvora.quicksetsdk.zte.R.string.Language_Chinese)) == 0)
					data = deviceManager.readBrandTranslation(localeName);

				if (data != null && data.length > 0)
					resultCode = 0;
				else
				{
					logger.debug("No Brand XML available!");
					resultCode = 2;
				}
			}
			else
			{
				resultCode = 6;
			}		
		}
		
		logResultCode();
		
		return data;
	}


	/**
	 * Loads the codeset at index onto the blaster as a temporary codeset and returns the blaster's
	 * key codes for it, which may be null. Setting session.offsets makes later testFunctionByKeyId
	 * calls send keys from this codeset. AirCon sessions get an empty array.
	 */
	public int[] getKeyMapForIndex(long sessionId, String appKey, int index) 
	{
		int[] offsets = new int[0];
		
		if (checkServiceState() == 0 && validateSession(sessionId, appKey) && session.title.compareTo("Aircon") != 0)
		{
			cancelIRLearning();
			
			resultCode = 1;
			
			if (session.labels != null && index >= 0 && index < session.labels.length)
			{
				session.host = session.labels[index];

				session.hints = new String[0];
				session.data = new byte[0];
				
				session.offsets = null;
				session.loadedCode = EMPTY;

				if (irBlaster != null)
				{				
					logger.developer("test code: " + session.host);
					
					removeTempCodeset();
					
					if (loadCodeset(appKey, session.host, false, null))
						session.path = session.host;
					
					session.offsets = irBlaster.getKeyCodes(session.host);
					
					resultCode = 0;
				}
				else
					resultCode = 2;

				logResultCode();
				offsets = session.offsets;
			}
		}
		
		return offsets;
	}

	public AirConDevice[] getAirConDevices() 
	{
		return deviceManager.getAirConDevices();
	}
	
	public Device[] getDevices(String appKey) 
	{
		Device[] devices;
		// The transaction carries only an app key, so the service's own sessionId is compared with
		// itself and only the app key is checked.
		if (checkServiceState() == 0 && validateSession(sessionId, appKey))
		{
			resultCode = 0;
			devices = deviceManager.getDevices();
		}
		else
		{
			logResultCode();
			devices = new Device[0];
		}
		
		return	devices;
	}

	/**
	 * Starts a new setup flow: resets the session, loads the device type list once, and rechecks
	 * whether setup maps are supported. The returned positions are the type indexes expected by
	 * getBrands and searchBrands.
	 */
	public String[] getDeviceTypes(long sessionId, String appKey) 
	{
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
			{
				session.reset();
				cancelIRLearning();
				if (!session.isLoaded())
					session.loadTypes();
				if (!deviceTypesLoaded)
					deviceTypesLoaded = true;
				setupMapsEnabled = localDb.supportsSetupMaps();
				if(session.types != null)
				{
					for(String t : session.types) 
					{
			            logger.info(" #### Device type: " + t);
					}
					logger.info("Device types count: " + session.types.length);
				}
				
				resultCode = 0;
				
				logResultCode();
				
				return session.types;
			}
			
			resultCode = CODE_6;
		}

		logResultCode();

		return EMPTY_STRINGS;
	}

	/**
	 * Returns the labels of the keys to test for the codeset at index, using the AirCon path when
	 * the session type is "Aircon".
	 */
	public String[] getTestKeysForCodeset(long sessionId, String appKey, int index) 
	{
		session.release();
		
        if (validateSession(sessionId, appKey) && isValidIndex(session.labels, index))
        {
        	cancelIRLearning();
    		
	    	try 
	    	{
	    		session.buffer = null;
	    		session.loadedCode = EMPTY;
	    		return session.title.compareTo("Aircon") == 0 ?  getAirConTestKeysByIndex(appKey, index) : getTestKeys(appKey, index);
	    	} 
	    	catch (Exception e) 
	    	{
				logger.logException(e);		    		
				resultCode = 1;
			}
        }
        
		logResultCode();
		
		return EMPTY_STRINGS;
	}

	/**
	 * Online AirCon model search for the brand at index in session.names; it needs airConMode,
	 * which getAirConBrands sets. Returns the model names and leaves their codeset ids in
	 * session.labels.
	 */
	String[] searchAirConModels(long sessionId, String appKey, int index, String model)
	{
		logger.debug(" ---------- search AirCon models...");
		
		if (checkServiceState() == 0 && validateSession(sessionId, appKey) && isValidIndex(session.names, index))
		{
			if (session.airConMode)
			{
				cancelIRLearning();
			
				session.ready = true;
				session.token = model;

				session.url = session.names[index];
				session.args = EMPTY_STRINGS;
				session.busy = true;
				logger.debug(" ---------- search AirCon models: " + session.url + " - " +   model);				
				searchAirConModelsOnline(model);
				logger.debug(" ---------- search AirCon models: done - " + session.args.length);

				logResultCode();
				return session.args;
			}
			
			logger.error(" ---------- No AirCon brands...");
			resultCode = 1;
		}

		logResultCode();
		
		return EMPTY_STRINGS;
	}
	
	
	/**
	 * Starts a brand search for the type at index and returns the brand names. With connected set,
	 * the locale is sent as the online brand prefix; otherwise the local database filters by
	 * locale. session.connected stays false in both cases, so later brand indexes refer to
	 * session.names.
	 */
	public String[] searchBrands(long sessionId, String appKey, int index, String locale, boolean connected) 
	{
	    if (checkServiceState() == 0 && validateSession(sessionId, appKey) && isValidIndex(session.types, index) && locale != null && locale.length() >= 2)
	    {
	    	session.ready = false;
			session.token = EMPTY;
			session.url = EMPTY;
			session.busy = false;
			session.airConMode = false;
			session.mode = index;
			session.selectedBrand = null;
			session.names = EMPTY_STRINGS;
			session.codes = EMPTY_STRINGS;
			session.connected = false;
			
			session.title = session.types[index];
			
			logger.info("--- search Brands : " + session.title + " - " + locale +" - " + connected);
			
			if (connected)
			{
			    session.names = getOnlineBrands(locale);
			}
			else
			{
				session.names = localDb.getBrands(session.title, locale);
				resultCode = 0;
			}

			if (session.names != null && logger.getLevel() == LogLevel.DEVELOPER)
			{
				for(String s: session.names)  
				{
					logger.developer("--- Brand: " + s);
				}
			}

			logResultCode();
			
			return session.names;
	    }

	    logResultCode();

	    return EMPTY_STRINGS;
	}

	/**
	 * Starts a brand listing for the type at index. With connected set and the type enabled, the
	 * top-brand list goes to session.codes; otherwise the full list goes to session.names. For
	 * locale "cn" only the returned copy is translated, so session lists keep the untranslated
	 * names that later index-based calls use.
	 */
	public String[] getBrands(long sessionId, String appKey, int index, boolean connected, String locale) 
	{
		String[] results = EMPTY_STRINGS;
		
		logger.info("    --- getBrands...");
		
		if (checkServiceState() == 0 && validateSession(sessionId, appKey)	&& isValidIndex(session.types, index))
	    {
			cancelIRLearning();
			
		    session.ready = false;
			session.names = null;
			session.token = EMPTY;
			session.args = null;
			session.url = EMPTY;
			session.codes = EMPTY_STRINGS;
			session.names = EMPTY_STRINGS;
			session.airConMode = false;
			session.busy = false;
			session.selectedBrand = null;
			session.mode = index;

			if (connected)
			{
				session.connected = CodeIds.isTypeEnabled(index);
			}			
			else
			{
				session.connected = false;
			}
			
			session.title = session.types[index];
			session.buffer = null;
			session.loadedCode = null;
			
			if (session.connected)
			{
		    	session.codes = results = localDb.getTopBrands(session.title);
			}
		    else
		    {
		    	session.names = results = localDb.getBrands(session.title, EMPTY);
		    }
			
			resultCode = 0;
			
			if (results != null && locale != null && locale.compareToIgnoreCase("cn") == 0)
				results = brandTranslator.translateAll(results);
	    }
		
		logResultCode();
		
		return results;
	}

	/**
	 * Lists AirCon brands online and puts the session into AirCon mode. It takes the last entry of
	 * session.types as the AirCon type, so getDeviceTypes must have run first.
	 */
	public String[] getAirConBrands(long sessionId, String appKey, String prefixName) 
	{
		if (checkServiceState() == 0 && validateSession(sessionId, appKey))
		{
			cancelIRLearning();
			
		    session.ready = true;
			session.names = null;
			session.token = EMPTY;
			session.url = EMPTY;
			session.airConMode = true;
			session.busy = false;
			session.selectedBrand = null;
			
			session.mode = session.types.length - 1;
			session.title = session.types[session.mode];
			
	    	session.names = getAirConBrandsOnline(prefixName);
			
			resultCode = 0;
			
			logResultCode();
			
			return session.names;
		}
		
		logResultCode(); 
		
		return EMPTY_STRINGS;
	}

	public int getServiceVersionCode()
	{
		checkServiceState();
		logResultCode();
		
		return Service.versionCode;
	}
	
	/**
	 * Returns 0 when the hardware supports learning; while a run is active, 0 only when cancelling
	 * it succeeded. Unsupported hardware gives 3.
	 */
	public int checkIRLearningSupport(long id, String appKey)
	{
		resultCode = 1;
		
		if (validateSession(id, appKey))
		{
			if (irBlaster != null && irBlaster.isLearningActive())
			{
				if (this.learning)
				{
					if (cancelIRLearning())
						resultCode = 0;
				} 
				else 
				{
					resultCode = 0;
				}
			}
			else
			{
				logger.error("IR Learning is not suppported by existing hardware!");
				resultCode = 3;
			}
		}
		else
		{
			resultCode = CODE_6;
		}

		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Sends one key by its id: from the codeset whose key map was loaded by getKeyMapForIndex, or
	 * otherwise through the AirCon test handle, where the engine builds the IR pattern for that
	 * function.
	 */
	public int testFunctionByKeyId(long sessionId, String appKey, int key)
	{
		resultCode = 1;
				
		cancelIRLearning();
		
		logger.debug(" --------- testFunctionByKeyIdStartIR: " + key);
		
		if (validateSession(sessionId, appKey))
		{
			if (irBlaster != null)
			{
				if (session.offsets != null)
				{
					logger.debug(" --------- testFunctionByKeyIdStartIR: has codeset key map");
					resultCode = irBlaster.sendIR(session.host, key, 0);
				}
				else if (session.handle != null && session.handle.connection != null && session.handle.info != null)
				{
					logger.debug("AirCon function data found: " + key);
					
					AirConFunction af = session.handle.connection.getAirConFunction(key);
					if (af != null)
					{
						try 
						{
							byte[] data = AirConEngine.getInstance().sendKey(af.getFunctionType(), af.Id);
							if (data != null)
							{
								// The AirCon pattern is sent with id 1 under the test device's
								// tag, and the call then blocks for 350 ms before returning.
								resultCode = irBlaster.sendIRPattern(session.handle.connection.tag, Short.valueOf((short)1), 0, data);
								Thread.sleep(350);
							}
							else
							{
								resultCode = 2;
								logger.error("No AirCon function data found: " + af.Id);
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							logger.logException(e);
							resultCode = 1;
						}
					}
					else
					{
						logger.error("Failed on lock in IControl.sendIR...");
						resultCode = 1;
					}
				}
				else
					resultCode = 1;
			}
			else
				resultCode = 1;
		}

		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Deletes a function from a device; uses the same codes as addLearnedIRFunction (1 learning
	 * active, 2 not found, 3 AirCon or unsupported, 6 invalid session).
	 */
	public int deleteLearnedFunction(long sessionId, String appKey, int deviceId, int functionId) 
	{
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
			{
				if (irBlaster != null && irBlaster.isLearningActive())
				{
					if (this.learning)
					{
						cancelIRLearning();
						logger.error("Cancelling current IR learning process!");
						resultCode = 1;
					}
					else
					{
						DeviceRecord device = deviceManager.getDeviceById(deviceId);
						if (device != null)
						{
							if (device.deleteFunction(functionId))
							{	
								resultCode = 0;	
							}
							else
							{
								if (device instanceof ACDevice)
								{
									logger.error("AirCon device does not support adding learned function!");
									resultCode = 3;
								}
								else
								{
									logger.error("IR Device: function (" + functionId + ") is not found from Device (" + deviceId + ")");
									resultCode = 2;
								}
							}
						}
						else
						{
							logger.error("IR Device: " + deviceId + " is not found!");
							resultCode = 2;
						}
					}
				}
				else
				{
					resultCode = 3;
				}
			}
			else
			{
				resultCode = 6;
			}
		}
		
		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Local model search for the brand at index; stores the matching codeset ids in session.labels
	 * and returns their count. The model text must be non-null and at least two characters.
	 * Setting path to the current host makes the next temporary-codeset cleanup remove the codeset
	 * tested before the search.
	 */
	public int searchCodesetsByModel(long sessionId, String appKey, int index, String model)
	{
		logger.info("    --- Retrieve codesets by Brand/Model search: " + model);
		
	    if (checkServiceState() == 0)
	    {
	    	cancelIRLearning();
	    	
	    	if (isIrBlasterLocked())
	    	{
	    		resultCode = ErrorCodes.modelSearchLocked;
	    		logResultCode();
	    		return 0;
	    	}
	    	
		    session.buffer = null;
			session.loadedCode = null;
			session.busy = true;
			session.token = EMPTY;
			session.path = session.host;
			session.ready = false;
		    
			if (validateSession(sessionId, appKey) && model.length() >= 2)
		    {
				// In top-brand mode the index refers to session.codes, so the brand name is looked
				// up in the full brand list to get the index findModelsLocal expects; for example
				// top brand 2 may be position 41 there.
				if (session.connected)
				{
					String c = "";
					if (isValidIndex(session.codes, index))
						c = session.codes[index];
					
					//find included brands for remapping indexes from local search 
					if (!isValidIndex(session.names, 0))
					{
					   session.names = localDb.getBrands(session.title, EMPTY);
					   session.sessions = new ArrayList();
					   session.sessions.addAll(Arrays.asList(session.names));
					   logger.developer("searching " + c);
					}
					
					// indexOf returns -1 for a name missing from the full list, which the next
					// check rejects with 2.
					index = session.sessions.indexOf(c);
					
					if (!isValidIndex(session.names, index))
					{
						logger.error("Failed to find brand: " + c + " from regular Brands list");
						resultCode = 2;
						logResultCode();
						return 0;
					}
				}
								
			    if (isValidIndex(session.names, index))				    
			    {
			    	session.url = session.names[index];
				    
				    logger.debug("searching " + session.url + " - " + index);
			    
					ArrayList codes  = findModelsLocal(index, model);
					session.labels = (String[])codes.toArray(new String[codes.size()]);
					
					session.host = EMPTY;
					resultCode = 0;
					logResultCode();
					// Stored as the model of any device added from these results.
					session.token = model;//query signature
					return session.labels.length;
			    }
		    }
	    }

	    logResultCode();
	    
	    return 0;
	}
	
	public String getIRBlasterName() 
	{	
		checkServiceState();
		logResultCode();
		
		return irBlaster != null ? irBlaster.getBlasterVersion() : "UNKNOWN";
	}
	
	
	/**
	 * Returns the codeset currently tested, or "" with resultCode 1.
	 */
	public String getCurrentSetupMapTestCodeset(long sessionId, String appKey) 
	{
		String name = EMPTY;
		resultCode = 1;
		try 
		{
			if (validateSession(sessionId, appKey) && session.host != null)
			{
				name = session.host;
				resultCode = 0;
			}
			
			logger.info("--- getCurrentSetupMapTestCodeset: " + name);
		}
		catch (Exception e) 
		{
			logger.error(e.toString());
		}
		
		logResultCode();
		
		return name;
	}
	
	/**
	 * Drops the online token and every cached combined-brand list except the one for the current
	 * category; without a current category or pending list, the whole cache is cleared.
	 */
	public void releaseMemory() 
	{
		try 
		{
			logger.error("Setup service releasing memory...");
			
			clearAuthToken();
			
			if (session == null)
				return;
			
			if (session.type == null || session.pending == null)
				session.cache.clear();
			else if (session.pending != null)
			{
				ArrayList titles = new ArrayList();
				
				Enumeration keys = session.cache.keys();
				while(keys.hasMoreElements()) 
				{
					String title = (String)keys.nextElement();
					
					if (session.type != null && session.type.name.compareTo(title) == 0)
						continue;
					
					titles.add(title);
				}
				
				for(Object title : titles) 
					session.cache.remove(title);
			}
			System.gc();
		}
		catch (Exception e) 
		{
			logger.error(e.toString());
		}
	}
	
	/**
	 * Failures are logged, not reported to the caller.
	 */
	public void unregisterLearnIRCallback(ILearnIRStatusCallback callback) 
	{
        try 
        {
			learnIRCallbacks.unregister(callback);
			logger.info("unregisterIRLearningStatusCallback");
        }
		catch (Exception e) 
		{
			logger.error("unregisterIRLearningStatusCallback: " + e.toString());
        }
	}
	
	
	public boolean isQuicksetRegistered()
	{	
		boolean result = QSApp.isRegistered();
		
		logger.info("Quickset SDK registration status = " + result);
		
		checkServiceState();
		logResultCode();
		
		return result;
	}

	
	/**
	 * After the same checks, returns the device type list from getDeviceTypes.
	 */
	public String[] getDeviceCategories(long sessionId, String appKey) 
	{

		logger.info("---- get Device Categories ----");
		
		if (checkServiceState() == 0)
		{
			if (validateSession(sessionId, appKey))
				return getDeviceTypes(sessionId, appKey);
			else
				resultCode = 6;
		}

		logResultCode();
		return EMPTY_STRINGS;
	}

	/**
	 * Reads resultCode without changing it, so it still holds the outcome of the previous call.
	 */
	public int getResultCode() 
	{	
		return resultCode;
	}

	/**
	 * Cancels an active learning run before stopping IR output; a missing blaster gives 2.
	 */
	public int stopIR(long sessionId, String appKey) 
	{
		if (validateSession(sessionId, appKey))
		{
			if(irBlaster != null) 
			{
				if(learning) 
					cancelIRLearning();
				resultCode = irBlaster.stopIR();
			}
			else
				resultCode = 2;
		}

		logResultCode();
		
		return resultCode;
	}

	/**
	 * After a removal, blaster codesets that no remaining device uses are pruned.
	 */
	public int removeDevice(long sessionId, String appKey, int deviceId) 
	{
		try 
		{
			if (checkServiceState() == 0)
			{
				cancelIRLearning();
				if (validateSession(sessionId, appKey))
				{	
					resultCode = deviceManager.removeDevice(deviceId);
					if (resultCode == 0)
						refreshIrDevices();
				}
			}
		}
		catch (Exception e) 
		{
			logger.logException(e);
			resultCode = 1;
		}
		
		logResultCode();

		return resultCode;
	}

	/**
	 * Cuts a name longer than 64 characters to 63 and saves; an unknown device id gives 2.
	 */
	public int renameDevice(long sessionId, String appKey, int deviceId, String name) 
	{
		if (checkServiceState() == 0 && validateSession(sessionId, appKey))
		{
			cancelIRLearning();
			
			DeviceRecord device = deviceManager.findDeviceById(deviceId);
			
			if (device == null)
			{
				resultCode = 2;
			}
			else
			{
				device.name = name != null && name.length() > 64 ? name.substring(0, 63) : name;
				deviceManager.saveAll();
				resultCode = 0;
			}
		}

		logResultCode();

		return resultCode;
	}

	
	public String getQuicksetVersion() 
	{
		return QSApp.getPortName();
	}
	
	/**
	 * Returns the SetupMap's candidate codeset, or in the simulated walk the label at sourceIndex;
	 * "" with resultCode 1 when neither exists.
	 */
	public String getCurrentSetupMapBestCandidate(long sessionId, String appKey) 
	{
		String name = EMPTY;

		resultCode = 1;
		
		try 
		{
			if (validateSession(sessionId, appKey))
			{
				if (session.device != null)
				{
					name = session.device.getCandidateName();
					resultCode = 0;
				}
				else
				{
					if (session.sourceIndex >= 0 && session.labels != null && session.sourceIndex < session.labels.length)
					{
						name = session.labels[session.sourceIndex];
						resultCode = 0;
					}
				}
			}
			logger.info("--- getCurrentSetupMapBestCandidate: " + name);
		}
		catch (Exception e) 
		{
			logger.error(e.toString());
		}
		
		logResultCode();

		return name;
	}
	
	/**
	 * Reports locked (true) whenever the service is not ready or there is no blaster, so search
	 * calls are refused in those states too.
	 */
	public boolean isIrBlasterLocked() 
	{
		if (checkServiceState() == 0)
		{
			if (irBlaster != null)
			{
				logResultCode();
				return irBlaster.checkBlasterLocked();
			}
			else
				resultCode = 2;
		}
		
		logResultCode();

		return true;
	}
	
	/**
	 * -1 when the SDK is not ready, 0 when both services are ready, 9 otherwise; the value is also
	 * stored in resultCode.
	 */
	public int checkServiceState()
	{
		int res;
		if (!QSApp.isSdkReady())
			res = -1;
		else if (QuicksetService.isStarted() && DeviceManager.isReady())
			res = 0;
		else
			res = 9;

		resultCode = res;

		return res;
	}
	
	/**
	 * Sends the last learned pattern under the "O0000" tag with its learned id; 2 when nothing was
	 * learned.
	 */
	public int testLearnedIRFunction(long sessionId, String appKey) 
	{
		if (validateSession(sessionId, appKey))
		{
			if (this.learning)
			{
				cancelIRLearning();
				logger.error("IR Learning is in process, cancelling IR learing.");
				resultCode = 1;
			}
			else
			{
				if (session.response != null)
				{
					if (session.response.data != null)					
					{
						try {
							resultCode = irBlaster.sendIRPattern("O0000", Short.valueOf(session.response.id), 0, session.response.data);
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("NtestLearnedIRFunction: " + e.toString());
							resultCode = 1;
						}
					}
					else
					{
						logger.error("No valid learned IR data found!");
						resultCode = 2;							
					}
				}
				else
				{
					logger.error("No valid Learned IR data to be transmitted!");
					resultCode = 2;						
				}
			}
		}

		logResultCode();
		
		return resultCode;
	}
	
	/**
	 * Sends the test key at index of the current test list. In AirCon mode the engine builds the
	 * pattern; in a SetupMap run the key chosen by moveToNextTest is sent whatever the index; in
	 * the simulated walk the key id from session.data is sent.
	 */
	public int testFunction(long sessionId, String appKey, int index) 
	{
		if (validateSession(sessionId, appKey)) 
		{
			cancelIRLearning();

			if (isValidIndex(session.hints, index)) 
			{
				if (session.handle != null && session.handle.connection != null && session.handle.info != null && session.airConMode)
				{
					AirConFunction af = session.handle.connection.getAirConFunction(session.data[index] & 0xFF);
					if (af != null)
					{
						try 
						{
							byte[] data = AirConEngine.getInstance().sendKey(af.getFunctionType(), af.Id);
							if (data != null)
							{
								resultCode = irBlaster.sendIRPattern(session.handle.connection.tag, Short.valueOf((short)1), 0, data);
								
								Thread.sleep(350);
							}
							else
							{
								resultCode = 2;
								logger.error("No AirCon function data found: " + af.Id);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							logger.logException(ex);
							resultCode = 1;
						}
					}
					else
					{
						logger.error("Failed on lock in IControl.sendIR...");
						resultCode = 1;
					}
				}
				else if (irBlaster != null) 
				{	
					if (session.device != null)						
						resultCode = irBlaster.sendIR(session.host, setupFunctionId, 0);
					else
						resultCode = irBlaster.sendIR(session.host, session.data[index] & 0xFF, 0);
				}
			} 
			else 
			{
				logger.error("IR testFunction: INVALID INDEX");
				resultCode = 2;
			}
		}
		
		logResultCode();
		
		return resultCode;
	}

	public int searchModelsByBrand(long sessionId, String appKey, int index, String model) 
	{
		logger.info("    --- Online search models by Brand: " + index +" - " + model);
		// Cleared first so a refused or failed search leaves no stale codesets.
		session.labels = EMPTY_STRINGS;
	    if (checkServiceState() == 0)
	    {
		    String[] brands = session.names;
			if (session.connected)
				brands = session.codes;		

	    	if (validateSession(sessionId, appKey) && isValidIndex(brands, index) && model.length() >= 2)
		    {
				cancelIRLearning();
				
				if (isIrBlasterLocked())
				{
					// Reports 16 directly when the blaster is locked.
					resultCode = 16;
					logResultCode();
					return 0;
				}
				
				session.busy = true;
				session.token = EMPTY;
				session.url = brands[index];

			    resultCode = 0;
			    
				logger.info("    --- Online search models by Brand: " + session.url +" - " + model);
				
				ArrayList codes  = searchModelsOnline(session.url, model);
				session.labels = (String[])codes.toArray(new String[codes.size()]);
				
				logResultCode();
				return session.labels.length;
		    }
			
			resultCode = 1;
	    }

	    logResultCode();
	    
	    return 0;
	}

	public int getDaysSinceSearch() 
	{
		checkServiceState();
		logResultCode();

		return deviceManager.getDaysSinceSearch();
	}

	/**
	 * Returns the SetupMap status, or in the simulated walk the status saved by reportTestResult;
	 * -1 when no setup is active.
	 */
	public int getSetupMapStatus(long sessionId, String appKey)
	{
		int status = -1;

		cancelIRLearning();
		
		resultCode = 1;
		
		if (validateSession(sessionId, appKey)) 
		{
			if (session.device != null)
			{
				status = getStatusCode(session.device);
				resultCode = 0;
			}
			else if (session.labels != null && session.data != null && session.sourceIndex >= 0)
			{
				status = session.stateIndex;
				resultCode = 0;
			}
		}
		
		logResultCode();
		
		return status;
	}

	
	/**
	 * Only prunes blaster codesets; callers check the session themselves.
	 */
	public int refreshIrDevices() 
	{
		if (checkServiceState() == 0)
			updateIrBlasterDevices();
		
		logResultCode();

	    return resultCode;
	}


	/**
	 * In the simulated walk the count is the codesets not yet tried, including the current one;
	 * for example 10 labels and sourceIndex 6 give 4.
	 */
	public int getSetupMapCandidatesCount(long sessionId, String appKey) 
	{
		int count = -1;
		resultCode = 1;
		
		if (validateSession(sessionId, appKey)) 
		{
			if (session.device != null)
			{
				count = session.device.getCandidateCount();
				resultCode = 0;
			}
			else if (session.labels != null && session.labels.length > 0 && session.sourceIndex >= 0)
			{
				count = session.labels.length - session.sourceIndex;
				resultCode = 0;
			}
		}
		
		logResultCode();
		
		logger.info("--- getSetupMapCandidatesCount: " + count);

		return count;
	}

	
	/**
	 * In the simulated walk the count is the current codeset's test keys.
	 */
	public int getTotalSetupMapTestKeysCount(long sessionId, String appKey) 
	{
		resultCode = 1;
		
		int count = 0;
		
		if (validateSession(sessionId, appKey)) 
		{
			if (session.device != null)
			{
				count = session.device.getFunctionCount();
				resultCode = 0;
			}
			else if (session.data != null)
			{
				count = session.data.length;
				logger.debug("---getTotalSetupMapTestKeysCount: " + count);
				resultCode = 0;
			}
		}
		
		logResultCode();

		return count;
	}
	
	@Override
	public String getInterfaceDescriptor() {
		return interfaceDescriptor;
	}

	/**
	 * Synchronized, so binder calls run one at a time and never change session concurrently. Each
	 * case checks the interface token, reads arguments in the order the client wrote them (Java
	 * evaluates call arguments left to right), calls the matching method and writes the reply.
	 * Nullable results are written as 1 followed by the object, or 0 alone.
	 */
	@Override
	public synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
	{
		boolean result = false;
		logger.info("------ ISetup API: " + code);
		
		
		// While firmware is updating, every handled code gets 4 without dispatch and without
		// beginCall.
		if (isFirmwareUpdating() && code <= TRANSACTION_loadCodeset) 
		{
			try 
			{
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeInt(4);
				result = true;
			}
			catch (Exception e) 
			{
				logger.error("ISetup: " + e.toString());
			}
			finally {
				logger.info("------ ISetup API: done " + code);
			}   
			return result;
		}

		
		// beginCall is paired with endCall in the finally block below, so every dispatched call is
		// closed even when it throws.
		QSApp.beginCall();
		try 
		{
			switch (code) 
			{
			case TRANSACTION_activateServices: {
				data.enforceInterface(interfaceDescriptor);
				String key = data.readString();
				reply.writeNoException();
				reply.writeInt(activateServices(key) ? 1 : 0);
			}
				break;

			case TRANSACTION_selectRegion: {
				data.enforceInterface(interfaceDescriptor);
				int region = data.readInt();
				reply.writeNoException();
				int val = selectRegion(region);
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getRegion: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				int val = getRegion();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_refreshSession: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeLong(refreshSession());
			}
				break;

			case TRANSACTION_getServiceVersion: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeString(getServiceVersion());
			}
				break;

			case TRANSACTION_getServiceVersionCode: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeInt(getServiceVersionCode());
			}
				break;

			case TRANSACTION_getIRBlasterName: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeString(getIRBlasterName());
			}
				break;

			case TRANSACTION_getDevices: {
				data.enforceInterface(interfaceDescriptor);
				reply.writeNoException();
				reply.writeTypedArray(getDevices(data.readString()),
						Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			}
				break;

			case TRANSACTION_removeDevice: {
				data.enforceInterface(interfaceDescriptor);
				int val = removeDevice(data.readLong(), data.readString(),
						data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getDeviceTypes: {
				data.enforceInterface(interfaceDescriptor);
				String[] types = getDeviceTypes(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeStringArray(types);
			}
				break;

			case TRANSACTION_getDaysSinceSearch: {
				data.enforceInterface(interfaceDescriptor);
				int val = getDaysSinceSearch();
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getBrands: {
				data.enforceInterface(interfaceDescriptor);
				// Always the full local brand list with no translation.
				String[] results = getBrands(data.readLong(),
						data.readString(), data.readInt(), false, null);
				reply.writeNoException();
				reply.writeStringArray(results);
			}
				break;

			case TRANSACTION_getCodesetCountByBrand: {
				data.enforceInterface(interfaceDescriptor);
				int val = getCodesetCountByBrand(data.readLong(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_searchCodesetsByModel: {
				data.enforceInterface(interfaceDescriptor);
				int val = 0;
				long id = data.readLong();
				String key = data.readString();
				int index = data.readInt();
				String model = data.readString();
				boolean online = false;
				try
				{
					// An optional trailing flag picks the online model search; when it is absent
					// or zero, the local search runs.
					online = data.readInt() != 0;
				}
				catch (Exception ex)
				{
					logger.logException(ex);
				}
				
				if (online == false)
					val = searchCodesetsByModel(id, key, index, model);
				else
					val = searchModelsByBrand(id, key, index, model);
				
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_addEmptyIrDevice: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addEmptyIrDevice(data.readLong(),
						data.readString(), data.readInt());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_addIrDevice: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addIrDevice(data.readLong(),
						data.readString(), data.readInt(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_renameDevice: {
				data.enforceInterface(interfaceDescriptor);
				int val = renameDevice(data.readLong(), data.readString(),
						data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getTestKeysForCodeset: {
				data.enforceInterface(interfaceDescriptor);
				String[] buttons = getTestKeysForCodeset(data.readLong(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeStringArray(buttons);
			}
				break;

			case TRANSACTION_testFunction: {
				data.enforceInterface(interfaceDescriptor);
				int val = testFunction(data.readLong(), data.readString(),
						data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_stopIR: {
				data.enforceInterface(interfaceDescriptor);
				int val = stopIR(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_refreshIrDevices: {
				data.enforceInterface(interfaceDescriptor);
				// refreshIrDevices does not validate, so the session is checked here; any failure
				// replies 6, while getResultCode still reports 10 for a bad key.
				int val = validateSession(data.readLong(), data.readString()) ?
						refreshIrDevices() : CODE_6;
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getResultCode: {
				data.enforceInterface(interfaceDescriptor);
				int val = getResultCode();
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_isQuicksetRegistered: {
				data.enforceInterface(interfaceDescriptor);
				boolean val = isQuicksetRegistered();
				reply.writeNoException();
				reply.writeInt(val ? 1 : 0);
			}
				break;

			case TRANSACTION_checkSessionId: {
				data.enforceInterface(interfaceDescriptor);
				long id = data.readLong();
				reply.writeNoException();
				reply.writeInt(checkSessionId(id));
			}
				break;

			case TRANSACTION_exportCodesXml: {
				data.enforceInterface(interfaceDescriptor);
				String xml = exportCodesXml(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeString(xml);
			}
				break;

			case TRANSACTION_registerSetupReadyCallback: {
				data.enforceInterface(interfaceDescriptor);
				ISetupReadyCallback callback = ISetupReadyCallback.Stub
						.asInterface(data.readStrongBinder());
				deviceManager.registerReadyCallback(callback);
				reply.writeNoException();
			}
				break;

			case TRANSACTION_unregisterSetupReadyCallback: {
				data.enforceInterface(interfaceDescriptor);
				ISetupReadyCallback callback = ISetupReadyCallback.Stub
						.asInterface(data.readStrongBinder());
				deviceManager.unregisterReadyCallback(callback);
				reply.writeNoException();
			}
				break;

			case TRANSACTION_getDeviceCategories: {
				data.enforceInterface(interfaceDescriptor);
				String[] string = getDeviceCategories(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeStringArray(string);
			}
				break;

			case TRANSACTION_getKeyMapForIndex: {
				data.enforceInterface(interfaceDescriptor);
				int[] vals = getKeyMapForIndex(data.readLong(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeIntArray(vals);
			}
				break;

			case TRANSACTION_testFunctionByKeyId: {
				data.enforceInterface(interfaceDescriptor);
				int val = testFunctionByKeyId(data.readLong(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_exportBrandXml: {
				data.enforceInterface(interfaceDescriptor);
				// An empty locale lets exportBrandXml choose the default for the region.
				byte[] xml = exportBrandXml(data.readLong(),
						data.readString(), "");
				reply.writeNoException();
				reply.writeByteArray(xml);
			}
				break;

			case TRANSACTION_isSetupMapAvailable: {
				data.enforceInterface(interfaceDescriptor);
				int val = isSetupMapAvailable(data.readLong(),
						data.readString(), data.readInt()) ? 1 : 0;
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_createSetupMap: {
				data.enforceInterface(interfaceDescriptor);
				SetupMapResult resp = createSetupMap(
						data.readLong(), data.readString(), data.readInt(),
						data.readInt(), data.readInt());
				reply.writeNoException();
				if (resp != null) {
					reply.writeInt(1);
					resp.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_reportTestResult: {
				data.enforceInterface(interfaceDescriptor);
				SetupMapResult resp = reportTestResult(data.readLong(),
						data.readString(), data.readInt() != 0);
				reply.writeNoException();
				if (resp != null) {
					reply.writeInt(1);
					resp.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_nextSetupMapTest: {
				data.enforceInterface(interfaceDescriptor);
				SetupMapResult resp = nextSetupMapTest(data.readLong(),
						data.readString());
				reply.writeNoException();
				if (resp != null) {
					reply.writeInt(1);
					resp.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_addCurrentSetupMapDevice: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addCurrentSetupMapDevice(
						data.readLong(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_addCurrentSetupMapDeviceWithName: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addCurrentSetupMapDeviceWithName(
						data.readLong(), data.readString(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_getSetupMapStatus: {
				data.enforceInterface(interfaceDescriptor);
				int val = getSetupMapStatus(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_selectIRPort: {
				data.enforceInterface(interfaceDescriptor);
				int val = selectIRPort(
						data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getQuicksetVersion: {
				data.enforceInterface(interfaceDescriptor);
				String v = getQuicksetVersion();
				reply.writeNoException();
				reply.writeString(v);
			}
				break;

			case TRANSACTION_startIRLearning: {
				data.enforceInterface(interfaceDescriptor);
				int val = startIRLearning(
						data.readLong(), data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_checkIRLearningSupport: {
				data.enforceInterface(interfaceDescriptor);
				int val = checkIRLearningSupport(data.readLong(), data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_addLearnedIRFunction: {
				data.enforceInterface(interfaceDescriptor);
				int val = addLearnedIRFunction(
						data.readLong(), data.readString(), data.readInt(),
						data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_addLearnedIRFunctionById: {
				data.enforceInterface(interfaceDescriptor);
				int val = addLearnedIRFunction(
						data.readLong(), data.readString(), data.readInt(),
						data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_deleteLearnedFunction: {
				data.enforceInterface(interfaceDescriptor);
				int val = deleteLearnedFunction(data.readLong(),
						data.readString(), data.readInt(), data.readInt());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_registerLearnIRCallback: {
				data.enforceInterface(interfaceDescriptor);
				registerLearnIRCallback(ILearnIRStatusCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
			}
				break;

			case TRANSACTION_unregisterLearnIRCallback: {
				data.enforceInterface(interfaceDescriptor);
				unregisterLearnIRCallback(ILearnIRStatusCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
			}
				break;

			case TRANSACTION_isLearningActive: {
				data.enforceInterface(interfaceDescriptor);
				boolean val = false;
				if (irBlaster != null) {
					val = irBlaster.isLearningActive();
				}
				reply.writeNoException();
				reply.writeInt(val ? 1 : 0);
			}
				break;

			case TRANSACTION_addCustomIrDevice: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addCustomIrDevice(
						data.readLong(), data.readString(), data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_testLearnedIRFunction: {
				data.enforceInterface(interfaceDescriptor);
				int val = testLearnedIRFunction(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_getTotalSetupMapTestKeysCount: {
				data.enforceInterface(interfaceDescriptor);
				int val = getTotalSetupMapTestKeysCount(
						data.readLong(), data.readString());
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_loadCodeset: {
				data.enforceInterface(interfaceDescriptor);
				String key = data.readString();
				String codeset = data.readString();
				// Only checks that the codeset can be loaded: on success it is taken off the
				// blaster again and 1 is replied.
				boolean ret = tokenVerifier.matchesToken(key) && loadCodeset(key, codeset, false, null);
				int val = ret ? 1 : 0;

				if(val == 1) {
					try 
					{
						logger.info("Remove: " + codeset);
						irBlaster.removeCode(codeset);
					} 
					catch (Exception e) 
					{
						logger.logException(e);
					}
				}

				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_addDeviceByCodeset: {
				data.enforceInterface(interfaceDescriptor);
				Device device = addDeviceByCodeset(
						data.readLong(), data.readString(), data.readString(),
						data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_updateFirmware: {
				data.enforceInterface(interfaceDescriptor);
				long id = data.readLong();
				String key = data.readString();
				int length = data.readInt();
				byte[] updateFile = null;
				if (length > 0) {
					logger.debug(" -------- Firmware length = " + length);
					updateFile = new byte[length];
					// The client writes the length first; the byte array read here must match it,
					// and the callback binder comes after the file.
					data.readByteArray(updateFile);
				}
				int val = updateFirmware(id, key, length, updateFile, IFirmwareUpdateCallback.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			case TRANSACTION_addAirConDevice: {
				data.enforceInterface(interfaceDescriptor);
				AirConDevice device = addAirConDevice(
						data.readLong(), data.readString(), data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_searchAirConBrands: {
				data.enforceInterface(interfaceDescriptor);
				long id = data.readLong();
				String key = data.readString();
				int deviceType = -1;
				String[] sResult = EMPTY_STRINGS;
				if (session.types != null) {
					int k = 0;
					// need to get Index for AirCon brands
					for (String s : session.types) {
						// Finds the AirCon type position by name, ignoring case; the locale
						// argument is read only when it is found.
						if (s.compareToIgnoreCase("Aircon") == 0) {
							deviceType = k;
							break;
						}
						k += 1;
					}
				}
				if (deviceType >= 0)
					sResult = searchBrands(id, key, deviceType, data.readString(), false);
				reply.writeNoException();
				reply.writeStringArray(sResult);
			}
				break;

			case TRANSACTION_searchOnlineModelsByBrand: {
				data.enforceInterface(interfaceDescriptor);
				String[] models = searchOnlineModelsByBrand(
						data.readLong(), data.readString(), data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeStringArray(models);
			}
				break;

			case TRANSACTION_addAirConDeviceByCodeset: {
				data.enforceInterface(interfaceDescriptor);
				AirConDevice device = addAirConDeviceByCodeset(
						data.readLong(), data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_addAirConDeviceByIndex: {
				data.enforceInterface(interfaceDescriptor);
				AirConDevice device = addAirConDeviceByIndex(
						data.readLong(), data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_getTopBrands: {
				data.enforceInterface(interfaceDescriptor);
				String[] string = getBrands(data.readLong(),
						data.readString(), data.readInt(), true, EMPTY);
				reply.writeNoException();
				reply.writeStringArray(string);
			}
				break;

			case TRANSACTION_getBrandsForLocale: {
				data.enforceInterface(interfaceDescriptor);
				String[] names = getBrands(data.readLong(),
						data.readString(), data.readInt(),
						data.readInt() != 0, data.readString());
				reply.writeNoException();
				reply.writeStringArray(names);
			}
				break;

			case TRANSACTION_searchBrands: {
				data.enforceInterface(interfaceDescriptor);
				String[] results = searchBrands(data.readLong(),
						data.readString(), data.readInt(), data.readString(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeStringArray(results);
			}
				break;

			case TRANSACTION_setAirConTimeoutHours: {
				data.enforceInterface(interfaceDescriptor);
				int timeout = data.readInt();
				AirConEngine.getInstance().setTimeoutHours(timeout);
				reply.writeNoException();
			}
				break;

			case TRANSACTION_addAirConDeviceWithName: {
				data.enforceInterface(interfaceDescriptor);
				AirConDevice device = addAirConDeviceWithName(data.readLong(), data.readString(),
						data.readString());
				reply.writeNoException();
				if (device != null) {
					reply.writeInt(1);
					device.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
			}
				break;

			case TRANSACTION_exportConfig: {
				data.enforceInterface(interfaceDescriptor);
				byte[] xml = exportConfig(data.readLong(),
						data.readString());
				reply.writeNoException();
				reply.writeByteArray(xml);
			}
				break;

			case TRANSACTION_importConfig: {
				data.enforceInterface(interfaceDescriptor);
				long id = data.readLong();
				String key = data.readString();
				int length = data.readInt();
				int val = 1;
				if (length > 0) {
					byte[] updateFile = new byte[length];
					data.readByteArray(updateFile);
					// A length of 0 or less skips the read and replies 1.
					val = importConfig(id, key, updateFile);
				}
				reply.writeNoException();
				reply.writeInt(val);
			}
				break;

			default:
				// Unknown codes still return true, with an empty reply.
				logger.debug("------ ISetup API: not supported: " + code);
				break;			
			}
			
			result = true;
		}
		catch (Exception e) 
		{
			// Any exception, including an interface mismatch, makes the transaction return false.
			logger.error("ISetup: " + e.toString());
			result = false;
		}
		finally 
		{
			QSApp.endCall();
			logger.info("------ ISetup API: done " + code);
		}

		return result;
	}

}
