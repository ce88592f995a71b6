package com.calnera.client.fcs;

import java.util.Base64;

/**
 * Base64 with the standard alphabet and no line breaks. Decoding skips line breaks and other
 * characters outside the alphabet.
 */
public class Mime64 {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
