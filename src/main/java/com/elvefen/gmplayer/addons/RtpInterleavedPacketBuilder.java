/*
 * Wraps a payload in a 16-byte header: the magic byte, a channel id, a 2-byte big-endian length
 * equal to the payload plus 12, and twelve bytes of 0xff.
 */
package com.elvefen.gmplayer.addons;

class RtpInterleavedPacketBuilder {

    private static final int MAGIC_NUMBER = 36;

    public RtpInterleavedPacketBuilder() {
    }

    public static byte[] buildPacket(int channelId, byte[] payload, int payloadLength) {
        // For example, a 500-byte payload writes a length field of 512 (bytes 0x02, 0x00) and
        // gives a 516-byte packet.
        int packetLenght = payloadLength + 16;
        byte[] interleavedHeader = new byte[] {
            (byte) MAGIC_NUMBER, (byte) channelId, (byte) ((payloadLength + 12) >>> 8), (byte) (payloadLength + 12), (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
        byte[] packet = new byte[packetLenght];
        System.arraycopy(interleavedHeader, 0, packet, 0, 16);
        System.arraycopy(payload, 0, packet, 16, payloadLength);
        return packet;
    }
}
