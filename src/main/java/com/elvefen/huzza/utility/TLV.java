/*
 * Encodes and decodes byte records laid out as a 2-byte title, a 4-byte big-endian value length,
 * and then the value bytes. builder produces one record, and parser walks a buffer of back-to-back
 * records into title/value pairs. isTlvFormat checks that a buffer holds exactly one well-formed
 * record. Bad input to builder or parser raises the unchecked TlvException, while isTlvFormat only
 * logs and returns false.
 */
package com.elvefen.huzza.utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TLV {
    private static final String TAG = "TLV";
    private static final boolean DEBUG = true;
    public static final int T_LENGTH = 2;
    public static final int L_LENGTH = 4;
    /**
     * Six bytes come before every value, so a record with a 3-byte value is 9 bytes long.
     */
    public static final int HEADER_LENGTH = T_LENGTH + L_LENGTH;
    
    public static class TlvException extends RuntimeException {
        TlvException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Writes the title, then value.length as a big-endian int (ByteBuffer's default order), then
     * the value. For example, title {0x01, 0x02} with a 3-byte value gives 01 02 00 00 00 03
     * followed by the three value bytes.
     */
    public static byte[] builder(byte[] title, byte[] value) {
        if (title == null) throw new TLV.TlvException("Title should not be null.");
        if (title.length != T_LENGTH) throw new TLV.TlvException("Title should be "+T_LENGTH+" bytes length.");
        if (value == null) throw new TLV.TlvException("Value should not be null.");
        if (value.length == 0) throw new TLV.TlvException("Value should not be empty.");
        
        ByteBuffer tlvBuffer = ByteBuffer.allocate(HEADER_LENGTH + value.length);
        tlvBuffer.put(title).putInt(value.length).put(value);

        return tlvBuffer.array();
    }
    
    /**
     * 
     * @param tlvContents TLV encoded data
     * @return List of T & V
     */
    public static List<byte[][]> parser(byte[] tlvContents) {
        // Each list entry is a two-element array: [0] is the title and [1] is a copy of the value.
        // An empty input array gives an empty list.
        List<byte[][]> mixDataList = new ArrayList<byte[][]>();
        int index = 0;
        
        while (index < tlvContents.length) {
            // Check length T part
            if (index + T_LENGTH > tlvContents.length) {
                throw new TLV.TlvException("is not match TLV format");
            }
            // Get T part
            byte[] aTitle = ByteBuffer.allocate(T_LENGTH).put(tlvContents, index, T_LENGTH).array();
            index += T_LENGTH;
            
            // Check length L part
            if (index + L_LENGTH > tlvContents.length) {
                throw new TLV.TlvException("is not match TLV format");
            }
            // Get L part
            ByteBuffer lBuff = ByteBuffer.allocate(L_LENGTH).put(tlvContents, index, L_LENGTH);
            // A length field with its top bit set decodes to a negative int, which the
            // positive-length check below rejects.
            int aLength = Util.byteToInt(lBuff.array());
            index += L_LENGTH;
            
            if (aLength <= 0) {
                throw new TLV.TlvException("Value length should be positive " + aLength);
            }
            
            // Check length V part
            if (aLength > tlvContents.length - index) {
                throw new TLV.TlvException("is not match TLV format");
            }

            // Get Value
            ByteBuffer vBuff = ByteBuffer.allocate(aLength).put(tlvContents, index, aLength);
            // This is reached only when the declared length fits in the remaining bytes. The check
            // above subtracts index from the array length instead of adding aLength to index, so a
            // huge declared length cannot overflow the sum.
            index += aLength;
            
            mixDataList.add(new byte[][]{aTitle, vBuff.array()});
        }

        return mixDataList;
    }
    
    //
    // Util function
    //
    
    public static boolean isTlvFormat(byte[] mix) {
        boolean result = false;

        if (mix == null) {
            if (DEBUG) Log.d(TAG, "isTlvFormat(): data should not be null");
        } else if (mix.length < HEADER_LENGTH) {
            if (DEBUG) Log.d(TAG, "isTlvFormat(): data is too short "+mix.length);
        } else {
            ByteBuffer lBuff = ByteBuffer.allocate(L_LENGTH).put(mix, T_LENGTH, L_LENGTH);
            int aLength = Util.byteToInt(lBuff.array());
            // Only a single record is accepted: the array length must equal the header plus the
            // declared length, so any bytes after the first record make the result false.
            int pktLength = HEADER_LENGTH + aLength;
            if (aLength <= 0) {
                if (DEBUG) Log.d(TAG, "isTlvFormat(): value length should be positive " + aLength);
            } else if (mix.length != pktLength) {
                if (DEBUG) Log.d(TAG, "isTlvFormat(): value length "+aLength+" is not match to data length "+mix.length);
            } else {
                result = true;
            }
        }

        return result;
    }
}
