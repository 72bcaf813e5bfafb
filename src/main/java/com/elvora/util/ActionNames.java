/*
 * Holds the binder action strings, the server base URL and the fixed keys as static members of a
 * class with no instances. The action arrays double as interface descriptors in binder calls.
 * computeAuthId is the only logic: it hashes a vector and an address into a hex id, writes it into
 * a caller-supplied buffer and returns its length.
 */
package com.elvora.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The intent actions (and interface descriptors) of the four binders, the online code server's
 * address, and the keys the service uses for its own files and the online sign-in. Kept as char
 * arrays: every caller wraps them in new String(..).
 */
public final class ActionNames {

	public static final char[] QS_ACTION = "com.elvora.control.QS".toCharArray();
	public static final char[] SETUP_ACTION = "com.elvora.control.ISetup".toCharArray();
	public static final char[] CONTROL_ACTION = "com.elvora.control.IControl".toCharArray();
	public static final char[] BLASTER_ACTION = "com.elvora.control.Blaster".toCharArray();

	/** The online code server: the stand-in in stubs/ listens here, on this machine. */
	public static final char[] SERVER_URL = "http://127.0.0.1:18090/".toCharArray();

	private static final byte[] KEY = "elvora.control.mask.v1".getBytes(StandardCharsets.US_ASCII);

	private ActionNames() {
	}

	/** The XOR mask key of the device config, the settings file and the settings asset. */
	public static byte[] getKeyBytes() {
		// Returns the same array every call, not a copy, so a write into it changes the key for
		// all later callers.
		return KEY;
	}

	/** Base64 of the device key used for the sign-in id where no MAC address serves. */
	public static String getEncodedDeviceKey() {
		return "ZWx2b3JhLWRldmljZQ==";
	}

	/** Base64 of the OEM id the online sign-in sends. */
	public static String getEncodedOemId() {
		return "RUxWT1JB";
	}

	/**
	 * Writes the sign-in id for this device into out: the hex SHA-256 of the vector and the
	 * device's address. Returns its length, or 0 when out is too small.
	 */
	public static int computeAuthId(String vector, byte[] address, byte[] out) {
		try {
			// The vector's bytes go in first and the address second; swapping the order gives a
			// different id.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(vector.getBytes(StandardCharsets.UTF_8));
			md.update(address);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			byte[] id = sb.toString().getBytes(StandardCharsets.US_ASCII);
			if (id.length > out.length)
				return 0;
			System.arraycopy(id, 0, out, 0, id.length);
			return id.length;
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm also gives 0, so callers cannot tell it apart from a buffer that
			// is too small.
			return 0;
		}
	}
}
