/*
 * Each encode draws a fresh random IV, so the same text and key give different output on every
 * call. SA2Dec relies on the IV sitting in the first 12 bytes.
 */
package com.drataro.sdk.common.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The API payload cipher: AES-GCM under SHA-256(key), random 12-byte IV prefixed, Base64 text. */
public class SA2Enc {
	static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		// Hashing turns any key string into the 32 bytes that AES-256 needs.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag adds 16 bytes: 5 bytes of text give 12+5+16=33 bytes, which is 44 Base64
		// characters.
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}

	public static String encode(String text, String key) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + enc.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
