/*
 * Converts between ints and big-endian byte arrays of one to four bytes. It also logs byte arrays
 * and long strings at info level, splitting text into pieces of at most LOG_MAX_SIZE characters.
 * Range problems in intToByte and null arguments to showByteArray are logged as warnings, not
 * thrown.
 */
package com.elvefen.huzza.utility;

import java.nio.ByteBuffer;

public class Util {
    private static final String TAG = "Util";
    public static final int INT_MAX_BYTE_SIZE = 4;
    public static final int LOG_MAX_SIZE = 4000;
    
    /**
     * Keeps the low byteCount bytes of the big-endian form, so 0x01020304 with byteCount 2 gives
     * {0x03, 0x04}. A count outside 1 to 4 returns an empty array.
     */
    public static byte[] intToByte(int integerValue, int byteCount) {
	    byte[] byteArray = {};
	    
	    if (byteCount < 1 || byteCount > INT_MAX_BYTE_SIZE) {
	        Log.w("Util.intToByte", "byte size is out of range");
	    } else {
	        ByteBuffer buffer = ByteBuffer.allocate(INT_MAX_BYTE_SIZE).putInt(integerValue);
	        byteArray = ByteBuffer.allocate(byteCount).put(buffer.array(), INT_MAX_BYTE_SIZE-byteCount, byteCount).array();
	    }
	    
	    return byteArray;
    }
    
    public static byte[] intToByte(int integerValue) {
        return intToByte(integerValue, INT_MAX_BYTE_SIZE);
    }
    
    public static int byteToInt(byte[] byteArray) {
        if ( byteArray.length < 1 || byteArray.length > INT_MAX_BYTE_SIZE ) {
            throw new IllegalArgumentException("byte array length is out of range (1~"+INT_MAX_BYTE_SIZE+")");
        }
        
        int d = 0;
        for (int i=0; i<byteArray.length; i++) {
            // Masking with 0xFF stops negative bytes from being sign-extended. {0x01, 0x00} gives
            // 256, and four bytes whose first byte is above 0x7F give a negative int.
            d = (d << 8) + (byteArray[i] & 0xFF);
        }
        
        return d;
    }
    
    public static void showByteArray(byte[] byteArray, String str) {
        if (null == byteArray) {
            Log.w("Util.showByteArray", "byte array should not be null");
            return;
        }
        if (null == str) {
            Log.w("Util.showByteArray", "name should not be null");
            return;
        }
        
        StringBuffer sb = new StringBuffer(str+"[" + byteArray.length + "] = { ");
        for (int i = 0; i < byteArray.length; i++) {
            // Bytes 0x00 to 0x0F get a leading zero so each one prints as two hex digits, for
            // example 0x0a.
            sb.append("0x" + ((byteArray[i] >= 0 && byteArray[i] <= 0xF) ? "0" : "") + Integer.toHexString(byteArray[i] & 0xFF));
            if (i != byteArray.length-1) sb.append(", ");
        }
        sb.append(" };");

        showLargeStringWithInfoLogLevel("Util", sb.toString());
    }
    
    public static void showByteArray(byte[] byteArray) {
        showByteArray(byteArray, "byte");
    }
    
    public static void showLargeStringWithInfoLogLevel(String tag, String str) {
        if (str == null) {
            Log.i(tag, " ");
        } else if (str.length() <= LOG_MAX_SIZE) {
            Log.i(tag, str);
        } else {
            // A 9000-character string gives loop = 2 and is logged as pieces of 4000, 4000 and
            // 1000 characters.
            int loop = str.length() / LOG_MAX_SIZE;
            for (int i=0; i<=loop; i++) {
                int charCount = (i == loop) ? (str.length() % LOG_MAX_SIZE) : LOG_MAX_SIZE;
                int startIndex = (i * LOG_MAX_SIZE);
                int endIndex = startIndex + charCount;
                Log.i(tag, str.substring(startIndex, endIndex));
            }
        }
    }
}
