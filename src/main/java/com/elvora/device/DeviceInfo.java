/*
 * Collects device identifiers once into static fields and serves them to the rest of the app. init
 * stores the context, tries a Wi-Fi MAC lookup, reads the serial number by reflection and reads
 * the Android ID. Each failure is logged and leaves that field unchanged. The MAC accessors retry
 * the lookup on demand while no MAC is cached.
 */
package com.elvora.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.elvora.control.core.QSApp;
import com.elvora.util.AppLogger;

import java.lang.reflect.Method;

/**
 * <p>
 * Title: DeviceInfo
 * </p>
 * 
 * <p>
 * Description: Serves device information
 * </p>
 */
public class DeviceInfo
{

	public final static int TIMEOUT_MS = 30000;
	public static final String LOG_TAG = "Acme.SmartControl.Oem";
	public static final int POLL_DELAY_MS = 250;
	public static final String LABEL_KEY = "Label";
	public static final int MAX_ITEM_WIDTH = 350;
	public static final String TITLE_KEY = "Title";
	public static final int MAX_BRAND_LENGTH = 96;
	public static final String BRAND_KEY = "Brand";
	public static final int MAX_CODESETS_LENGTH = 1200;
	public static final String CODESETS_KEY = "Codesets";
	public static final int MAX_CODESET_LENGTH = 64;
	public static final String CODESET_KEY = "Codeset";
	public static final String SESSION_KEY = "Session";
	public static final String ID_KEY = "Id";
	public static final String DEVICE_TYPE_KEY = "DeviceType";
	public static final String KEY_NAME = "Key";
	private static String serialNumber = "";
	private static String androidId = "";
	/**
	 * Empty defaults let refreshMacAddress attempt a lookup; a non-empty value, whether read or
	 * set through setMacAddress, stops further lookups.
	 */
	private static String macAddress = "";
	public static DeviceBrand brand = DeviceBrand.Unknown;
	private static Context appContext = null;
	public static String productCode = "OEM_URCQS";

	private static boolean initialized = false;

	public static String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * Reads the MAC address from the Wi-Fi service if it is not known yet.
	 */
	private static void refreshMacAddress()
	{
		try
		{
			// Runs only while no MAC is cached, init has supplied a context and Wi-Fi is on;
			// otherwise nothing changes. Exceptions are logged and swallowed.
			if (macAddress == null || macAddress.length() == 0)
				if (appContext != null)
				{
					WifiManager wifiMan = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

					if (wifiMan.isWifiEnabled())
					{
						WifiInfo info = wifiMan.getConnectionInfo();
						macAddress = info.getMacAddress();

						AppLogger.getInstance().debug("MAC: " + macAddress);

						// Runs after each read; a read that returns null or empty leaves the cache
						// empty, so the next accessor call reads and notifies again.
						QSApp.onMacAddressResolved();
					}
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLogger.getInstance().logException(e);
		}
	}

	/**
	 * Gets the information related with the device
	 * 
	 * @param context
	 *            application context
	 */
	public static void init(Context context)
	{

		// The flag is set before any lookup, so later calls are ignored even when the first call
		// failed to read everything.
		if (!initialized)
		{

			initialized = true;
			appContext = context;

			final AppLogger logger = AppLogger.obtainInstance(context);

			refreshMacAddress();

			// try to get serial number from system properties
			try
			{
				// SystemProperties is hidden from the public SDK, so get is reached by reflection;
				// invoke passes the Class as receiver, which a static method ignores.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialNumber = (String) get.invoke(c, "ro.serialno");

				logger.developer("Serial ID: " + serialNumber);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.info("Error getting Serial ID...");
				logger.logException(e);
			}

			// try to get android ID
			try
			{
				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				logger.developer("Android ID: " + androidId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.logException(e);
			}
		}
	}

	public static void setMacAddress(String mac)
	{
		macAddress = mac;
	}

	/**
	 * Gets the MAC address of current device
	 * 
	 * @return the first six bytes of the MAC address
	 */
	public static byte[] getMacAddressBytes()
	{
		byte[] bytes = new byte[6];

		refreshMacAddress();

		if (macAddress != null && macAddress.length() > 0)
		{
			String[] chars = macAddress.split(":");
			// Needs at least six colon-separated parts; with fewer, all six bytes stay zero.
			if (chars != null && chars.length >= 6)
			{
				try
				{
					int cntr = 0;
					int len = chars.length;
					for (int i = 0; i < len; i++)
					{
						// Each part is read as hex and its low 8 bits are kept, so "ff" gives 255
						// and byte -1. A bad part stops parsing, which leaves earlier bytes set
						// and the rest zero.
						short s = Short.parseShort(chars[i], 16);

						bytes[cntr] = (byte) (s & 0xff);

						if (++cntr >= 6)
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					AppLogger.getInstance().error("getMACAddressBytes: " + e.toString());
				}
			}
		}

		return bytes;
	}

	/**
	 * Gets the MAC address of current device
	 * 
	 * @return the MAC address
	 */
	public static String getMacAddress()
	{
		refreshMacAddress();
		return macAddress;
	}

	public static String getCachedMacAddress()
	{
		return macAddress;
	}

	public static String getAndroidId()
	{
		return androidId;
	}

}
