/*
 * Scrambles text by XORing its UTF-8 bytes with a repeating key, then Base64-encodes the result
 * without line breaks. decrypt undoes both steps with the same key. Any exception is printed, and
 * the method then returns null.
 */
package com.elvefen.huzza.webapi;

import android.util.Base64;

public class CipherUtil {
    private static final String CHARSET = "UTF-8";
    
    public static String encrypt(String cipherKey, String inputText) {
        String result = null;
        
        try {
            byte[] key = cipherKey.getBytes(CHARSET);
            byte[] input = inputText.getBytes(CHARSET);
            byte[] outputRaw = xorTransfer(key, input);
            byte[] output = Base64.encode(outputRaw, Base64.NO_WRAP);
            result = new String(output, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public static String decrypt(String cipherKey, String inputText) {
        String result = null;
        
        try {
            byte[] key = cipherKey.getBytes(CHARSET);
            byte[] input = Base64.decode(inputText.getBytes(CHARSET), Base64.NO_WRAP);
            byte[] outputRaw = xorTransfer(key, input);
            result = new String(outputRaw, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    private static byte[] xorTransfer(byte[] key, byte[] input) {
        byte[] output = new byte[input.length];
    
        for (int i = 0; i < input.length; i++) {
            // The key repeats: with a 3-byte key, input index 3 uses key index 0. Applying the
            // same XOR twice restores the input, which is what decrypt relies on.
            output[i] = (byte)(input[i] ^ key[i % key.length]);
        }
    
        return output;
    }
}
