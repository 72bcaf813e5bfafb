/*
 * Stand-in for the maker's native payload cipher (a JNI library that cannot be had). Plain Java
 * with the members its callers use: initialize() binds a key to the process and device, and
 * encodePayload() transforms the code database's start payload in place; QSNativeLib undoes it
 * with decodePayload().
 *
 * The transform is NOT a secret and gives no protection: a byte stream from a xorshift generator
 * seeded by the bound key and the mode, XORed into the data with each output byte chained into
 * the next (c[i] = p[i] ^ k[i] ^ c[i-1]). It only keeps the payload's round trip real.
 */
package com.elvora.quickset.nativecrypto;

public class NativeCrypto {

	private static int boundKey = 0;

	/**
	 * Binds the key to the process id, the MAC address and the Android id. Returns 0 on success,
	 * -1 when the MAC address or the Android id is missing.
	 */
	public static synchronized int initialize(int pid, byte[] mac, byte[] androidId) {
		if (mac == null || androidId == null) {
			return -1;
		}
		int h = 0x811C9DC5;
		h = mix(h, new byte[] { (byte) (pid >> 24), (byte) (pid >> 16), (byte) (pid >> 8), (byte) pid });
		h = mix(h, mac);
		h = mix(h, androidId);
		boundKey = h;
		return 0;
	}

	/** Encodes data in place for the given mode (1 = start payload). */
	public static synchronized void encodePayload(byte[] data, byte mode) {
		int state = seed(mode);
		byte previous = 0;
		for (int i = 0; i < data.length; i++) {
			state = next(state);
			data[i] = (byte) (data[i] ^ state ^ previous);
			previous = data[i];
		}
	}

	/** Undoes encodePayload with the same bound key and mode, in place. */
	public static synchronized void decodePayload(byte[] data, byte mode) {
		int state = seed(mode);
		byte previous = 0;
		for (int i = 0; i < data.length; i++) {
			state = next(state);
			byte cipher = data[i];
			data[i] = (byte) (cipher ^ state ^ previous);
			previous = cipher;
		}
	}

	// FNV-1a over the bytes
	private static int mix(int h, byte[] bytes) {
		for (byte b : bytes) {
			h ^= (b & 0xFF);
			h *= 0x01000193;
		}
		return h;
	}

	private static int seed(byte mode) {
		int s = boundKey ^ (0x9E3779B9 * (mode & 0xFF));
		return s != 0 ? s : 0x2545F491;
	}

	private static int next(int x) {
		x ^= x << 13;
		x ^= x >>> 17;
		x ^= x << 5;
		return x;
	}
}
