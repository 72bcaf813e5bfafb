/*
 * Runs a single Binder service that starts a native code library from packaged assets and answers
 * remote queries about device types, brands, models and codesets. create builds the one instance
 * and calls startQs. startQs has loadConfig unpack the masked settings template and the database
 * archive, has buildStartPayload pad and checksum the result, and passes it to the native start
 * call. Most query methods reach the native side only while started is true and otherwise return
 * an empty array; the Checked variants first require isLicensed. Region is static state read
 * throughout; changeRegion and reset stop and restart the library under startLock. onTransact
 * decodes each transaction code from the parcel and maps it onto these methods, bracketing every
 * call with QSApp begin and end transaction.
 */
package com.elvora.control.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.elvora.control.Device;
import com.elvora.device.DeviceInfo;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.nativecrypto.NativeCrypto;
import com.elvora.quicksetsdk.zte.R;
import com.elvora.cipher.XorMasker;
import com.elvora.token.TokenVerifier;
import com.elvora.util.AppLogger;
import com.elvora.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class QuicksetService extends Binder {

    /**
     * Returned by getInterfaceDescriptor and checked by enforceInterface in every transaction case
     * except INTERFACE_TRANSACTION, so clients must write the same value at the start of each
     * parcel.
     */
    public static String DESCRIPTOR = "";
    /**
     * Applied by startQs after every successful start, so any restart through changeRegion or
     * reset replaces a threshold set earlier through setFuzzyThreshold.
     */
    public static final int FUZZY_THRESHOLD_DEFAULT = 60;

    /**
     * Transaction codes dispatched by onTransact; a client must use these numbers and write each
     * case's arguments in exactly the order that case reads them.
     */
    static final int TRANSACT_ACTIVATE = 1;
    static final int TRANSACT_IS_ACTIVE = 2;
    static final int TRANSACT_UTILS_SOURCE = 3;
    static final int TRANSACT_FIND_DEVICE = 4;

    static final int TRANSACT_FIND_DEVICE_WITH_VARIANT = 5;
    static final int TRANSACT_DEVICE_TYPES = 6;
    static final int TRANSACT_BRANDS = 7;
    static final int TRANSACT_MODELS = 8;
    static final int TRANSACT_CODESETS_BY_REGION = 9;
    static final int TRANSACT_CODESETS_BY_BRAND = 10;
    static final int TRANSACT_FUZZY_VALUES = 11;
    static final int TRANSACT_FUZZY_THRESHOLD = 12;
    static final int TRANSACT_CODESET_BINARY = 13;

    static final int TRANSACT_FIND_DEVICE_FULL = 14;
    static final int TRANSACT_RESET = 15;
    static final int TRANSACT_DEVICES_XML = 16;

    /**
     * Static, so it survives destroy and a later create; it drives the folder name, the region
     * codes and the online region code. Starts at 8, which getRegionName and updateRegionCodes
     * handle in their default branch.
     */
    private static int region = 8;

    /**
     * Set only by create and cleared by destroy; the static helpers isStarted and isReady read it
     * directly.
     */
    private static QuicksetService instance = null;

    /**
     * Set through setDeviceManager; the find-device transactions and getDevicesXml call it, so it
     * has to be set before those are used.
     */
    private DeviceManager deviceManager = null;

    /**
     * True only after the native start returned 0, and cleared by stopQs; almost every query
     * method checks it before calling the native library.
     */
    private boolean started = false;
    private final static String CONFIGURATIONS_ASSET = "configurations";
    private final static String SETTINGS_ASSET = "settings";
    private final static String RESET_CODESET = "u_rst";
    private final static String LANGUAGE_CODE = "En";

    private final String[] EMPTY_STRINGS = new String[0];

    /**
     * Holds the window, interval and tokens given to the constructor; activate, isLicensed and
     * hasLicense all consult it.
     */
    private TokenVerifier licenseChecker = new TokenVerifier();

    private AppLogger logger = null;

    /**
     * Mirrors started: startQs sets both from the same error code and stopQs clears both together.
     */
    private boolean ready = false;

    /**
     * Reentrant so that changeRegion and reset can hold it while calling startQs, which locks it
     * again on the same thread without blocking.
     */
    final Lock startLock = new ReentrantLock();

    /**
     * True while startQs is inside its locked section; a second startQs that sees it skips
     * starting and just returns the current started value.
     */
    private boolean starting = false;

    /**
     * First set by create to a region-named private folder, then replaced by loadConfig with the
     * private db folder into which the database files are unpacked.
     */
    private String dbFolder = "";

    /**
     * After each load, setupMapsSupported tells whether the QSDB8 file exists in dbFolder and
     * setupMapsFilePresent whether the QSDB9A file does.
     */
    private boolean setupMapsSupported = false;
    private boolean setupMapsFilePresent = false;

    /**
     * Filled by updateRegionCodes on every load and passed by getTopBrands to the native brand
     * count; countryCode stays ** unless the default branch sets it.
     */
    private String regionCode = "";
    private String countryCode = "";
    /**
     * Cache of native type names used by getTopBrands; loadConfig swaps in an empty list on every
     * start so loadTopBrandsDeviceTypes fills it again for the new database.
     */
    private ArrayList topBrandTypes = new ArrayList();

    public static int getRegion() {
        return region;
    }

    /**
     * Null before the first create and after destroy.
     */
    public static QuicksetService getInstance() {
        return instance;
    }

    /**
     * Returns the existing instance unchanged when one exists, so later calls ignore their
     * context, token, interval and licences. On the first call, a failure to get the folder or to
     * start is only logged and the instance is still returned, possibly not started, so callers
     * should check isStarted.
     */
    public static QuicksetService create(Context context, int token, int interval, List licences) {
        if (instance == null) {
            instance = new QuicksetService(token, interval, licences);
            try {
                // The folder name comes from getRegionName, so it follows whatever static region
                // was set before the first create.
                File dir = context.getDir(instance.getRegionName(context), Context.MODE_PRIVATE);
                instance.dbFolder = dir.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("UEI.SmartControl.ZTE", e.getMessage());
            }
            try {
                instance.startQs(context);
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("UEI.SmartControl.ZTE", e.getMessage());
            }
        }
        return instance;
    }

    /**
     * Maps region numbers to a localized region string: 1 USA, 2 and 3 Europe, 5 Latin America, 4,
     * 7 and 9 Asia, 6 Australia and Oceania; 8 and every other number, including 10, fall to
     * China. The value assigned before the switch is always replaced inside it.
     */
    private String getRegionName(Context context) {
        String s = context.getResources().getString(R.string.Region_China);
        switch (region) {
            case 1:
                s = context.getResources().getString(R.string.Region_USA);
                break;
            case 2:
            case 3:
                s = context.getResources().getString(R.string.Region_Europe);
                break;
            case 5:
                s = context.getResources().getString(R.string.Region_LatinAmerica);
                break;
            case 4:
            case 7:
            case 9:
                s = context.getResources().getString(R.string.Region_Asia);
                break;
            case 6:
                s = context.getResources().getString(R.string.Region_AusOceania);
                break;
            case 8:
            default:
                s = context.getResources().getString(R.string.Region_China);
                break;

        }
        return s;
    }

    /**
     * Joins the region string, an underscore and the postfix, so with region 1 and postfix p the
     * result is the USA string followed by _p; only the QSDB2 and QSDB8 internal names are built
     * this way.
     */
    private String buildDbFileName(Context c, String postfix) {
        String fn = getRegionName(c) + "_" + postfix;
        logger.developer("DB File: " + fn);
        return fn;
    }

    /**
     * Stops the native library before clearing instance, so a later create builds a fresh instance
     * and starts it with the current static region.
     */
    public static void destroy() {
        try {
            instance.stopQs();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
            instance.logger.logException(e);
        }
    }

    /**
     * Only updates the static field; a library that is already running keeps its database until it
     * is stopped and started again, which changeRegion does in one step.
     */
    public static void setRegion(int newRegion) {
        Log.i("UEI.SmartControl.ZTE", "--- Selecting new region: " + newRegion);
        if (region != newRegion) {
            region = newRegion;
        }
    }

    /**
     * False when no instance exists yet, so it is usable before create.
     */
    public static boolean isStarted() {
        if (instance != null) {
            return instance.started;
        } else {
            return false;
        }
    }

    /**
     * Builds the configuration bytes for the native start and unpacks the database files into
     * dbFolder. Returns null when the settings asset can't be read or the archive reports nothing
     * extracted; an IO error after the settings step still returns the formatted settings. It also
     * refreshes the region codes, the top brand cache and both setup map flags.
     */
    private byte[] loadConfig(Context context) {
        byte[] data = null;
        try {

            // Cleared first so an exception part way through leaves setup maps reported as
            // unsupported.
            setupMapsSupported = false;

            AssetManager asset = context.getAssets();
            // AssetManager.open throws FileNotFoundException for a missing asset, which jumps to
            // the catch below with data still null.
            InputStream is = asset.open(SETTINGS_ASSET);

            if (is != null) {
                File dbFileFolder = context.getDir("db", Context.MODE_PRIVATE);
                dbFolder = dbFileFolder.getAbsolutePath();
                logger.developer(" ---- DB Folder: " + dbFolder);
                // available() is taken as the full asset length and a single read fills the
                // buffer.
                int size = is.available();
                data = new byte[size];
                is.read(data);
                is.close();
                // The stored settings are masked; XorMasker.mask turns them back into the format
                // template used on the next line.
                data = XorMasker.mask(data);
                // The unmasked text is a format string whose placeholders receive, in order, the
                // db folder path, the app identifier, the language code, the region number, the
                // MAC address and two empty strings.
                data = String.format(new String(data), dbFileFolder.getAbsolutePath(), QSApp.getAppIdentifier(),
                        LANGUAGE_CODE, region, DeviceInfo.getMacAddress(), "", "")
                        .getBytes();
                logger.developer("Config data =  " + new String(data));
            } else {
                logger.debug("failed open settings");
            }

            ArrayList internalFileNameList = new ArrayList();
            ArrayList externalFileNameList = new ArrayList();

            // The internal list adds the region prefix only to QSDB2 and QSDB8, while the external
            // list keeps all four plain names; both are filled in the same order, so entry i of
            // one pairs with entry i of the other.
            String dB1 = context.getResources().getString(R.string.QSDB1);
            String dB2 = buildDbFileName(context, context.getResources().getString(R.string.QSDB2));
            String dB8 = buildDbFileName(context, context.getResources().getString(R.string.QSDB8));
            String dB9a = context.getResources().getString(R.string.QSDB9A);

            String dB1Ex = context.getResources().getString(R.string.QSDB1);
            String dB2Ex = context.getResources().getString(R.string.QSDB2);
            String dB8Ex = context.getResources().getString(R.string.QSDB8);
            String dB9aEx = context.getResources().getString(R.string.QSDB9A);

            internalFileNameList.add(dB1);
            internalFileNameList.add(dB2);
            internalFileNameList.add(dB8);
            internalFileNameList.add(dB9a);

            externalFileNameList.add(dB1Ex);
            externalFileNameList.add(dB2Ex);
            externalFileNameList.add(dB8Ex);
            externalFileNameList.add(dB9aEx);

            asset = context.getAssets();
            is = asset.open(CONFIGURATIONS_ASSET);
            boolean wasExtracted = false;
            FileUtils.deleteDbFiles(dbFolder);

            wasExtracted = FileUtils.unzipDbFiles(is, dbFolder,
                    internalFileNameList, externalFileNameList);
            is.close();
            // With nothing extracted the library would start without a database, so data is set to
            // null below and buildStartPayload then fails, leaving started false.
            if (!wasExtracted) {
                logger.info("Specific region DB is not found, use default...");

            }

            if (!wasExtracted) {
                data = null;
            }

            // Runs on every load so getTopBrands always uses the codes of the region the library
            // was last started with.
            updateRegionCodes();

            // Reset the top brand types array
            topBrandTypes = new ArrayList();

            // Checks the plain QSDB8 name in dbFolder, not the region-prefixed name placed in the
            // internal list.
            File setupDbFile = new File(dbFolder, context.getResources().getString(R.string.QSDB8));

            if (setupDbFile.exists()) {
                setupMapsSupported = true;
            } else {
                setupMapsSupported = false;
            }

            File setupDbMapFile = new File(dbFolder, context.getResources().getString(R.string.QSDB9A));
            if (setupDbMapFile.exists()) {
                setupMapsFilePresent = true;
            } else {
                setupMapsFilePresent = false;
            }

            logger.info("Supports setup maps: " + setupMapsSupported);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return data;
    }

    /**
     * Fills topBrandTypes at most once per start: it reads the native type count and names only
     * when started and the list is empty. The list order matters because getTopBrands passes a
     * position in it back to the native side as the type index.
     */
    private void loadTopBrandsDeviceTypes() {
        try {
            if (started && (topBrandTypes.size() == 0)) {
                int deviceCount = QSNativeLib.QSRegionRetrieveTypeCount();
                logger.developer(" ==== retrieveTopBrandsDeviceTypes: " + deviceCount);
                for (int i = 0; i < deviceCount; i++) {
                    String temp = QSNativeLib.QSRegionRetrieveTypeName(i);
                    logger.developer(" ==== retrieveTopBrandsDeviceTypes: "
                            + temp + "<-");
                    topBrandTypes.add(temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
    }

    /**
     * Reads the instance field directly, so it may only be called after create.
     */
    public static boolean isReady() {
        return instance.ready;
    }

    /**
     * Private so create is the only way to get an instance. The token sets the verifier's window
     * and interval sets its interval; each element of licences must be a byte array or the cast
     * throws ClassCastException, and a null list adds no tokens.
     */
    private QuicksetService(int token, int interval, List licences) {
        logger = AppLogger.getInstance();
        licenseChecker.setInterval(interval);
        licenseChecker.setWindow(token);
        if (licences != null) {
            Iterator iterator = licences.iterator();
            while (iterator.hasNext()) {
                byte[] tokenBytes = (byte[]) iterator.next();
                this.licenseChecker.addToken(tokenBytes);
            }
        }
    }

    /**
     * Pads the configuration with zeros to a multiple of 16 bytes with at least 17 spare bytes,
     * writes a last byte that makes all bytes sum to zero modulo 256, and then calls
     * NativeCrypto.encodePayload on the buffer. A null config throws here, and startQs catches it.
     */
    private byte[] buildStartPayload(Context context) {

        byte[] config = loadConfig(context);

        // For 20 config bytes: 16 * (20 / 16 + 1) + 16 = 16 * 2 + 16 = 48; for 31 bytes it is also
        // 48, and for 32 bytes 16 * 3 + 16 = 64. The buffer always exceeds config.length by 17 to
        // 32 bytes, so the checksum byte never overwrites configuration.
        int length = 16 * (config.length / 16 + 1) + 16;
        byte[] data = new byte[length];
        int index = 0;

        // copy configuration
        for (int i = 0; i < config.length; i++) {
            data[index++] = config[i];
        }

        // fill block
        while (index < data.length) {
            data[index++] = 0;
        }

        // calculate negative checksum
        index = 0;
        byte checksum = 0;
        // Sums every byte except the last; byte addition wraps, so the sum is kept modulo 256.
        while (index < data.length - 1) {
            checksum += data[index++];
        }
        // Stores the two's complement of the sum: if the other bytes sum to 0x37, the last byte
        // becomes 0xC9, and 0x37 + 0xC9 = 0x100, which is 0 as a byte. Operator precedence makes
        // this (~checksum + 1) & 0xFF.
        data[index] = (byte) (~checksum + 1 & 0xFF);

        // The checksum is computed over the bytes as they are before this call; the same array is
        // then returned to startQs.
        NativeCrypto.encodePayload(data, (byte) 1);

        return data;
    }

    /**
     * Process id handed to NativeCrypto.initialize together with the device identifiers.
     */
    private static int getPid() {
        return android.os.Process.myPid();
    }

    /**
     * Region codes: 4, 7 and 9 give AS, 2 and 3 EU, 1 NA, 5 SA, 6 OC. Only the default branch,
     * reached by 8, 10 and any other number, sets a country, CN, with region AS; every other
     * branch keeps the ** country reset above.
     */
    private void updateRegionCodes() {
        regionCode = "";
        countryCode = "**";

        switch (region) {
            case 4:
            case 7:
            case 9:
                regionCode = "AS";
                break;

            case 2:
            case 3:
                regionCode = "EU";
                break;

            case 1:
                regionCode = "NA";
                break;

            case 5:
                regionCode = "SA";
                break;

            case 6:
                regionCode = "OC";
                break;

            case 8:
            default:
                regionCode = "AS";
                countryCode = "CN";
                break;

        }
    }

    /**
     * Returns the threshold the native side reports after setting it, which the caller should use
     * rather than the requested value; returns -1 when unlicensed or when a native call throws.
     */
    public int setFuzzyThreshold(int threshold, String licence) {
        try {
            if (isLicensed(licence)) {
                QSNativeLib.QSFuzzyThresholdSet(threshold);
                return QSNativeLib.QSFuzzyThresholdGet();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return -1;
    }

    public IBinder asBinder() {
        return this;
    }

    public String getDbFolder() {
        return this.dbFolder;
    }

    public void setDeviceManager(DeviceManager manager) {
        deviceManager = manager;
    }

    /**
     * Does nothing when already started or starting and just returns started.
     * NativeCrypto.initialize must return 0 for the process id, MAC bytes and Android id, or no
     * payload is built and started keeps its previous value.
     */
    public boolean startQs(Context context) {
        if (!started && !starting) {
            startLock.lock();
            starting = true;
            try {
                logger.debug("QS start get config");
                if (NativeCrypto.initialize(getPid(), DeviceInfo.getMacAddressBytes(),
                        DeviceInfo.getAndroidId().getBytes()) == 0) {

                    byte[] data = buildStartPayload(context);

                    // Only error code 0 counts as started, and ready takes the same value; the
                    // version lines that follow are for the log only.
                    int errorCode = QSNativeLib.QSstartStream(data, data.length);
                    started = (errorCode == 0);
                    ready = started;
                    logger.debug("QS start statue = " + started + " Error code = " + errorCode);
                    logger.info("QS version = " + QSNativeLib.QSgetRev());
                    logger.info("DB version = " + QSNativeLib.QSgetLocalDBVersionString());

                    // Set default fuzzy threshold
                    QSNativeLib.QSFuzzyThresholdSet(FUZZY_THRESHOLD_DEFAULT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            } finally {
                // The lock is released and starting cleared even when a step throws, so a failed
                // start can be tried again.
                startLock.unlock();
                starting = false;
            }
        }
        return started;
    }

    /**
     * Accepts only regions 1 to 10; anything else returns false and leaves the region unchanged.
     * Asking for the current region returns true with no restart. Otherwise the static region
     * changes first, so the new folder names and codes use it, then the library stops if running,
     * QSApp is notified, and startQs's result is returned.
     */
    public boolean changeRegion(Context context, int region) {
        boolean result = false;
        if ((region > 0) && (region <= 10)) {
            Log.i("UEI.SmartControl.ZTE", "--- Selecting new region: "
                    + QuicksetService.region + "->" + region);

            if (QuicksetService.region != region) {
                // Held across stop, notification and start so no other changeRegion or reset runs
                // in between; startQs takes the same lock again on this thread.
                startLock.lock();
                try {
                    QuicksetService.region = region;

                    if (started) {
                        stopQs();
                    }

                    QSApp.onRegionChanged();

                    result = startQs(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                } finally {
                    startLock.unlock();
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads the key bytes stored under the bundle key Key; a null bundle or a missing entry gives
     * false without comparing anything.
     */
    public boolean activateFromBundle(Bundle key) {
        if (key != null) {
            byte[] keyBytes = key.getByteArray("Key");
            if (keyBytes != null) {
                return verifyKey(keyBytes);
            }
        }
        return false;
    }

    /**
     * Success only notifies QSApp and returns true; it does not start the library. isLicensed
     * later depends on QSApp reporting activation.
     */
    public boolean activate(String token) {
        boolean valid = false;
        if (licenseChecker.matchesToken(token)) {
            logger.info("Activating Quickset services....");
            QSApp.onActivated();
            valid = true;
        } else {
            logger.error("Failed to activate Quickset services....");
        }
        return valid;
    }

    /**
     * True only when both arrays are non-null, equal in length and equal byte by byte; two empty
     * arrays also count as a match. The loop stops at the first differing byte.
     */
    public boolean verifyKey(byte[] key) {
        boolean result = false;
        byte[] resetKey = QSApp.getResetKey();

        if ((key != null) && (resetKey != null)) {
            if (key.length == resetKey.length) {

                result = true;

                for (int i = 0; i < key.length; i++) {
                    if (key[i] != resetKey[i]) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fetches the codeset named by RESET_CODESET without any licence check; an exception gives
     * null.
     */
    public byte[] getResetCodeset() {
        byte[] codeset = null;

        try {
            // this will return the reset codeset
            codeset = QSNativeLib.QSgetCodesetBinary(RESET_CODESET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeset;
    }

    /**
     * Unlicensed callers get an empty array. The string conversion serves only the log, and if it
     * throws the reply is also an empty array.
     */
    public byte[] getDevicesXml(String licens) {
        if (!isLicensed(licens)) {
            return new byte[0];
        }
        byte[] bytes = deviceManager.getDevicesXml(true);
        try {
            String sXml = new String(bytes);
            logger.developer(sXml);
        } catch (Exception ex) {
            Log.d("UEI.SmartControl.ZTE", "getDevicesXml: " + ex.toString());
            bytes = new byte[0];
        }

        return bytes;
    }

    /**
     * Null when unlicensed, when uuid is null, or when loadCodesetBinary rejects the native
     * result.
     */
    public byte[] getCodesetBinary(String licence, String uuid) {
        byte[] output = null;
        try {
            if (isLicensed(licence)) {
                if (uuid != null) {
                    output = loadCodesetBinary(uuid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return output;
    }

    /**
     * Asks the native side for one value per index from 0 to count - 1. A count of 0 or less, a
     * stopped library or any exception gives an empty array, never a partly filled one.
     */
    public int[] getFuzzyValues(int count) {
        int values[] = new int[0];
        try {
            if (started && count > 0) {

                values = new int[count];
                for (int i = 0; i < values.length; i++) {
                    values[i] = QSNativeLib.QSgetModelFuzzyValue(i);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
            values = new int[0];
        }
        return values;
    }

    /**
     * Unlike the other Checked methods, returns null rather than an empty array when unlicensed;
     * Parcel.writeIntArray writes a null array as length -1.
     */
    public int[] getFuzzyValuesChecked(int count, String licence) {
        int[] val = null;
        if (isLicensed(licence)) {
            val = getFuzzyValues(count);
        }
        return val;
    }

    /**
     * Native calls come in pairs: the retrieve call returns a count, and the name getter reads by
     * index from the list that retrieve call prepared. A count of 0 or less keeps the shared empty
     * array.
     */
    public String[] getDeviceTypes() {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize = QSNativeLib.QSretrieveDeviceTypes();
                logger.developer("Retrieving Device Types: " + mainSize);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = QSNativeLib.QSgetDeviceTypeName(i);
                        logger.developer("Retrieving Device Types: "
                                + out[i] + "<-");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Same count-then-index pattern as getDeviceTypes, keyed by a numeric device type index.
     */
    public String[] getCodesets(int deviceTypeIndex) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize = QSNativeLib.QSretrieveCodesets(deviceTypeIndex);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = QSNativeLib.QSgetCodesetName(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Same pattern keyed by a numeric type and a brand name; a count of 0 or less, or a stopped
     * library, gives the empty array.
     */
    public String[] getModels(int deviceType, String brandName) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize = QSNativeLib.QSretrieveModels(deviceType, brandName);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = QSNativeLib.QSgetModelName(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Checks the licence before started, so unlicensed callers get the empty array even while the
     * library is stopped.
     */
    public String[] getModelsChecked(int deviceType, String brandName, String licens) {
        if (!isLicensed(licens)) {
            return EMPTY_STRINGS;
        }
        return getModels(deviceType, brandName);
    }

    /**
     * Licence first, then the unchecked lookup; both failure paths return the same empty array.
     */
    public String[] getDeviceTypesChecked(String licens) {
        if (!isLicensed(licens)) {
            return EMPTY_STRINGS;
        }
        return getDeviceTypes();
    }

    /**
     * Takes the device type as a string plus a barcode type, unlike getModels, which takes a
     * numeric type.
     */
    public String[] getBrands(String deviceType, String barcodeType) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize = QSNativeLib.QSretrieveBrands(deviceType, barcodeType);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = QSNativeLib.QSgetBrandName(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Licence first, then the unchecked brand lookup.
     */
    public String[] getBrandsChecked(String deviceType, String barcodeType, String licens) {
        if (!isLicensed(licens)) {
            return EMPTY_STRINGS;
        }
        return getBrands(deviceType, barcodeType);
    }

    /**
     * Regions 1, 2, 3, 5 and 6 map to themselves, and 4, 7, 8 and 9 all map to 4; any other value,
     * including 10, gives 0. With the initial region 8 the result is 4.
     */
    public int getOnlineRegionCode() {
        int code = 0;
        switch (region) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                code = region;
                break;

            case 4:
            case 7:
            case 8:
            case 9:
                code = 4;
                break;

        }
        AppLogger.getInstance().debug("-- online region code: " + code);
        return code;
    }

    /**
     * Converts the native bytes with the platform default charset; an exception leaves null, which
     * onTransact writes as a null string.
     */
    public String getUtilsSource() {
        String out = null;
        try {
            byte[] bytes = QSNativeLib.utilsrc();
            out = new String(bytes);
        } catch (Exception e) {
            logger.logException(e);
        }

        return out;
    }

    /**
     * Uses verifyToken instead of matchesToken and needs no activation, so it can disagree with
     * isLicensed for the same string.
     */
    public boolean hasLicense(String licens) {
        return (licens != null && licenseChecker.verifyToken(licens));
    }

    /**
     * A null result, or one of length 0 or 1, counts as a failure and comes back as null.
     */
    public byte[] loadCodesetBinary(String pUuid) {
        byte[] result = null;
        if (pUuid != null) {
            try {
                result = QSNativeLib.QSgetCodesetBinary(pUuid);
                if (result == null || result.length <= 1) {
                    result = null;
                    logger.error("------- getCodesetBinary: FAILED" + pUuid);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }
        return result;
    }

    /**
     * Errors here go only to the Android log, not to the AppLogger, and return the empty array.
     */
    public String[] getCodesetsByBrand(int brandIndex) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize = QSNativeLib.QSretrieveCodesetsByBrand(brandIndex);
                logger.developer("retrieveCodesetsByBrand : "
                        + brandIndex + " = " + mainSize);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] = QSNativeLib.QSgetCodesetName(i);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("UEI.SmartControl.ZTE", e.toString());
        }
        return out;
    }

    /**
     * Runs the online fetch first and only when it returns 0 reads the models through getModels,
     * which calls the local retrieve again.
     */
    public String[] getOnlineModels(int deviceType, String brandName) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started && QSNativeLib.QSonlineRetrieveModels(deviceType, brandName, 1) == 0) {
                out = getModels(deviceType, brandName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Finds deviceType by case-insensitive match in the cached type list and passes its position,
     * not the name, to the native brand count. An unknown type, a stopped library or a zero count
     * give the empty array. Projector and Aircon use region code WW and country ** instead of the
     * started region's codes.
     */
    public String[] getTopBrands(String deviceType) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                loadTopBrandsDeviceTypes();

                logger.developer(" ==== retrieveTopBrands: " + deviceType);
                int typeIndex = -1;
                for (int i = 0; i < topBrandTypes.size(); i++) {
                    String key = (String) topBrandTypes.get(i);
                    logger.developer(" ==== retrieveTopBrands: comparing ->" + key + "-"
                            + deviceType);

                    // compareToIgnoreCase throws on a null deviceType, and the outer catch turns
                    // that into the empty result.
                    if (key.compareToIgnoreCase(deviceType) == 0) {
                        typeIndex = i;
                        break;
                    }

                }

                if (typeIndex >= 0) {
                    String countryCode_l = countryCode;
                    String regionCode_l = regionCode;

                    if (deviceType.compareToIgnoreCase("Projector") == 0
                            || deviceType.compareToIgnoreCase("Aircon") == 0) {
                        regionCode_l = "WW";
                        countryCode_l = "**";

                    }

                    int mainSize = QSNativeLib.QSRegionRetrieveBrandCountByRegion(typeIndex,
                            regionCode_l, countryCode_l);
                    logger.developer(" ==== retrieveTopBrands: " + typeIndex + " - " +
                            regionCode_l + " - " + countryCode_l);
                    if (mainSize > 0) {
                        String temp = "";
                        ArrayList brands = new ArrayList();
                        // Null or empty names are skipped, so the result can be shorter than
                        // mainSize: with mainSize 5 and one empty name, four brands are returned.
                        for (int i = 0; i < mainSize; i++) {
                            temp = QSNativeLib.QSRegionRetrieveBrandName(i);

                            if (temp != null && temp.length() > 0) {
                                brands.add(temp);
                                logger.developer(" ==== retrieveTopBrands: " + temp);
                            } else {
                                logger.error(" ==== retrieveTopBrands: Empty brand"
                                        + i + " / " + mainSize);
                            }
                        }

                        out = new String[brands.size()];
                        brands.toArray(out);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return out;
    }

    /**
     * Reflects the QSDB8 check made by the most recent loadConfig.
     */
    public boolean supportsSetupMaps() {
        return setupMapsSupported;
    }

    /**
     * QSApp must report activation before the licence string is compared at all; otherwise the
     * answer is false.
     */
    public boolean isLicensed(String licence) {
        return (QSApp.isActivated() ? licenseChecker.matchesToken(licence) : false);
    }

    /**
     * Unlike getCodesets, each name is fetched with both the device type and the index; errors go
     * only to the Android log.
     */
    public String[] getCodesetsByTopBrand(int deviceType) {
        String out[] = EMPTY_STRINGS;
        try {
            if (started) {
                int mainSize =
                        QSNativeLib.QSRegionGetCodesetsTotal(deviceType);
                logger.developer("retrieveCodesetsByTopBrand : "
                        + deviceType + " = " + mainSize);
                if (mainSize > 0) {
                    out = new String[mainSize];
                    for (int i = 0; i < out.length; i++) {
                        out[i] =
                                QSNativeLib.QSRegionGetCodesetsName(deviceType, i);
                        logger.developer("retrieveCodesetsByTopBrand Code: " + out[i]);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("UEI.SmartControl.ZTE", e.toString());
        }
        return out;
    }

    /**
     * Licence first, then the regional codeset lookup.
     */
    public String[] getCodesetsChecked(int deviceTypeIndex, String licens) {
        if (!isLicensed(licens)) {
            return EMPTY_STRINGS;
        }
        return getCodesets(deviceTypeIndex);
    }

    /**
     * Restarts with QSApp's context and the current region under startLock, returning whether the
     * new start succeeded; if started was already false only the start runs.
     */
    public boolean reset() {
        startLock.lock();
        try {

            if (this.started) {
                stopQs();
            }

            startQs(QSApp.getContext());

        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        } finally {
            startLock.unlock();
        }
        return started;
    }

    /**
     * Licence first, then the brand codeset lookup.
     */
    public String[] getCodesetsByBrandChecked(int brandIndex, String licens) {
        if (!isLicensed(licens)) {
            return EMPTY_STRINGS;
        }
        return getCodesetsByBrand(brandIndex);
    }

    /**
     * started and ready are cleared even when the native stop fails or throws; only the return
     * value shows whether the native stop returned 0.
     */
    public boolean stopQs() {
        logger.debug("Stopping QS lib");
        boolean stopStatus = false;
        try {
            int errorCode = QSNativeLib.QSstop();
            stopStatus = (errorCode == 0);
            logger.debug("QS lib stop result = " + stopStatus);
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        logger.debug("Stopped QS lib");
        started = false;
        ready = false;
        return stopStatus;
    }

    /**
     * Asks QSApp, not the started flag, so it can be true while the library is stopped.
     */
    public boolean isQsActive() {
        return QSApp.isActive();
    }

    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Each case checks the interface token, reads its arguments in a fixed order, calls the
     * matching method, and writes the no-exception header before the result. An exception inside a
     * case is logged and leaves handled false, so the call falls through to Binder's default
     * handling.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply,
                              int flags) throws RemoteException {
        boolean handled = false;
        // Paired with endTransaction in the finally block, so every code, known or not, is
        // bracketed even when a case throws.
        QSApp.beginTransaction();
        try {
            switch (code) {

                case TRANSACT_ACTIVATE:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        String key = data.readString();
                        boolean result = activate(key);
                        reply.writeNoException();
                        // Booleans travel as the int 1 or 0.
                        reply.writeInt(result ? 1 : 0);
                        handled = true;
                    } catch (Exception e) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());

                    }
                    break;

                case TRANSACT_IS_ACTIVE:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        boolean result = isQsActive();
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        handled = true;
                    } catch (Exception ex) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + ex.toString());

                    }
                    break;

                case TRANSACT_UTILS_SOURCE:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        String result = getUtilsSource();
                        reply.writeNoException();
                        reply.writeString(result);
                        handled = true;
                    } catch (Exception ex) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + ex.toString());
                    }
                    break;

                case TRANSACT_FIND_DEVICE:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        String pVariant =
                                data.readString();
                        String deviceTypeName = data.readString();
                        String brandName = data.readString();
                        String modelNumber = data.readString();
                        String licens = data.readString();

                        // Passes an empty string as the third argument; this transaction carries
                        // only variant, type, brand, model and licence, read in that order.
                        Device device =
                                deviceManager.createDevice(licens, deviceTypeName,
                                        "", pVariant, brandName, modelNumber);

                        // Devices are saved only when one was created, and before the reply is
                        // written.
                        if (device != null) {
                            deviceManager.saveAll();
                        }

                        reply.writeNoException();

                        // A leading 1 tells the client a Device parcel follows; 0 means nothing
                        // follows.
                        if (device != null) {
                            reply.writeInt(1);
                            device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {

                            reply.writeInt(0);
                        }

                        handled = true;
                    } catch (Exception e) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_FIND_DEVICE_WITH_VARIANT:
                    try {

                        data.enforceInterface(getInterfaceDescriptor());
                        String pVariant =
                                data.readString();
                        // Variant then index, passed straight to getDeviceName; a null name is
                        // written as a null string.
                        int pDeviceIndex = data.readInt();

                        String result =
                                deviceManager.getDeviceName(pVariant, pDeviceIndex);

                        reply.writeNoException();
                        reply.writeString(result);

                        handled = true;
                    } catch (Exception ex) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + ex.toString());
                    }
                    break;

                case TRANSACT_DEVICE_TYPES:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        String licens = data.readString();
                        // Unlicensed callers get an empty string array.
                        String[] deviceTypes = getDeviceTypesChecked(licens);

                        reply.writeNoException();

                        reply.writeStringArray(deviceTypes);

                        handled = true;

                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_BRANDS:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        // Reads type, barcode type and licence, in that order.
                        String deviceType = data.readString();
                        String barcodeType = data.readString();
                        String licens = data.readString();

                        String[] brands =
                                getBrandsChecked(deviceType, barcodeType, licens);

                        reply.writeNoException();

                        reply.writeStringArray(brands);

                        handled = true;

                    } catch (Exception ex) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + ex.toString());
                    }
                    break;

                case TRANSACT_MODELS:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        // Reads the device type as an int, unlike the brands case, which reads it
                        // as a string.
                        int deviceType = data.readInt();
                        String deviceBrand = data.readString();
                        String licens = data.readString();

                        String[] models =
                                getModelsChecked(deviceType, deviceBrand, licens);

                        reply.writeNoException();

                        reply.writeStringArray(models);

                        handled = true;

                    } catch (Exception ex) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + ex.toString());
                    }

                    break;

                case TRANSACT_CODESETS_BY_REGION:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        int deviceType = data.readInt();
                        String licens = data.readString();

                        // Licence failure or a stopped library both give an empty array.
                        String[] codesets = getCodesetsChecked(deviceType, licens);

                        reply.writeNoException();
                        reply.writeStringArray(codesets);
                        handled = true;
                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_CODESETS_BY_BRAND:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        int brandIndex = data.readInt();
                        String licens = data.readString();

                        String[] codesets = getCodesetsByBrandChecked(brandIndex, licens);

                        reply.writeNoException();
                        reply.writeStringArray(codesets);
                        handled = true;
                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_FUZZY_VALUES:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        int modelsCount = data.readInt();
                        String licens = data.readString();

                        // An unlicensed caller gets null here, which the parcel writes as length
                        // -1.
                        int[] values = getFuzzyValuesChecked(modelsCount, licens);

                        reply.writeNoException();
                        reply.writeIntArray(values);

                        handled = true;

                    } catch (Exception e) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_FUZZY_THRESHOLD:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        int threshold = data.readInt();
                        String licens = data.readString();

                        // -1 means unlicensed or failed; otherwise the value is the threshold now
                        // in effect.
                        int out = setFuzzyThreshold(threshold, licens);

                        reply.writeNoException();
                        reply.writeInt(out);
                        handled = true;
                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_CODESET_BINARY:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        String licens = data.readString();
                        String uuid = data.readString();

                        byte[] bytes = getCodesetBinary(licens, uuid);

                        reply.writeNoException();
                        // A null result from getCodesetBinary is written as a null byte array.
                        reply.writeByteArray(bytes);
                        handled = true;
                    } catch (Exception e) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_FIND_DEVICE_FULL:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());

                        String pVariant =
                                data.readString();
                        String deviceTypeName = data.readString();
                        String brandName = data.readString();
                        String modelNumber = data.readString();
                        String licens = data.readString();
                        // Reads one string more than TRANSACT_FIND_DEVICE; the rest of the flow,
                        // including the save and the 1 or 0 marker, is the same.
                        String lastKnownVersion = data.readString();

                        Device device =
                                deviceManager.createDevice(licens, deviceTypeName,
                                        "", pVariant, brandName, modelNumber);

                        if (device != null) {
                            deviceManager.saveAll();
                        }

                        reply.writeNoException();

                        if (device != null) {
                            reply.writeInt(1);
                            device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {

                            reply.writeInt(0);
                        }

                        handled = true;
                    } catch (Exception e) {

                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_RESET:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        // reset runs synchronously on the binder thread and replies with the new
                        // started state.
                        boolean result = reset();
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        handled = true;
                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                case TRANSACT_DEVICES_XML:
                    try {
                        data.enforceInterface(getInterfaceDescriptor());
                        // This case writes the no-exception header before reading the licence, and
                        // then writes a length int followed by the byte array.
                        reply.writeNoException();
                        String licens = data.readString();

                        byte[] devicesXml = getDevicesXml(licens);

                        int size = devicesXml.length;
                        reply.writeInt(size);
                        reply.writeByteArray(devicesXml);

                        handled = true;

                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }
                    break;

                // INTERFACE_TRANSACTION comes from IBinder; it answers with the descriptor and
                // skips enforceInterface.
                case INTERFACE_TRANSACTION:
                    try {
                        reply.writeString(getInterfaceDescriptor());
                        handled = true;
                    } catch (Exception e) {
                        AppLogger.getInstance().error(
                                "Setup.onTransact: " + e.toString());
                    }

                    break;

                default:
                    // unknown codes are reported as handled
                    handled = true;
                    break;

            }// switch

        } finally {
            QSApp.endTransaction();
        }
        // Unknown codes already set handled, so super is reached only when a case threw before
        // setting it.
        return handled || super.onTransact(code, data, reply, flags);
    }
}
