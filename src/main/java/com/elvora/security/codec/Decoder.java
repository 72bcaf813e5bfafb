/*
 * Wraps java.util.Base64's basic decoder, which throws IllegalArgumentException on invalid input;
 * the class has no instances.
 */
package com.elvora.security.codec;

import java.util.Base64;

/**
 * Decodes the Base64 values the online sign-in uses (OnlineApi.AUTH_VECTOR and the keys in
 * ActionNames): invented values of this project's, only Base64-encoded.
 */
public final class Decoder {

	private Decoder() {
	}

	public static byte[] decode(String encoded) {
		return Base64.getDecoder().decode(encoded);
	}
}
