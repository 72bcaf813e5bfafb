/*
 * Keeps the live list of IR device records and learned-code records, stores them as one UTF-16 XML
 * document passed through XorMasker, and rebuilds them at start-up through a chain of fallbacks.
 * Loading runs through loadConfig: it may import a newer external copy, then reads, version-checks
 * and parses the private file, and on failure falls back to a .bak file, an external dated backup
 * or a private .devices backup. Every change is persisted through saveAll, which rewrites the
 * private file, mirrors it to external storage, trims or deletes external backups and notifies
 * registered remote clients. A separate masked settings file holds the model-search start time, an
 * online-sync time and a search counter, which drive a 30-day reset of the controller's blaster
 * lock. A static instance and the static ready and loaded flags are shared with helper threads,
 * and most readers return nothing until loaded is true.
 */
package com.elvora.control.core;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.elvora.cipher.XorMasker;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.ErrorCodes;
import com.elvora.control.IControlCallback;
import com.elvora.control.IRFunction;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.Service;
import com.elvora.device.DeviceInfo;
import com.elvora.driver.LockState;
import com.elvora.quickset.nativecrypto.NtpClient;
import com.elvora.quicksetsdk.zte.R;
import com.elvora.util.AppLogger;
import com.elvora.util.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DeviceManager
{
    static final int TIMEOUT_MS = 30000;
    /**
     * Thirty days in seconds: 30 × 24 × 3600 = 2,592,000. checkModelSearchReset and
     * isSearchExpired divide an elapsed millisecond span by 1000 and compare it with this, so a
     * span of 2,592,000,000 ms or more counts as expired.
     */
    private static final long RESET_PERIOD_SECONDS = 30 * 24 * 3600L;
    private static final String KEY_VALUE_SEPARATOR = "=";
    /**
     * Bound for generated device ids in addDevice: Random.nextInt(0xFFFF) yields 0..65534, the
     * mask leaves that range as it is, and 0 is rejected, so assigned ids fall in 1..65534.
     */
    private static final int MAX_DEVICE_ID = 0xFFFF;
    static final long SYNC_DELAY_MS = 5000;
    /**
     * Name of the settings file; the same name is used for the private copy and for the mirror
     * inside the productCode folder on external storage.
     */
    private static final String DATA_FILE_NAME = "data";
    private static final int BUFFER_SIZE = 2048;
    /**
     * Suffix of the private backup written by backupConfig and read back by getDevicesBackupFile
     * and restoreBackupFile; the full name is the DeviceConfig resource string plus this suffix.
     */
    private static final String BACKUP_SUFFIX = ".devices";
    /**
     * Number of matching external backup files that pruneExternalBackups leaves in place; with
     * five files present, three are deleted.
     */
    private static final int BACKUP_KEEP_COUNT = 2;
    /**
     * Count at which model search is treated as used up; isSearchLimitReached, getDaysSinceSearch
     * and isSearchExpired compare searchCounter with it, and markSearchExhausted sets the counter
     * straight to it.
     */
    private static final int MODEL_SEARCH_LIMIT = 100;
    /**
     * Set by every constructor call, so getInstance returns the most recently built manager; null
     * until the first one exists.
     */
    private static DeviceManager INSTANCE = null;
    /**
     * Static and package-private so helper threads can read and change it; the constructor and
     * shutdown clear it, and getSetupStatus only reports success while it is true.
     */
    static boolean ready = false;
    /**
     * Static gate for most readers: findDeviceById, getDevice, getDevices and similar return null
     * or empty while it is false, and reload and importConfig hold it false while they replace the
     * list.
     */
    private static boolean loaded = false;
    /**
     * Holds plain device records and ACDevice records together; getDevices filters the second kind
     * out and getAirConDevices keeps only them. importConfig replaces the whole list object rather
     * than editing it.
     */
    private List<DeviceRecord> devices = new ArrayList<DeviceRecord>();
    /**
     * Clients told about device changes by notifyDevicesChanged; RemoteCallbackList drops entries
     * whose remote process has died, so no manual cleanup is done here.
     */
    private final RemoteCallbackList<IControlCallback> callbacks = new RemoteCallbackList<IControlCallback>();
    /**
     * Clients told by notifySetupReady, and told at once by registerReadyCallback when setup has
     * already finished.
     */
    private final RemoteCallbackList<ISetupReadyCallback> readyCallbacks = new RemoteCallbackList<ISetupReadyCallback>();
    private Random random = new Random();
    private IrControlStub controller = null;
    private SetupService setupService = null;
    /**
     * Start of the current model-search period in epoch milliseconds; 0 means not yet set and
     * makes recordModelSearch start an InitTimeThread. Persisted by saveSettings and read back by
     * parseSettings.
     */
    long lastSearchTime = 0;
    private long lastOnlineSync = 0;
    /**
     * Number of counted model searches in the current period; compared with MODEL_SEARCH_LIMIT and
     * set back to 0 when the 30-day period ends.
     */
    private int searchCounter = 0;
    /**
     * Set by recordModelSearch before it starts an InitTimeThread, so later calls do not start
     * another while it is set.
     */
    boolean searchPending = false;
    Thread searchThread = null;
    boolean searchCancelled = false;
    AppLogger logger = null;
    private Thread workerThread = null;
    /**
     * Learned IR code records keyed by their short id; learned IRFunction entries refer to these
     * ids through LearnedCode, which removeDevice uses to drop a device's records along with it.
     */
    private Hashtable<Short, LearnedRecord> learnedCodes = new Hashtable<Short, LearnedRecord>();
    boolean servicesReady = false;
    boolean connecting = false;
    Thread initThread = null;
    /**
     * Path of the extracted brands file; null before extractBrandsFile first runs, and the empty
     * string when that method decides no file is needed, which makes readBrandsFile return an
     * empty array.
     */
    private String brandsFilePath = null;
    /**
     * Set by shutdown; once true, saveAll returns without writing or notifying.
     */
    private boolean shutdown = false;
    /**
     * Output flag of parseDevicesXmlInto: true only when its parse loop reached the end of the
     * document; importConfig requires it before swapping in the parsed data.
     */
    private boolean parsedComplete = false;
    /**
     * Set after the first successful external restore; restoreFromExternalBackup checks it before
     * copying.
     */
    private boolean externalRestored = false;
    Service service;

    /**
     * Ready is cleared and this object published through getInstance before the init thread
     * starts, so isReady answers false from construction until something sets it again.
     */
    public DeviceManager(final Service service, final IrControlStub controller, final QuicksetService quicksetService) {
        this.service = service;
        this.controller = controller;
        this.logger = AppLogger.getInstance();
        DeviceManager.INSTANCE = this;
        DeviceManager.ready = false;
        this.startInitThread();
    }

    public static DeviceManager getInstance() {
        return DeviceManager.INSTANCE;
    }

    /**
     * Builds the whole store as one XML document: a root element carrying the app version and the
     * file format version, then a records block with every learned record, then one element per
     * device. The learned block is only written when at least one device exists, so an empty
     * device list also drops stored learned codes from the output. An XmlPullParserException is
     * printed and whatever was written so far is returned.
     */
    private ByteArrayOutputStream serializeDevices() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(65536);
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlSerializer serializer = factory.newSerializer();
            // UTF-16 is written here and expected by both parsers and by validateVersion, which
            // decodes the unmasked bytes as UTF-16 to find the version.
            serializer.setOutput(byteArrayOutputStream, "UTF-16");
            serializer.startDocument("UTF-16", true);
            serializer.startTag(null, DeviceRecordKeys.DEVICES_KEY);
            serializer.attribute(null, DeviceRecordKeys.VER_KEY, Service.versionName);
            serializer.attribute(null, DeviceRecordKeys.FILEVER_KEY, DeviceRecordKeys.FILE_FORMAT_VERSION);
            if (this.devices.size() > 0) {
                if (this.learnedCodes != null && this.learnedCodes.size() > 0) {
                    final Collection<LearnedRecord> values = this.learnedCodes.values();
                    serializer.startTag(null, RecordTags.TAG_RECORDS);
                    for (final LearnedRecord learnedRecord : values) {
                        this.logLearnRecord(learnedRecord);
                        // A record that reports failure stops the loop, but the closing tags below
                        // still run, so the output stays well formed with the records written
                        // before it.
                        if (!learnedRecord.writeRecord(serializer)) {
                            this.logger.error("Failed to write learned record: " + learnedRecord.id);
                            break;
                        }
                    }
                    serializer.endTag(null, RecordTags.TAG_RECORDS);
                }
                // Each record, whatever its subclass, writes itself through saveToXml; the parsers
                // tell the kinds apart later by element name.
                for (final DeviceRecord device : this.devices) {
                    this.logDevice(device);
                    if (!device.saveToXml(serializer)) {
                        this.logger.error("Failed to write device: " + device.name);
                        break;
                    }
                }
            }
            serializer.endTag(null, DeviceRecordKeys.DEVICES_KEY);
            serializer.endDocument();
        }
        catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }
        return byteArrayOutputStream;
    }

    /**
     * Returns the private .devices backup only when it exists and is not empty, else null;
     * loadConfig uses a non-null result to decide whether restoring it is worth a reload, and
     * restoreFromExternalBackup compares its modified time with external copies.
     */
    private File getDevicesBackupFile() {
        try {
            final String backupName = this.service.getResources().getString(R.string.DeviceConfig) + BACKUP_SUFFIX;
            final File file = this.service.getFileStreamPath(backupName);
            if (file != null && file.exists() && file.length() > 0L) {
                return file;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        return null;
    }

    /**
     * Filter for the external backup files, shared by pruneExternalBackups and
     * deleteExternalBackups; restoreFromExternalBackup builds the same filter type directly.
     */
    private FilenameFilter getBackupFileFilter() {
        return new DeviceConfigFilter(this);
    }

    /**
     * Dumps a device and its functions only at DEVELOPER log level, ten functions per line; a
     * device with 23 functions gives lines of 10, 10 and 3 after the header.
     */
    private void logDevice(final DeviceRecord device) {
        if (this.logger.getLevel() == LogLevel.DEVELOPER) {
            StringBuilder sb = new StringBuilder();
            this.logger.developer("\t\tDevice: " + device.name + " " + device.brand + " " + device.deviceType + " #" + device.id);
            if (device.functions != null) {
                sb.append("      Keys: ");
                int n = 0;
                for (final IRFunction irFunction : (Collection<IRFunction>) device.functions.values()) {
                    sb = sb.append(irFunction.Name + "(" + irFunction.Id + "-" + irFunction.IsLearned + ") ");
                    if (++n >= 10) {
                        this.logger.developer("\t\t" + sb.toString());
                        sb = new StringBuilder();
                        n = 0;
                    }
                }
                this.logger.developer("\t\t" + sb.toString());
            }
        }
    }

    /**
     * Same layout for a learned record: a header line, then its raw bytes in hex, ten per line.
     */
    private void logLearnRecord(final LearnedRecord learnedRecord) {
        if (this.logger.getLevel() == LogLevel.DEVELOPER) {
            StringBuilder sb = new StringBuilder();
            this.logger.developer("\t\tLearn Record: " + learnedRecord.id + " " + learnedRecord.deviceId + " " + learnedRecord.timestamp);
            if (learnedRecord.data != null) {
                sb.append("      Data: ");
                int n = 0;
                for (final byte b : learnedRecord.data) {
                    // Masking with 0xFF prints the byte as unsigned, so -1 appears as ff rather
                    // than ffffffff.
                    sb = sb.append(Integer.toHexString(b & 0xFF) + " ");
                    if (++n >= 10) {
                        this.logger.developer("\t\t" + sb.toString());
                        sb = new StringBuilder();
                        n = 0;
                    }
                }
                this.logger.developer("\t\t" + sb.toString());
            }
        }
    }

    /**
     * Copies source to target in 1 KB chunks, replacing target's contents. On any failure both
     * streams are closed and the exception is thrown on to the caller; the finally block closes
     * them again, which these file streams tolerate.
     */
    private void copyFile(final File source, final File target) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            try {
                inputStream = new FileInputStream(source);
                outputStream = new FileOutputStream(target);
                this.logger.developer("copying configuration start!");
                final byte[] b = new byte[1024];
                while (true) {
                    final int read = inputStream.read(b);
                    // read returns -1 at end of file; a 0 also ends the loop.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(b, 0, read);
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                this.logger.developer("copying configuration done!");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception closeError) {
                        AppLogger.getInstance().error(closeError.toString());
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    }
                    catch (Exception closeError) {
                        AppLogger.getInstance().error(closeError.toString());
                    }
                }
                throw ex;
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
    }

    /**
     * Reads the unmasked settings text written by buildSettingsText: lines split on CRLF, each
     * split on the separator, and only lines with exactly two parts whose key matches one of the
     * three known keys are used; other lines are ignored. A counter line ending in =7 sets
     * searchCounter to 7, while a line holding a second separator splits into three parts and is
     * skipped.
     */
    private void parseSettings(final String text) {
        if (text != null) {
            // Only CRLF separates lines, matching buildSettingsText; text with bare LF line ends
            // stays one line, splits into more than two parts and is ignored.
            final String[] lines = text.split("\r\n");
            if (lines != null) {
                for (int length = lines.length, i = 0; i < length; ++i) {
                    try {
                        final String[] pair = lines[i].split(KEY_VALUE_SEPARATOR);
                        if (pair != null && pair.length == 2) {
                            if (SyncKeys.TIMESTAMP_KEY.compareTo(pair[0]) == 0) {
                                this.lastSearchTime = Long.parseLong(pair[1]);
                                final Date date = new Date(this.lastSearchTime);
                                if (this.logger.isLoggable(LogLevel.DEVELOPER)) {
                                    this.logger.developer("Read model search time: " + date.toString());
                                }
                            }
                            else if (SyncKeys.ONLINESYNC_KEY.compareTo(pair[0]) == 0) {
                                this.lastOnlineSync = Long.parseLong(pair[1]);
                                final Date syncDate = new Date(this.lastOnlineSync);
                                this.logger.developer("Read online sync time: " + syncDate.toString());
                            }
                            else if (SyncKeys.COUNTER_KEY.compareTo(pair[0]) == 0) {
                                this.searchCounter = Integer.parseInt(pair[1]);
                                this.logger.developer("Read model search counter: " + this.searchCounter);
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        this.logger.logException(ex);
                        // A value that does not parse as a number is logged and then
                        // recordModelSearch(false) runs, which counts nothing but either starts
                        // the start-time thread, when lastSearchTime is still 0, or checks for the
                        // 30-day reset; the loop then carries on with the next line.
                        this.recordModelSearch(false);
                    }
                }
            }
        }
    }

    public static boolean isReady() {
        return DeviceManager.ready;
    }

    /**
     * Linear scan used by addDevice while picking a random id; it answers false for every id until
     * loaded is true.
     */
    private boolean hasDeviceId(final int deviceId) {
        boolean found = false;
        if (DeviceManager.loaded) {
            for (int i = 0; i < this.devices.size(); ++i) {
                if (deviceId == this.devices.get(i).id) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Parses unmasked UTF-16 device XML into the live devices list and learnedCodes, appending to
     * what they already hold, so reload clears the list first. Each device, air-con device or
     * learned-record element gets a new object that reads its own content from the parser and is
     * kept only when that read succeeds. The result is true only when the list ends up non-empty,
     * so a file holding learned records but no device counts as not loaded and sends loadConfig to
     * its fallbacks.
     */
    private boolean parseDevicesXml(final byte[] array) {
        if (array != null && array.length > 0) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                final XmlPullParser pullParser = factory.newPullParser();
                pullParser.setInput(byteArrayInputStream, "UTF-16");
                // Only START_TAG events are acted on; nested content is consumed by the record
                // classes themselves.
                for (int event = pullParser.next(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            final String name = pullParser.getName();
                            if (name.equalsIgnoreCase(DeviceTags.TAG_DEVICE)) {
                                final DeviceRecord device = new DeviceRecord();
                                if (device.loadFromXml(pullParser)) {
                                    this.devices.add(device);
                                    this.logger.info("----------- adding device: " + device.name);
                                }
                            }
                            else if (name.equalsIgnoreCase(ACDeviceTags.TAG_AC_DEVICE)) {
                                // Air-con devices go into the same list as ACDevice instances; the
                                // element name alone decides which class reads the element.
                                final ACDevice acDevice = new ACDevice();
                                if (acDevice.loadFromXml(pullParser)) {
                                    this.devices.add(acDevice);
                                    this.logger.info("----------- adding Aircon device: " + acDevice.name);
                                }
                            }
                            else if (name.equalsIgnoreCase(RecordTags.TAG_RECORD)) {
                                final LearnedRecord learnedRecord = new LearnedRecord();
                                if (learnedRecord.readRecord(pullParser)) {
                                    this.logger.info("----------- adding Learned record: " + learnedRecord.id);
                                    this.learnedCodes.put(learnedRecord.id, learnedRecord);
                                }
                            }
                            break;
                        }
                    }
                }
                byteArrayInputStream.close();
                return this.devices.size() > 0;
            }
            catch (XmlPullParserException ex) {
                ex.printStackTrace();
                this.logger.logException((Exception)ex);
                return false;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.logger.logException(ex2);
                return false;
            }
        }
        return false;
    }

    /**
     * Like parseDevicesXml but fills the caller's list and table, so the live state stays
     * untouched until importConfig decides to swap. It returns true for any parse that ends
     * without an exception, even one with zero devices; parsedComplete says whether the end of the
     * document was reached. A parser or I/O error is logged and gives false with parsedComplete
     * left false, since it is cleared on entry.
     */
    private boolean parseDevicesXmlInto(final byte[] array, final List<DeviceRecord> list, final Hashtable<Short, LearnedRecord> hashtable) {
        this.parsedComplete = false;
        if (array != null && array.length > 0) {
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                final XmlPullParser pullParser = factory.newPullParser();
                pullParser.setInput(byteArrayInputStream, "UTF-16");
                int event = pullParser.next();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            final String name = pullParser.getName();
                            if (name.equalsIgnoreCase(DeviceTags.TAG_DEVICE)) {
                                final DeviceRecord device = new DeviceRecord();
                                if (device.loadFromXml(pullParser)) {
                                    list.add(device);
                                    this.logger.info("----------- adding device: " + device.name);
                                }
                            }
                            else if (name.equalsIgnoreCase(ACDeviceTags.TAG_AC_DEVICE)) {
                                final ACDevice acDevice = new ACDevice();
                                if (acDevice.loadFromXml(pullParser)) {
                                    list.add(acDevice);
                                    this.logger.info("----------- adding Aircon device: " + acDevice.name);
                                }
                            }
                            else if (name.equalsIgnoreCase(RecordTags.TAG_RECORD)) {
                                final LearnedRecord learnedRecord = new LearnedRecord();
                                if (learnedRecord.readRecord(pullParser)) {
                                    this.logger.info("----------- adding Learned record: " + learnedRecord.id);
                                    hashtable.put(learnedRecord.id, learnedRecord);
                                }
                            }
                            break;
                        }
                    }
                    event = pullParser.next();
                }
                // The loop exits only on END_DOCUMENT, so reaching this line sets the flag; an
                // exception thrown inside the loop jumps past it.
                if (event == XmlPullParser.END_DOCUMENT) {
                    this.parsedComplete = true;
                }
                byteArrayInputStream.close();
                return true;
            }
            catch (XmlPullParserException ex) {
                ex.printStackTrace();
                this.logger.error(" --- Failed ot pasrs device xml... " + ex);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.logger.error(" --- Loading device xml: " + ex2);
            }
        }
        return false;
    }

    /**
     * Unmasks stored bytes and checks their format version before anything is parsed. The text
     * after the file-version key is taken with two characters skipped for the equals sign and
     * opening quote, and everything up to the next quote is the version. If the text holds the key
     * followed by ="4", the substring starts at 4", the quote sits at index 1 and the version is
     * "4". The unmasked bytes are returned when that version is not lower than
     * FILE_FORMAT_VERSION, otherwise null.
     */
    private byte[] validateVersion(final byte[] array) {
        byte[] mask = null;
        if (array != null && array.length > 0) {
            mask = XorMasker.mask(array);
            String fileVersion = "";
            try {
                // The same mask call that produced the stored bytes is applied again here, so the
                // code relies on it undoing itself.
                final String decoded = new String(mask, "UTF-16");
                this.logger.developer("----- DeviceManager UTF-16: " + decoded);
                final int index = decoded.indexOf(DeviceRecordKeys.FILEVER_KEY);
                // If the key is absent, or a quote follows it at once, fileVersion stays empty; an
                // empty string compares lower than any non-empty version, so the file is rejected.
                if (index > 0) {
                    final String afterKey = decoded.substring(index + DeviceRecordKeys.FILEVER_KEY.length() + 2);
                    final int quoteIndex = afterKey.indexOf('"');
                    if (quoteIndex > 0) {
                        fileVersion = afterKey.substring(0, quoteIndex);
                        this.logger.developer("----- DeviceManager UTF-16: " + fileVersion);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The test is a case-insensitive string comparison, character by character, not a
            // numeric one.
            if (fileVersion == null || fileVersion.compareToIgnoreCase(DeviceRecordKeys.FILE_FORMAT_VERSION) < 0) {
                mask = null;
            }
        }
        return mask;
    }

    /**
     * Produces the three CRLF-separated key=value lines that parseSettings reads back; with
     * searchCounter 3 the last line ends in =3. saveSettings masks the text before writing it.
     */
    private String buildSettingsText() {
        return SyncKeys.TIMESTAMP_KEY + KEY_VALUE_SEPARATOR + this.lastSearchTime + "\r\n" + SyncKeys.ONLINESYNC_KEY + KEY_VALUE_SEPARATOR + this.lastOnlineSync + "\r\n" + SyncKeys.COUNTER_KEY + KEY_VALUE_SEPARATOR + this.searchCounter;
    }

    public static boolean isLoaded() {
        return DeviceManager.loaded;
    }

    /**
     * Status handed to setup-ready clients: success when the service has started and ready is set,
     * databaseOpenError when the service has not started, otherwise the setup service's own result
     * code. If that lookup throws, for example because no setup service has been set yet, the
     * generic error code is kept.
     */
    private int getSetupStatus() {
        int resultCode = ErrorCodes.error;
        if (QuicksetService.isStarted() && DeviceManager.ready) {
            resultCode = ErrorCodes.success;
        }
        else if (!QuicksetService.isStarted()) {
            resultCode = ErrorCodes.databaseOpenError;
        }
        else {
            try {
                resultCode = this.setupService.getResultCode();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultCode;
    }

    /**
     * The exact bytes saveConfig stores and getDevicesXmlBase64 encodes: the current in-memory XML
     * passed through the mask.
     */
    private byte[] maskedDevicesXml() throws IOException {
        return XorMasker.mask(this.buildDevicesXml());
    }

    /**
     * Copies the serializer's buffer out as a byte array; closing a ByteArrayOutputStream has no
     * effect on that copy.
     */
    private byte[] buildDevicesXml() throws IOException {
        final ByteArrayOutputStream stream = this.serializeDevices();
        final byte[] byteArray = stream.toByteArray();
        stream.close();
        return byteArray;
    }

    /**
     * Loads the stored device file into the live list and reports whether at least one device came
     * back. It first lets importExternalConfig overwrite the private file with a newer external
     * copy, then reads, version-checks and parses the private file. On failure it tries, in order,
     * the .bak left by an interrupted saveConfig, the newest external dated backup and finally the
     * private .devices backup, calling itself again after each restore. The .bak is renamed or
     * deleted and the external restore is flagged once used, so those two branches cannot repeat.
     * When all fail, an empty store is saved.
     */
    private boolean loadConfig() {
        boolean configLoaded = false;
        FileInputStream fileInputStream = null;
        boolean imported = false;
        File configFile = null;
        try {
            this.logger.info("Device manager: loading config....");
            imported = this.importExternalConfig();
            configFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            if (configFile.exists()) {
                this.logger.debug("----------- loading internal config...");
                try {
                    fileInputStream = new FileInputStream(configFile);
                    // The buffer is sized from the file length before reading; the loop reads
                    // while available() reports bytes and clamps each read to the space left.
                    // Example: length 100, offset 90 and 20 bytes available gives a read of 10.
                    final byte[] fileBytes = new byte[(int)configFile.length()];
                    int offset = 0;
                    while (true) {
                        final int available = fileInputStream.available();
                        if (available <= 0) {
                            break;
                        }
                        int toRead;
                        if (offset + available > fileBytes.length) {
                            toRead = fileBytes.length - offset;
                        }
                        else {
                            toRead = available;
                        }
                        offset += fileInputStream.read(fileBytes, offset, toRead);
                    }
                    fileInputStream.close();
                    // validateVersion both unmasks and version-checks; a null result leaves
                    // configLoaded false so the fallbacks below run.
                    final byte[] xml = this.validateVersion(fileBytes);
                    if (xml != null) {
                        configLoaded = this.parseDevicesXml(xml);
                    }
                    else {
                        this.logger.error("----------- internal config is not valid on file version...");
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                    this.logger.error("----------- internal config is corrupted");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
        // A parse that found no devices and an exception both arrive here with configLoaded false.
        if (!configLoaded) {
            // When nothing was imported, a leftover .bak is tried first because it holds the
            // config as it stood just before the last save; when an import did happen, the .bak
            // path is skipped and only an external backup is tried.
            if (!imported) {
                final File bakFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig) + ".bak");
                if (bakFile.exists() && bakFile.length() > 0L) {
                    // renameTo moves the .bak onto the config name, so on the recursive call the
                    // .bak no longer exists; if the rename fails the .bak is deleted so this
                    // branch is not taken again.
                    if (bakFile.renameTo(configFile)) {
                        this.logger.developer("copying backup to CONFIG OK.");
                        configLoaded = this.loadConfig();
                    }
                    else {
                        this.logger.developer("copying backup to CONFIG failed.");
                        bakFile.delete();
                    }
                }
                else if (this.restoreFromExternalBackup()) {
                    configLoaded = this.loadConfig();
                }
            }
            else if (this.restoreFromExternalBackup()) {
                configLoaded = this.loadConfig();
            }
            // A store recovered from a fallback is written back at once, which refreshes the
            // private file, the external mirror and the .devices backup and notifies clients.
            if (configLoaded) {
                this.saveAll();
                this.backupConfig();
            }
        }
        if (!configLoaded) {
            // Last resort is the private .devices backup; restoreBackupFile renames it onto the
            // config name before the reload.
            if (this.getDevicesBackupFile() != null) {
                this.logger.debug("----------- has backup, copy it from backup..");
                this.restoreBackupFile();
                this.logger.debug("----------- RELOAD CONFIG...");
                configLoaded = this.loadConfig();
            }
            else {
                this.logger.debug("----------- save  empty config ...");
                // With no devices this writes an empty document and, through saveAll, deletes
                // every matching external backup.
                this.saveAll();
            }
        }
        return configLoaded;
    }

    /**
     * Looks through the files DeviceConfigFilter accepts in the productCode folder on external
     * storage, deletes those that are too small or older than the private .devices backup, and
     * copies the newest of the rest over the private config file, then deletes it. Returns true
     * only when a copy was made, which is loadConfig's cue to reload.
     */
    private boolean restoreFromExternalBackup() {
        File newest = null;
        boolean restored = false;
        final File backupFile = this.getDevicesBackupFile();
        final String externalStorageState = Environment.getExternalStorageState();
        // Read-only mounted media are accepted here as well as writable ones.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            final File[] listFiles = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode).listFiles(new DeviceConfigFilter(this));
            if (listFiles != null) {
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    final File candidate = listFiles[i];
                    this.logger.developer("----------- external backup: " + candidate.getAbsolutePath());
                    // Candidates of 192 bytes or less are deleted and never considered;
                    // importExternalConfig uses the same size threshold.
                    if (candidate.length() <= 192L) {
                        candidate.delete();
                    }
                    else if (backupFile != null && backupFile.lastModified() > candidate.lastModified()) {
                        // When the private backup is newer than a candidate, the candidate is
                        // deleted, leaving the private backup for loadConfig's final fallback.
                        this.logger.developer("-------------- Deleting OLDER external backup: " + candidate.getAbsolutePath());
                        candidate.delete();
                    }
                    else if (newest == null) {
                        // Of the remaining candidates the one with the latest modified time wins;
                        // on a tie the one found first is kept.
                        newest = candidate;
                    }
                    else if (newest.lastModified() < candidate.lastModified()) {
                        newest = candidate;
                    }
                }
                // Once only: a backup that stays (read-only storage) and does not load would be
                // restored again on each loadConfig.
                if (newest != null && !externalRestored) {
                    final String configName = this.service.getResources().getString(R.string.DeviceConfig);
                    try {
                        this.copyFile(newest, this.service.getFileStreamPath(configName));
                        restored = true;
                        externalRestored = true;
                        this.logger.developer("----------- RESTORING FROM external backup: " + newest.getAbsolutePath());
                        newest.delete();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        this.logger.logException(ex);
                    }
                }
            }
        }
        return restored;
    }

    /**
     * Writes the current store to the private config file. The existing file is first renamed to
     * .bak, then the masked XML is written under the config name, and the .bak is deleted once the
     * write is done. A .bak still present at the next load therefore means the sequence stopped
     * between rename and delete, and loadConfig treats it as the freshest recoverable copy. If
     * serialising throws, the method leaves with the old file still under the .bak name.
     */
    private void saveConfig() throws IOException {
        this.logger.debug("saving configuration...");
        final File bakFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig) + ".bak");
        final File configFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
        if (configFile.exists()) {
            if (configFile.renameTo(bakFile)) {
                this.logger.developer("rename to backup file OK.");
            }
            else {
                this.logger.developer("rename to backup file failed.");
            }
        }
        final byte[] maskedXml = this.maskedDevicesXml();
        // MODE_PRIVATE creates or truncates the file in the app's private files directory.
        final FileOutputStream openFileOutput = this.service.openFileOutput(this.service.getResources().getString(R.string.DeviceConfig), Context.MODE_PRIVATE);
        if (openFileOutput != null) {
            try {
                openFileOutput.write(maskedXml);
                openFileOutput.flush();
                openFileOutput.close();
            }
            catch (Exception ex) {
                this.logger.error(ex.toString());
                if (openFileOutput != null) {
                    openFileOutput.close();
                }
                // The previous config comes back, so a write that fails (storage full) loses no device.
                bakFile.renameTo(configFile);
            }
            finally {
                if (openFileOutput != null) {
                    openFileOutput.close();
                }
            }
        }
        this.logger.developer("saving configuration done!");
        try {
            // After a good write the .bak is deleted; after a failed write it has already been
            // renamed back, so exists() is false and the restored config is kept.
            if (bakFile.exists()) {
                bakFile.delete();
                this.logger.developer("deleting backups...");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Copies the fixed-name external config into private storage when it is judged newer and
     * passes the version check, and returns true only in that case. The raw masked bytes are
     * copied; validateVersion's unmasked result is used only as a test. An external file that
     * fails the check is deleted so it is not offered again.
     */
    private boolean importExternalConfig() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        final File configFile = this.service.getFileStreamPath(configName);
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            final File externalConfig = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode + "/" + configName);
            this.logger.developer("Checking external config: " + externalConfig.getAbsolutePath());
            if (externalConfig.exists() && externalConfig.canRead()) {
                this.logger.developer("Has external config: " + externalConfig.getAbsolutePath());
                boolean newer = false;
                try {
                    if (configFile.exists()) {
                        // With a private file present, all three must hold: the external copy is
                        // more than 300000 ms (five minutes) newer, longer than 192 bytes and of a
                        // different length. External modified 400000 ms after the private one,
                        // 5000 bytes against 4800, is taken; the same gap with equal lengths is
                        // not.
                        if (externalConfig.lastModified() > configFile.lastModified() + 300000L && externalConfig.length() > 192L && externalConfig.length() != configFile.length()) {
                            this.logger.developer("external config is newer..." + externalConfig.getAbsolutePath());
                            newer = true;
                        }
                    }
                    else {
                        // With no private file at all, any readable external copy is tried,
                        // whatever its age or size.
                        newer = true;
                    }
                    if (!newer) {
                        return newer;
                    }
                    this.logger.info("-------- loading backup...");
                    final FileInputStream fileInputStream = new FileInputStream(externalConfig);
                    final byte[] data;
                    try {
                        // The buffer is sized from available() and filled by a single read.
                        data = new byte[fileInputStream.available()];
                        fileInputStream.read(data);
                    }
                    finally {
                        fileInputStream.close();
                    }
                    if (this.validateVersion(data) != null) {
                        this.logger.developer("copying from external storage: " + externalConfig.getAbsolutePath());
                        final OutputStream openFileOutput = this.service.openFileOutput(configName, Context.MODE_PRIVATE);
                        openFileOutput.write(data);
                        openFileOutput.flush();
                        openFileOutput.close();
                        return true;
                    }
                    this.logger.debug("Invalid backup, deleting from external storage. ");
                    externalConfig.delete();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                }
            }
        }
        return false;
    }

    /**
     * Starts a new BackupPruneThread with this manager and returns at once, so saveAll does not
     * wait on it.
     */
    private void startBackupPruneThread() {
        new BackupPruneThread(this).start();
    }

    /**
     * Keeps only BACKUP_KEEP_COUNT external backup files: the list is sorted with
     * FileModifiedComparator and the first length minus two entries in that order are deleted, so
     * with five files the first three go. It, deleteExternalBackups and saveAll are synchronized
     * on the manager, so they never overlap on one instance.
     */
    final synchronized void pruneExternalBackups() {
        try {
            final String externalStorageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                final File[] listFiles = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode).listFiles(this.getBackupFileFilter());
                if (listFiles != null && listFiles.length > BACKUP_KEEP_COUNT) {
                    // Arrays.asList wraps the array itself, so sorting the list also reorders
                    // listFiles; the loop only takes its length from it.
                    final List<File> list = Arrays.asList(listFiles);
                    Collections.sort(list, new FileModifiedComparator());
                    for (int length = listFiles.length, i = 0; i < length - BACKUP_KEEP_COUNT; ++i) {
                        this.logger.developer("----------- delete external backup: " + list.get(i).getAbsolutePath());
                        list.get(i).delete();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Deletes every external backup file the filter accepts; saveAll calls it when the device list
     * is empty, so restoreFromExternalBackup has nothing left that could bring removed devices
     * back.
     */
    private synchronized void deleteExternalBackups() {
        try {
            final String externalStorageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                final File[] listFiles = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode).listFiles(this.getBackupFileFilter());
                if (listFiles != null) {
                    final List<File> list = Arrays.asList(listFiles);
                    for (int length = listFiles.length, i = 0; i < length; ++i) {
                        this.logger.developer("----------- delete external backup: " + list.get(i).getAbsolutePath());
                        list.get(i).delete();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Loads the search counters from the private settings file, first seeding it from the external
     * copy when no private file exists. If the external productCode folder does not exist yet, it
     * is created and the method returns at once, skipping both the read and the final
     * saveSettings. Otherwise the file is read, unmasked, parsed, and written out again by
     * saveSettings, which also refreshes the external copy.
     */
    private void loadSettings() {
        try {
            File settingsFile = this.service.getFileStreamPath(DATA_FILE_NAME);
            if (!settingsFile.exists()) {
                final String externalStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    final File externalDir = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode);
                    if (!externalDir.exists()) {
                        externalDir.mkdir();
                        // Early return: the fields keep their defaults of 0 and nothing is
                        // written.
                        return;
                    }
                    final File externalSettings = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode + "/" + DATA_FILE_NAME);
                    if (externalSettings.exists() && externalSettings.canRead()) {
                        FileOutputStream openFileOutput = null;
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(externalSettings);
                            openFileOutput = this.service.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
                            // Sized from available() at open time; the loop below clamps reads to
                            // it, as in loadConfig.
                            final byte[] externalBytes = new byte[fileInputStream.available()];
                            int offset = 0;
                            while (true) {
                                final int available = fileInputStream.available();
                                if (available <= 0) {
                                    break;
                                }
                                int toRead;
                                if (offset + available > externalBytes.length) {
                                    toRead = externalBytes.length - offset;
                                }
                                else {
                                    toRead = available;
                                }
                                offset += fileInputStream.read(externalBytes, offset, toRead);
                            }
                            fileInputStream.close();
                            openFileOutput.write(externalBytes);
                            openFileOutput.flush();
                            openFileOutput.close();
                            this.logger.developer("Saving external SETTINGS to local");
                            settingsFile = this.service.getFileStreamPath(DATA_FILE_NAME);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.logger.logException(ex);
                        }
                        finally {
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                            if (openFileOutput != null) {
                                openFileOutput.close();
                            }
                        }
                    }
                }
            }
            if (settingsFile.exists()) {
                final FileInputStream openFileInput = this.service.openFileInput(DATA_FILE_NAME);
                if (openFileInput != null) {
                    // The buffer is the file's full length; each read asks for what available()
                    // reports and the loop stops on a non-positive read.
                    final byte[] settingsBytes = new byte[(int)settingsFile.length()];
                    int offset = 0;
                    while (openFileInput.available() > 0) {
                        final int read = openFileInput.read(settingsBytes, offset, openFileInput.available());
                        if (read <= 0) {
                            break;
                        }
                        offset += read;
                    }
                    if (settingsBytes.length > 0) {
                        // Decoded with the platform default charset, matching the getBytes() call
                        // in saveSettings that produced the bytes.
                        this.parseSettings(new String(XorMasker.mask(settingsBytes)));
                    }
                    openFileInput.close();
                }
            }
            // Always rewrites the settings, so a file seeded from external storage or holding
            // unparsable lines is replaced by the three current values.
            this.saveSettings();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Moves the private .devices backup onto the config name, replacing the config; after a
     * successful rename the backup no longer exists. Does nothing when the backup is absent or
     * empty.
     */
    private void restoreBackupFile() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        try {
            final File configFile = this.service.getFileStreamPath(configName);
            final File backupFile = this.service.getFileStreamPath(configName + BACKUP_SUFFIX);
            if (backupFile.exists() && backupFile.length() > 0L) {
                backupFile.renameTo(configFile);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Mirrors the private config file to external storage, only when the media is mounted
     * writable. Two copies are written from the same read: one under the fixed config name, which
     * importExternalConfig checks at start-up, and one with the current millisecond clock
     * appended, so each save leaves a separate dated copy. The productCode folder is created when
     * missing and its parent is writable; if the folder still cannot be written, nothing is
     * copied.
     */
    private void copyToExternalStorage() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        final String externalStorageState = Environment.getExternalStorageState();
        try {
            this.logger.debug("Saving config to external....");
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                final FileInputStream openFileInput = this.service.openFileInput(configName);
                if (openFileInput != null) {
                    FileOutputStream fileOutputStream = null;
                    FileOutputStream timestampedOut = null;
                    try {
                        final File externalDir = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode);
                        if (!externalDir.exists() && externalDir.getParentFile().canWrite()) {
                            externalDir.mkdir();
                        }
                        this.logger.developer("External storage folder: " + externalDir.getAbsolutePath());
                        final File externalConfig = new File(externalDir.getAbsolutePath() + "/" + configName);
                        final File timestampedCopy = new File(externalDir.getAbsolutePath() + "/" + configName + "." + System.currentTimeMillis());
                        if (externalDir.canWrite()) {
                            if (externalConfig.exists()) {
                                externalConfig.delete();
                            }
                            fileOutputStream = new FileOutputStream(externalConfig);
                            timestampedOut = new FileOutputStream(timestampedCopy);
                            final byte[] buffer = new byte[BUFFER_SIZE];
                            // Copies in BUFFER_SIZE chunks while available() reports bytes,
                            // writing each chunk to both files.
                            for (int available = openFileInput.available(); available > 0; available = openFileInput.available()) {
                                final int read = openFileInput.read(buffer, 0, buffer.length);
                                fileOutputStream.write(buffer, 0, read);
                                timestampedOut.write(buffer, 0, read);
                                fileOutputStream.flush();
                                timestampedOut.flush();
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            timestampedOut.flush();
                            timestampedOut.close();
                            this.logger.developer("Writing backup to External storage folder: " + externalConfig.getAbsolutePath());
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        this.logger.logException(ex);
                    }
                    finally {
                        if (openFileInput != null) {
                            openFileInput.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (timestampedOut != null) {
                            timestampedOut.close();
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    /**
     * Tells every registered client that the device list changed; beginBroadcast and
     * finishBroadcast must be paired, and a RemoteException from one client is logged without
     * stopping the others.
     */
    private void notifyDevicesChanged() {
        final int count = this.callbacks.beginBroadcast();
        this.logger.info("notifyAllClients");
        for (int i = 0; i < count; ++i) {
            try {
                callbacks.getBroadcastItem(i).devicesChanged();
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
            }
        }
        this.callbacks.finishBroadcast();
    }

    /**
     * Computes the setup status once and sends it to every ready-callback client, with the same
     * pairing and per-client error handling as notifyDevicesChanged.
     */
    final void notifySetupReady() {
        final int count = this.readyCallbacks.beginBroadcast();
        this.logger.info("Notify AllClients services are ready...");
        final int setupStatus = this.getSetupStatus();
        for (int i = 0; i < count; ++i) {
            try {
                readyCallbacks.getBroadcastItem(i).QSSetupIsReady(setupStatus);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
            }
        }
        this.readyCallbacks.finishBroadcast();
    }

    /**
     * Starts an InternetClockThread with this manager and keeps it in searchThread so shutdown can
     * flag and interrupt it.
     */
    final void startSearchThread() {
        (this.searchThread = new InternetClockThread(this)).start();
    }

    /**
     * Starts or ends the 30-day model-search period, acting only while the counter is below the
     * limit or the controller's blaster is not locked. The period start is set on first use,
     * preferring network time. When the current time shows 30 days or more since that start, the
     * counter is zeroed, the blaster unlocked, the start cleared and the settings saved. A start
     * 31 days back gives 2,678,400 seconds, which is at least 2,592,000, so the reset runs.
     */
    private void checkModelSearchReset() {
        if (this.searchCounter < MODEL_SEARCH_LIMIT || this.controller != null && this.controller.getBlasterMode() != LockState.Locked) {
            long networkTime = NtpClient.getNetworkTime();
            // A network time of 0 is treated as unavailable and replaced by the device clock.
            if (networkTime == 0L) {
                networkTime = System.currentTimeMillis();
            }
            if (this.lastSearchTime == 0L) {
                // A start taken from the network clock is saved at once; one taken from the device
                // clock is not saved here.
                this.lastSearchTime = NtpClient.getNetworkTime();
                if (this.lastSearchTime != 0L) {
                    this.saveSettings();
                }
                else {
                    this.lastSearchTime = System.currentTimeMillis();
                }
                this.logger.developer("### _lastModelSearchStartTime = " + this.lastSearchTime);
            }
            final long n = (networkTime - this.lastSearchTime) / 1000L;
            if (networkTime != 0L && n >= RESET_PERIOD_SECONDS) {
                this.logger.debug("+++ resetBlasterState: after 30 days");
                this.searchCounter = 0;
                this.controller.unlockBlaster(true);
                this.lastSearchTime = 0L;
                this.saveSettings();
            }
        }
    }

    /**
     * Reports how long search has been blocked. When the blaster is locked or the counter has
     * reached the limit: if isSearchExpired says 30 days have passed, the lock is reset and 0 is
     * returned, or -1 if the unlock fails; otherwise the result is the elapsed time in days
     * rounded up, at least 1, or -1 when network time or the start time is unknown. When search is
     * not blocked it returns 0 after checking for a reset.
     */
    public int getDaysSinceSearch() {
        int n = 0;
        if (this.controller.getBlasterMode() == LockState.Locked || this.searchCounter >= MODEL_SEARCH_LIMIT) {
            if (this.isSearchExpired()) {
                if (!this.resetSearchState()) {
                    n = -1;
                }
            }
            else {
                final long networkTime = NtpClient.getNetworkTime();
                final long n2 = networkTime - this.lastSearchTime;
                if (networkTime == 0L || this.lastSearchTime == 0L) {
                    n = -1;
                }
                else if (n2 <= 86400000L) {
                    n = 1;
                }
                else {
                    // 36 hours is 129,600,000 ms; divided by 86,400,000 that is 1.5, rounded up to
                    // 2. Anything up to exactly one day gives 1 through the branch above.
                    n = (int)Math.ceil(n2 / 86400000.0);
                }
            }
        }
        else {
            this.checkModelSearchReset();
        }
        return n;
    }

    /**
     * Removes the device with the given id and every learned record its learned functions point
     * to, then saves and refreshes the .devices backup. Before loading it does nothing and returns
     * notFound. Once loaded, the save and backup run even when no such device exists, so the
     * result code is the only sign of a miss.
     */
    public int removeDevice(final int deviceId) {
        final DeviceRecord deviceById = this.findDeviceById(deviceId);
        int result = ErrorCodes.notFound;
        if (DeviceManager.loaded) {
            if (deviceById != null && this.devices.remove(deviceById)) {
                this.logger.info("Device " + deviceById.name + "(" + deviceId + ") is removed");
                result = ErrorCodes.success;
                try {
                    final Collection functions = deviceById.getFunctions();
                    if (functions != null) {
                        for (final IRFunction irFunction : (Collection<IRFunction>) functions) {
                            if (irFunction.IsLearned) {
                                this.logger.info("\t\tLearned Data: " + irFunction.LearnedCode + " is removed");
                                // LearnedCode is narrowed to a short to match the Short keys of
                                // learnedCodes; the removal is not saved on its own, the saveAll
                                // below covers it.
                                this.removeLearnedCode(irFunction.LearnedCode.shortValue());
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.logger.error(ex.toString());
                }
            }
            this.saveAll();
            this.backupConfig();
        }
        return result;
    }

    /**
     * Adds a record to the live list without saving; callers save. A record with id 0 gets a fresh
     * random id; any other id is checked against the list and refused as duplicate if already
     * present.
     */
    public int addDevice(final DeviceRecord device) {
        int result = ErrorCodes.success;
        // The limit of 96 counts all records, air-con ones included.
        if (this.devices.size() >= 96) {
            result = ErrorCodes.maxDevicesReached;
        }
        else {
            if (device.id == 0) {
                int nextInt;
                do {
                    // Retries until the id is non-zero and unused; hasDeviceId only sees existing
                    // ids once loaded is true.
                    nextInt = (this.random.nextInt(MAX_DEVICE_ID) & MAX_DEVICE_ID);
                }
                while (nextInt == 0 || this.hasDeviceId(nextInt));
                device.id = nextInt;
                this.logger.info("add new device id: " + nextInt);
            }
            else {
                final Iterator<DeviceRecord> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().id == device.id) {
                        result = ErrorCodes.duplicate;
                        break;
                    }
                }
            }
            if (result == ErrorCodes.success) {
                this.devices.add(device);
            }
        }
        return result;
    }

    /**
     * Replaces the whole store with a masked device file supplied by a client, the same form
     * getDevicesXml(false) returns. The bytes are unmasked and version-checked, parsed into fresh
     * collections, and swapped in only when the parse reached the end of the document; the
     * controller's code sets are then cleared and everything saved. On failure the old list stays
     * live and error is returned. loaded is false during the parse and set back to true in finally
     * whatever the outcome.
     */
    public int importConfig(final byte[] array) {
        this.logger.developer("---- loading user configuration...");
        if (array != null && array.length > 0) {
            final byte[] xml = this.validateVersion(array);
            // The unmasked result must be as long as the input; a null result means the version
            // check failed.
            if (xml != null && xml.length == array.length) {
                this.logger.developer("---- valdating device file successful");
                DeviceManager.loaded = false;
                try {
                    final ArrayList<DeviceRecord> list = new ArrayList<DeviceRecord>();
                    final Hashtable<Short, LearnedRecord> hashtable = new Hashtable<Short, LearnedRecord>();
                    if (this.parseDevicesXmlInto(xml, list, hashtable) && this.parsedComplete) {
                        this.devices = list;
                        this.learnedCodes = hashtable;
                        DeviceManager.loaded = true;
                        // The controller's code sets are cleared only after the new data is live
                        // and before it is saved.
                        this.controller.clearCodesets();
                        this.saveAll();
                        return ErrorCodes.success;
                    }
                    this.logger.error("---- Failed to import device configuration!");
                }
                catch (Exception ex) {
                    this.logger.error("---- Failed to import device configuration! " + ex.toString());
                }
                finally {
                    DeviceManager.loaded = true;
                }
            }
        }
        return ErrorCodes.error;
    }

    /**
     * Indexes the full list, air-con records included, unlike getDevices; null for an out-of-range
     * index or before loading.
     */
    public Device getDevice(final int index) {
        if (DeviceManager.loaded && this.devices != null && index >= 0 && index < this.devices.size()) {
            return this.devices.get(index).toDevice();
        }
        return null;
    }

    /**
     * Creates a record with id 0 so addDevice assigns a random one, then lets the setup service
     * configure it with the first argument; the new device lives only in memory until something
     * calls saveAll. Returns null when addDevice returns anything but 0.
     */
    public Device createDevice(final String s, final String deviceType, final String name, final String tag, final String brand, final String model) {
        Device device = null;
        final DeviceRecord record = new DeviceRecord(0, name, deviceType, brand, model, tag);
        if (this.addDevice(record) == 0) {
            this.setupService.configureDevice(s, record);
            device = record.toDevice();
        }
        return device;
    }

    public Service getService() {
        return this.service;
    }

    /**
     * Linear search restricted to ACDevice records; a plain record with the same id is not
     * returned.
     */
    public ACDevice getAirConDevice(final int deviceId) {
        if (DeviceManager.loaded && this.devices != null && this.devices.size() > 0) {
            for (final DeviceRecord device : this.devices) {
                if (device instanceof ACDevice && device.id == deviceId) {
                    return (ACDevice)device;
                }
            }
        }
        return null;
    }

    /**
     * Linear search over all records; null before loading or when absent.
     */
    public DeviceRecord findDeviceById(final int deviceId) {
        DeviceRecord device = null;
        if (DeviceManager.loaded && this.devices != null) {
            for (int i = 0; i < this.devices.size(); ++i) {
                device = this.devices.get(i);
                if (device.id == deviceId) {
                    return device;
                }
            }
        }
        return null;
    }

    public LearnedRecord getLearnedRecord(final Short id) {
        return this.learnedCodes.get(id);
    }

    public SetupService getSetupService() {
        return this.setupService;
    }

    public IrControlStub getController() {
        return this.controller;
    }

    /**
     * Finds the lowest free learned-code id starting at FIRST_LEARN_ID, or returns NO_LEARN_ID
     * once 1200 records exist. The records are sorted with LearnRecordIdComparator and walked
     * once.
     */
    public Short nextLearnCodeId() {
        int n = 0;
        Short next = CodeIds.FIRST_LEARN_ID;
        if (this.learnedCodes == null || this.learnedCodes.size() < 0 || this.learnedCodes.size() >= 1200) {
            next = CodeIds.NO_LEARN_ID;
            this.logger.info("LearnCodes have reached the limit: " + this.learnedCodes.size());
        }
        else {
            final LearnedRecord[] array = this.learnedCodes.values().toArray(new LearnedRecord[this.learnedCodes.size()]);
            Arrays.sort(array, new LearnRecordIdComparator(this));
            // first id not taken by the sorted records
            for (int length = array.length; n < length; ++n) {
                final LearnedRecord learnedRecord = array[n];
                // A record holding the candidate id advances the candidate; the first record above
                // it shows a gap and the candidate is returned; records below it are skipped. With
                // a start of 1 and ids 1, 2, 4: 1 and 2 move the candidate to 3, and 4 returns 3.
                // With no gap the value after the last id comes back.
                if (next == learnedRecord.id) {
                    ++next;
                }
                else {
                    if (next < learnedRecord.id) {
                        return next;
                    }
                    continue;
                }
            }
        }
        return next;
    }

    /**
     * Serialises the in-memory store, not the file, masks it and encodes it; Base64.DEFAULT
     * inserts line breaks into long output.
     */
    public String getDevicesXmlBase64() throws IOException {
        return Base64.encodeToString(this.maskedDevicesXml(), Base64.DEFAULT);
    }

    /**
     * Returns the record's tag field rather than its name field, or the empty string when no
     * record has that id or nothing is loaded.
     */
    public String getDeviceName(final String s, final int deviceId) {
        final DeviceRecord deviceById = this.findDeviceById(deviceId);
        if (deviceById != null) {
            return deviceById.tag;
        }
        return "";
    }

    /**
     * Starts the InitThread at most once per manager; connecting is set first and cleared by
     * shutdown.
     */
    public void startInitThread() {
        if (this.initThread == null) {
            this.connecting = true;
            this.initThread = new InitThread(this);
            this.initThread.start();
        }
    }

    public void registerCallback(final IControlCallback controlCallback) {
        if (controlCallback != null) {
            this.logger.info("Registering callback...");
            this.callbacks.register(controlCallback);
        }
    }

    public void registerReadyCallback(final ISetupReadyCallback setupReadyCallback) {
        if (setupReadyCallback != null) {
            this.logger.info("Registering Services Ready callback...");
            this.readyCallbacks.register(setupReadyCallback);
            // A client registering after setup has finished gets the status straight away instead
            // of waiting for a broadcast.
            if (QuicksetService.isStarted() && this.servicesReady) {
                try {
                    this.logger.info("Notify client services are ready...");
                    setupReadyCallback.QSSetupIsReady(this.getSetupStatus());
                }
                catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setSetupService(final SetupService setupService) {
        this.setupService = setupService;
    }

    /**
     * Counts a model search when counted is true and saves the settings. Then, unless
     * searchPending is set, it starts an InitTimeThread when the period start is still 0, or
     * otherwise checks whether the 30-day reset is due.
     */
    public void recordModelSearch(final boolean counted) {
        if (counted) {
            ++this.searchCounter;
            this.logger.developer("Set Model search access: " + this.searchCounter + "- " + this.lastSearchTime);
            this.logger.debug("Set Model search: " + this.searchCounter);
            // At DEVELOPER log level the counter is zeroed right after counting, so counting alone
            // never reaches the limit at that level.
            if (this.logger.getLevel() == LogLevel.DEVELOPER) {
                this.searchCounter = 0;
            }
            this.saveSettings();
        }
        if (!this.searchPending) {
            if (this.lastSearchTime == 0L) {
                this.searchPending = true;
                new InitTimeThread(this).start();
            }
            else {
                this.checkModelSearchReset();
            }
        }
    }

    /**
     * Adds a learned record and saves everything at once; a null record, a null table or an id
     * already present adds nothing and returns false, with duplicates logged.
     */
    public boolean addLearnedRecord(final LearnedRecord learnedRecord) {
        boolean added = false;
        if (learnedRecord != null && this.learnedCodes != null && !this.learnedCodes.containsKey(learnedRecord.id)) {
            this.learnedCodes.put(learnedRecord.id, learnedRecord);
            this.logger.developer("Saving configuration");
            this.saveAll();
            added = true;
        }
        else if (learnedRecord != null) {
            this.logger.error("DUPLICATED Learn Record: " + learnedRecord.id);
        }
        return added;
    }

    /**
     * Exact, case-sensitive match on the tag field, the same field getDeviceName returns and
     * getDeviceDataByName matches.
     */
    public boolean containsDeviceName(final String tag) {
        boolean found = false;
        if (this.devices != null) {
            for (int i = 0; i < this.devices.size(); ++i) {
                final DeviceRecord device = this.devices.get(i);
                if (device.tag != null && device.tag.compareTo(tag) == 0) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Removes from memory only; the change reaches storage on the next saveAll, as in
     * removeDevice.
     */
    public boolean removeLearnedCode(final short id) {
        boolean removed = false;
        if (this.learnedCodes.containsKey(id)) {
            this.logger.error("removeLearnedCode: " + id);
            if (this.learnedCodes.remove(id) != null) {
                this.logger.error("removeLearnedCode: " + id + " is removed!");
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns the brands file contents, or an empty array when no path is set, including the empty
     * path extractBrandsFile leaves when no file is needed. A missing file is extracted first. The
     * file is read in chunks sized by available(), kept in a list, then joined into one array of
     * the summed length.
     */
    public byte[] readBrandsFile() {
        byte[] array = new byte[0];
        FileInputStream fileInputStream = null;
        try {
            if (this.brandsFilePath != null && this.brandsFilePath.length() > 0) {
                if (!new File(this.brandsFilePath).exists()) {
                    this.extractBrandsFile();
                    this.logger.developer(" --- brands file is not found ....");
                }
                final File file = new File(this.brandsFilePath);
                if (file.exists()) {
                    this.logger.developer(" --- read brands list....");
                    fileInputStream = new FileInputStream(file);
                    final ArrayList<byte[]> list = new ArrayList<byte[]>();
                    int total = 0;
                    while (true) {
                        final int available = fileInputStream.available();
                        if (available <= 0) {
                            break;
                        }
                        final byte[] chunk = new byte[available];
                        final int newTotal = total + fileInputStream.read(chunk, 0, chunk.length);
                        list.add(chunk);
                        total = newTotal;
                    }
                    fileInputStream.close();
                    final byte[] contents = new byte[total];
                    int offset = 0;
                    final Iterator<byte[]> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final byte[] chunk = iterator.next();
                        System.arraycopy(chunk, 0, contents, offset, chunk.length);
                        offset += chunk.length;
                    }
                    array = contents;
                }
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
        return array;
    }

    /**
     * Loads the brand-translation asset for a language code: the asset name is the
     * BrandXMLAssetName resource, an underscore and the code. Null for a null or empty code, a
     * missing asset or an empty one. One read of available() bytes is made; a shorter read is
     * logged but the array is still returned.
     */
    public byte[] readBrandTranslation(final String language) {
        byte[] data = null;
        InputStream inputStream = null;
        if (language != null) {
            try {
                if (language.length() <= 0) {
                    return data;
                }
                final String assetName = this.service.getResources().getString(R.string.BrandXMLAssetName) + "_" + language;
                this.logger.developer("-- Open brand translation xml: " + assetName);
                inputStream = this.service.getAssets().open(assetName);
                if (inputStream != null) {
                    final int available = inputStream.available();
                    if (available > 0) {
                        data = new byte[available];
                        if (inputStream.read(data, 0, data.length) != available) {
                            AppLogger.getInstance().error("Get Brand Read error");
                        }
                    }
                    inputStream.close();
                }
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception closeError) {
                        closeError.printStackTrace();
                        this.logger.logException(closeError);
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception closeError) {
                        closeError.printStackTrace();
                        this.logger.logException(closeError);
                    }
                }
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception closeError) {
                        closeError.printStackTrace();
                        this.logger.logException(closeError);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Returns the private config file's bytes, unmasked to UTF-16 XML when unmask is true or as
     * stored when false, the form importConfig accepts back. An empty array comes back when no
     * file exists or reading fails.
     */
    public byte[] getDevicesXml(final boolean unmask) {
        byte[] mask = new byte[0];
        FileInputStream fileInputStream = null;
        try {
            final File fileStreamPath = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            this.logger.debug("getDevicesXml...");
            if (fileStreamPath.exists()) {
                this.logger.developer("getDevicesXml has config file...");
                fileInputStream = this.service.openFileInput(this.service.getResources().getString(R.string.DeviceConfig));
                if (fileInputStream != null) {
                    final byte[] fileBytes = new byte[(int)fileStreamPath.length()];
                    this.logger.developer("getDevicesXml has config file: " + fileStreamPath.length());
                    int offset = 0;
                    while (true) {
                        final int available = fileInputStream.available();
                        if (available <= 0) {
                            break;
                        }
                        int toRead;
                        if (offset + available > fileBytes.length) {
                            toRead = fileBytes.length - offset;
                        }
                        else {
                            toRead = available;
                        }
                        offset += fileInputStream.read(fileBytes, offset, toRead);
                    }
                    mask = fileBytes;
                    if (unmask) {
                        mask = XorMasker.mask(fileBytes);
                    }
                    fileInputStream.close();
                    this.logger.developer("getDevicesXml has config file done");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
        return mask;
    }

    /**
     * Builds public AirConDevice objects for every ACDevice record; an empty array before loading,
     * with no devices, or if a conversion throws.
     */
    public AirConDevice[] getAirConDevices() {
        AirConDevice[] array = new AirConDevice[0];
        try {
            if (DeviceManager.loaded && this.devices != null && this.devices.size() > 0) {
                this.logger.developer(" retrieving AirConDevice...");
                final ArrayList<ACDevice> list = new ArrayList<ACDevice>();
                for (final DeviceRecord device : this.devices) {
                    if (device instanceof ACDevice) {
                        final ACDevice acDevice = (ACDevice)device;
                        if (acDevice == null) {
                            continue;
                        }
                        this.logger.developer(" retrieving AirConDevice - " + acDevice.name);
                        list.add(acDevice);
                    }
                }
                array = new AirConDevice[list.size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = list.get(i).toAirConDevice();
                }
            }
        }
        catch (Exception ex) {
            AppLogger.getInstance().error(ex.toString());
        }
        return array;
    }

    /**
     * Converts every non-air-con record to a Device. Before loading the result is null; once
     * loaded, an empty list gives an empty array. A conversion error is logged.
     */
    public Device[] getDevices() {
        Device[] array = null;
        if (DeviceManager.loaded) {
            try {
                final ArrayList<DeviceRecord> list = new ArrayList<DeviceRecord>();
                if (this.devices != null && this.devices.size() > 0) {
                    for (final DeviceRecord device : this.devices) {
                        if (!(device instanceof ACDevice)) {
                            list.add(device);
                        }
                    }
                    array = new Device[list.size()];
                    int n = 0;
                    final Iterator<DeviceRecord> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        final DeviceRecord entry = iterator.next();
                        array[n] = entry.toDevice();
                        ++n;
                    }
                    return array;
                }
                array = new Device[0];
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
            }
        }
        return array;
    }

    /**
     * Returns the live record objects, air-con ones included, in a new array; null before loading
     * or when the list is empty, where getDevices would give an empty array.
     */
    public DeviceRecord[] getDeviceEntries() {
        DeviceRecord[] array = null;
        if (DeviceManager.loaded && this.devices != null && this.devices.size() > 0) {
            final DeviceRecord[] entries = new DeviceRecord[this.devices.size()];
            this.devices.toArray(entries);
            array = entries;
        }
        return array;
    }

    /**
     * Counts all records and ignores loaded, so it can be non-zero while the readers still return
     * nothing.
     */
    public int getDeviceCount() {
        if (this.devices != null) {
            return this.devices.size();
        }
        return 0;
    }

    /**
     * Same search as findDeviceById with an extra empty-list check; both return null before
     * loading.
     */
    public DeviceRecord getDeviceById(final int deviceId) {
        if (DeviceManager.loaded && this.devices != null && this.devices.size() > 0) {
            for (final DeviceRecord device : this.devices) {
                if (device.id == deviceId) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Stops the manager: later saveAll calls become no-ops, both callback lists are killed so no
     * client is called again, ready is cleared, and the search thread is flagged as cancelled and
     * interrupted. Interrupting only asks a thread to stop.
     */
    public void shutdown() {
        this.shutdown = true;
        this.callbacks.kill();
        this.readyCallbacks.kill();
        this.connecting = false;
        DeviceManager.ready = false;
        try {
            if (this.searchThread != null) {
                this.searchCancelled = true;
                this.searchThread.interrupt();
                this.searchThread = null;
            }
            if (this.workerThread != null) {
                this.workerThread.interrupt();
                this.workerThread = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }

    public void unregisterCallback(final IControlCallback controlCallback) {
        if (controlCallback != null) {
            this.callbacks.unregister(controlCallback);
        }
    }

    public void unregisterReadyCallback(final ISetupReadyCallback setupReadyCallback) {
        if (setupReadyCallback != null) {
            this.logger.info("Unregistering Services Ready callback...");
            this.readyCallbacks.unregister(setupReadyCallback);
        }
    }

    /**
     * Rewrites the brands file in the private ExternalResourceAssetFolder directory and records
     * its path for readBrandsFile. Any existing file is deleted first. Only when the region value
     * equals 8 is the asset named by BrandXMLAssetName, an underscore and the Language_Chinese
     * resource copied in and its bytes returned; otherwise the path is set to the empty string and
     * null is returned. One read of available() bytes is made.
     */
    public byte[] extractBrandsFile() {
        byte[] array = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            final boolean needsBrandsFile = QuicksetService.getRegion() == 8;
            final String folderName = this.service.getResources().getString(R.string.ExternalResourceAssetFolder);
            final File dir = this.service.getDir(folderName, Context.MODE_PRIVATE);
            final File brandsFile = new File(dir, this.service.getResources().getString(R.string.BrandXMLResource));
            this.brandsFilePath = brandsFile.getAbsolutePath();
            if (brandsFile.exists()) {
                try {
                    brandsFile.delete();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                }
                if (!needsBrandsFile) {
                    this.brandsFilePath = "";
                    return null;
                }
            }
            else if (!needsBrandsFile) {
                this.brandsFilePath = "";
                return null;
            }
            final String language = this.service.getResources().getString(R.string.Language_Chinese);
            final String assetName = this.service.getResources().getString(R.string.BrandXMLAssetName) + "_" + language;
            this.logger.developer("-- Open brand translation xml: " + assetName);
            inputStream = this.service.getAssets().open(assetName);
            fileOutputStream = new FileOutputStream(brandsFile);
            if (inputStream != null && fileOutputStream != null) {
                byte[] buffer = null;
                final int available = inputStream.available();
                if (available > 0) {
                    buffer = new byte[available];
                    final int read = inputStream.read(buffer, 0, buffer.length);
                    fileOutputStream.write(buffer, 0, read);
                    inputStream.available();
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                array = buffer;
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
        return array;
    }

    /**
     * Returns the data array of the first record whose tag equals the argument, the very array the
     * record holds, so changes to it change the record; null when none matches.
     */
    public byte[] getDeviceDataByName(final String tag) {
        byte[] array = null;
        if (tag != null && this.devices != null) {
            for (final DeviceRecord device : this.devices) {
                if (device.tag != null && tag.equals(device.tag)) {
                    array = device.data;
                    break;
                }
            }
        }
        return array;
    }

    /**
     * Rebuilds state from storage: clears the live list, since parseDevicesXml appends, loads the
     * device file with loaded false, then loads settings and re-extracts the brands file before
     * flagging services as ready. learnedCodes is not cleared, so records read again overwrite
     * entries with the same id.
     */
    public void reload() {
        this.devices.clear();
        DeviceManager.loaded = false;
        this.loadConfig();
        DeviceManager.loaded = true;
        this.loadSettings();
        this.extractBrandsFile();
        this.servicesReady = true;
    }

    public boolean isSearchLimitReached() {
        return this.searchCounter >= MODEL_SEARCH_LIMIT;
    }

    /**
     * Entry point for persisting the device store: rewrites the private file, mirrors it to
     * external storage, then deletes every external backup when no devices remain or starts a
     * prune thread otherwise. Clients are notified even when saving threw. Synchronized, so
     * concurrent callers write one after another.
     */
    public synchronized void saveAll() {
        if (this.shutdown) {
            return;
        }
        try {
            this.saveConfig();
            this.copyToExternalStorage();
            if (this.devices == null || this.devices.size() == 0) {
                this.deleteExternalBackups();
            }
            else {
                this.startBackupPruneThread();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        this.notifyDevicesChanged();
    }

    /**
     * True when search is blocked and the network clock shows 30 days or more since the period
     * start. Unlike checkModelSearchReset there is no device-clock fallback: a network time of 0
     * gives false. A start of 0 with a working network clock gives a huge span and so true.
     */
    public boolean isSearchExpired() {
        boolean b = false;
        if (this.controller.getBlasterMode() == LockState.Locked || this.isSearchLimitReached()) {
            final long networkTime = NtpClient.getNetworkTime();
            final long n = (networkTime - this.lastSearchTime) / 1000L;
            if (networkTime != 0L && n >= RESET_PERIOD_SECONDS) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Masks the settings text and writes it to the private data file, then, when external storage
     * is mounted writable and the parent folder can be written, writes the same masked bytes to
     * the external copy that loadSettings seeds from.
     */
    public void saveSettings() {
        FileOutputStream openFileOutput = null;
        try {
            openFileOutput = this.service.openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
            byte[] mask = null;
            if (openFileOutput != null) {
                mask = XorMasker.mask(this.buildSettingsText().getBytes());
                openFileOutput.write(mask);
                openFileOutput.flush();
                openFileOutput.close();
            }
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && mask != null) {
                final File file = new File(Environment.getExternalStorageDirectory(), DeviceInfo.productCode + "/" + DATA_FILE_NAME);
                if (file.getParentFile().canWrite()) {
                    try {
                        final OutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(mask);
                        outputStream.flush();
                        outputStream.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.logger.logException(ex);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        finally {
            if (openFileOutput != null) {
                try {
                    openFileOutput.close();
                }
                catch (Exception closeError) {
                    AppLogger.getInstance().error(closeError.toString());
                }
            }
        }
    }

    /**
     * Asks the controller to unlock and clears the period start only on success; the counter is
     * left as it is. False when there is no controller or the unlock fails.
     */
    public boolean resetSearchState() {
        boolean b = false;
        if (this.controller != null) {
            b = this.controller.unlockBlaster(true);
            if (b) {
                this.lastSearchTime = 0L;
            }
        }
        return b;
    }

    /**
     * Forces the counter to the limit and runs getDaysSinceSearch at once, which resets the lock
     * immediately if 30 days have already passed. The counter is not saved here.
     */
    public void markSearchExhausted() {
        this.searchCounter = MODEL_SEARCH_LIMIT;
        this.getDaysSinceSearch();
    }

    /**
     * Empties the table in memory only; nothing is saved.
     */
    public void clearLearnedCodes() {
        this.learnedCodes.clear();
    }

    /**
     * Keeps the private .devices backup in step with the config: copies the current config file
     * over it when devices exist, or deletes it when the list is empty. loadConfig's last fallback
     * restores from this file.
     */
    public void backupConfig() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        final boolean noDevices = this.devices.size() == 0;
        try {
            final File configFile = this.service.getFileStreamPath(configName);
            File backupFile = this.service.getFileStreamPath(configName + BACKUP_SUFFIX);
            if (noDevices && backupFile.exists()) {
                this.logger.developer("Deleting backup...");
                backupFile.delete();
            }
            else if (!noDevices) {
                this.copyFile(configFile, backupFile);
                this.logger.developer("Saving config to backup....");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
}
