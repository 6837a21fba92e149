/*
 * Hashes a string with MD5 and returns 32 lowercase hex digits, or null when the platform has no
 * MD5 implementation.
 */
package com.elvefen.rtspplayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5Generator
{
	public static String Generate(String realm){
		byte[] digest = null;
		MessageDigest md;
		String hex = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return hex;
		}

		byte[] bytes = realm.getBytes();
		md.update(bytes, 0, bytes.length);
		digest = md.digest();

		// Signum 1 keeps the number non-negative, so toString never adds a minus sign, but leading
		// zero digits are lost.
		BigInteger bi = new BigInteger(1, digest);
		hex = bi.toString(16);

		// pad with leading zeros to 32 hex digits
		while (hex.length() < 32) {
			hex = "0" + hex;
		}

		return hex; 
	}

}
