package com.elvefen.rtspplayer.addons;

/**
 * Builds an RTP-over-RTSP interleaved frame around a payload.
 */
class RtpInterleavedPacketBuilder {
    
    /**
     * RTSP packet format (RTP over RTSP binary format)
     * 
     *              Binary Data
     * ----------------------------------------
     * | '$' |Channel#|   Length   |  Payload  |
     *  1Byte  1Byte      2Byte
     */
    
    /**
     * To identify whether the packet is an interleaved packet or not.
     */
    private static final int MAGIC_NUMBER = 0x24; /* = 36 = $ */
    
    public static byte[] buildPacket(int channel, byte[] data, int length) {
        // 16 bytes of prefix: a 4-byte interleaved header followed by a 12-byte RTP header.
        byte[] rtspPacket = new byte[16 + length];
        // 4(interleaved) + 12(RTP fixed header) + payload
        byte[] header = {
                MAGIC_NUMBER, // Marks interleaved binary data
                (byte) channel, // RTSP<->RTP interleaved channel
                (byte) ((length + 12) >>> 8), (byte) (length + 12), // RTP packet size (header + payload) | big-endian
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, // 12 bytes for RTP fixed header, filled with 0xFF
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
        };
        
        System.arraycopy(header, 0, rtspPacket, 0, 16);
        // data must hold at least length bytes, or arraycopy throws.
        System.arraycopy(data, 0, rtspPacket, 16, length);
        
        return rtspPacket;
    }

}
