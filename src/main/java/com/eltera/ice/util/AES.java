package com.eltera.ice.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values Utility keeps in the preferences. The 128-bit key is the first 16 bytes of
 * the SHA-256 of the seed, so the same seed always gives the same key and a value written by
 * encrypt reads back with decrypt. The cipher text is stored as upper-case hex.
 */
public class AES {

	public static String encrypt(String seed, String cleartext) throws Exception {
		// 5 bytes of UTF-8 pad to one 16-byte block, which is 32 hex characters. Exactly 16 bytes
		// gain a full padding block: 32 bytes, 64 characters.
		byte[] result = getCipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(result.length * 2);
		for (byte b : result) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		// This expects the hex from encrypt. A lone last character is ignored, and a pair that is
		// not hex throws NumberFormatException.
		byte[] data = new byte[encrypted.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, seed).doFinal(data), "UTF-8");
	}

	private static Cipher getCipher(int mode, String seed) throws Exception {
		// 16 of SHA-256's 32 bytes make an AES-128 key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
