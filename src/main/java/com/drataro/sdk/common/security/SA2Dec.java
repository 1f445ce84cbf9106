/*
 * Reverses SA2Enc: it decodes the Base64, uses the first 12 bytes as the IV and decrypts the rest,
 * and the GCM tag check fails on any altered byte.
 */
package com.drataro.sdk.common.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

public class SA2Dec {
	/** Throws on text that is not SA2Enc output under this key. */
	public static String decrypt(String text, String key) throws Exception {
		byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
		byte[] dec = SA2Enc.cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12);
		return new String(dec, StandardCharsets.UTF_8);
	}
}
