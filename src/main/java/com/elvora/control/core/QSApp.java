/*
 * Keeps static, process-wide state for the binder code: the application context captured in
 * onCreate, the activation flag, the serial-port settings, a region flag and a count of calls in
 * progress. Getters read these statics directly, so until onCreate has run they give defaults such
 * as a null context, no network and an empty identifier. Every begin call must be paired with an
 * end call on the shared counter for isStatusBusy to fall back to false.
 */
package com.elvora.control.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvora.quicksetsdk.zte.R;
import com.elvora.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application (the manifest names it): keeps the process-wide state that the binders read,
 * namely the application context, the serial port, the activation and region state, the app-key
 * secrets of the two token verifiers and the count of calls in progress.
 */
public class QSApp extends Application {

	/**
	 * Null until onCreate runs. Every getter that uses it checks for null first.
	 */
	private static Context context = null;

	/** The app-key secrets the token verifiers accept. None ships with the service. */
	private static final List<byte[]> regionEntries = new ArrayList<byte[]>();

	/**
	 * volatile, so a change made on one binder thread is seen at once by the others.
	 */
	private static volatile boolean activated = false;
	private static volatile boolean maxq616 = true;
	private static String serialPort = null;
	/**
	 * Default rate until setSerialPort(port, rate) replaces it.
	 */
	private static int baudRate = 115200;

	/** Binder calls in progress (ISetup calls and QS transactions). */
	private static final AtomicInteger busy = new AtomicInteger();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return context;
	}

	public static List<byte[]> getRegionEntries() {
		return regionEntries;
	}

	/** The service's own app-key secret: the first listed one, or null. */
	public static byte[] getTokenSecret() {
		return regionEntries.isEmpty() ? null : regionEntries.get(0);
	}

	public static byte[] getTokenSeed() {
		return getTokenSecret();
	}

	/** The key that opens the QS and Blaster binders. None ships with the service. */
	public static byte[] getResetKey() {
		return null;
	}

	public static void activate() {
		activated = true;
	}

	public static void onActivated() {
		activated = true;
	}

	public static boolean isActivated() {
		return activated;
	}

	public static boolean isActive() {
		return activated;
	}

	public static boolean isRegistered() {
		return activated;
	}

	public static boolean isSdkReady() {
		return activated;
	}

	public static void beginCall() {
		// The call and transaction counters share one AtomicInteger, so a missed endCall keeps
		// isStatusBusy true for both.
		busy.incrementAndGet();
	}

	public static void endCall() {
		busy.decrementAndGet();
	}

	public static void beginTransaction() {
		busy.incrementAndGet();
	}

	public static void endTransaction() {
		busy.decrementAndGet();
	}

	public static boolean isStatusBusy() {
		return busy.get() > 0;
	}

	/** Sets the port and baud rate; returns whether either changed. */
	public static synchronized boolean setSerialPort(String port, int rate) {
		// The comparison goes through getSerialPort, which may load the default port first. With
		// the default port, passing the same port at 9600 reports a change only because the rate
		// differs.
		boolean changed = !port.equals(getSerialPort()) || rate != baudRate;
		serialPort = port;
		baudRate = rate;
		return changed;
	}

	public static synchronized void setSerialPort(String port) {
		serialPort = port;
	}

	/** The serial port of the blaster, by default the one the resources name. */
	public static synchronized String getSerialPort() {
		// The resource is read once, on the first call after onCreate, and then cached. Before
		// onCreate this returns null.
		if (serialPort == null && context != null)
			serialPort = context.getResources().getString(R.string.SerialPort_ZTE);
		return serialPort;
	}

	public static int getBaudRate() {
		return baudRate;
	}

	public static String getPortName() {
		return getSerialPort();
	}

	public static void setPortName(String port) {
		setSerialPort(port);
	}

	public static boolean isMaxq616() {
		return maxq616;
	}

	public static void setRegionMode(int newRegion, boolean isMaxq616) {
		// Only the isMaxq616 flag is stored; newRegion is not kept.
		maxq616 = isMaxq616;
	}

	public static void onRegionChanged() {
		AppLogger logger = AppLogger.getInstance();
		if (logger != null)
			logger.info("Region changed");
	}

	/** Emulation answers success without a blaster; it is off, so the driver computes results. */
	public static boolean isEmulated() {
		return false;
	}

	public static boolean isOnlineAllowed() {
		return true;
	}

	public static boolean isFirmwareAllowed() {
		return true;
	}

	public static boolean isSimulationEnabled() {
		return false;
	}

	public static boolean isNetworkAvailable() {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAppIdentifier() {
		// Before onCreate this gives the empty string.
		return context != null ? context.getPackageName() : "";
	}

	public static void onMacAddressResolved() {
		AppLogger logger = AppLogger.getInstance();
		if (logger != null)
			logger.info("MAC address resolved");
	}

	public static void shutdown() {
		// Clearing the flag makes isActivated, isActive, isRegistered and isSdkReady all return
		// false until activate or onActivated runs again.
		activated = false;
	}
}
