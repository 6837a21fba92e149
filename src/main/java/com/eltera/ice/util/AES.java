package com.eltera.ice.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values Utility keeps in the preferences. The 128-bit key is the first 16 bytes of
 * the SHA-256 of the seed, so the same seed always gives the same key and a value written by
 * encrypt reads back with decrypt. Each value is sealed with AES-GCM under a fresh random 12-byte
 * IV, so equal values give different texts; the IV followed by the cipher text is stored as
 * upper-case hex.
 */
public class AES {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = getCipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
		StringBuilder hex = new StringBuilder(result.length * 2);
		for (byte b : result) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = new byte[encrypted.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static Cipher getCipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
