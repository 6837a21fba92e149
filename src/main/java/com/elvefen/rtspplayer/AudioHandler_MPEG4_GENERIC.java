/*
 * Splits an MPEG4-GENERIC RTP payload into AAC frames. The first 16 bits give the length of the AU
 * header section in bits. Each header holds a size of sizeLength bits, followed by index bits
 * (first header) or index-delta bits (later headers). The frames follow the header section back to
 * back, in header order. Any bad length logs a warning and returns null for the whole packet.
 */
package com.elvefen.rtspplayer;

import java.util.ArrayList;

class AudioHandler_MPEG4_GENERIC extends AudioHandler {

	private static final String LOG_TAG = "RtspPlayer-AudioHandler";
	private static final int HEADERS_SIZE = 2;
	private final int SIZE_LENGTH_IN_BITS;
	private final int INDEX_LENGTH_IN_BITS;
	private final int INDEX_DELTA_LENGTH_IN_BITS;

	public AudioHandler_MPEG4_GENERIC(MediaDescriptor.AudioDescriptor audioDescriptor) {
		SIZE_LENGTH_IN_BITS = audioDescriptor.sizeLength;
		INDEX_LENGTH_IN_BITS = audioDescriptor.indexLength;
		INDEX_DELTA_LENGTH_IN_BITS = audioDescriptor.indexDeltaLength;
	}

	@Override
	public AudioUnit[] extract(RtpPacket rtpPacket) {
		byte[] payload = rtpPacket.getPayload();
		if(payload.length <= HEADERS_SIZE) {
			Log.w(LOG_TAG, "invalid payload length: " + payload.length);
			return null;
		}

		// get headers length (16bits)
		int totalHeaderSizeInBit = getInt(payload, 0, HEADERS_SIZE);
		// Rounds bits up to whole bytes. For example, 16 bits gives 2 bytes and 13 bits gives 2
		// bytes.
		int totalHeaderSizeInByte = totalHeaderSizeInBit / 8 + (totalHeaderSizeInBit % 8 == 0 ? 0 : 1);
		// The header section must leave at least one byte of payload after it.
		if(totalHeaderSizeInByte <= 0 || totalHeaderSizeInByte >= payload.length - HEADERS_SIZE) {
			Log.w(LOG_TAG, "invalid headers size: " + totalHeaderSizeInByte);
			return null;
		}

		// construct AUs
		int totalDataSize = 0, positionFromHeadersInBit = 0;
		ArrayList<AU> aus = new ArrayList<AU>();
		while(positionFromHeadersInBit < totalHeaderSizeInBit) {
			int s = (aus.size() == 0) ?
					INDEX_LENGTH_IN_BITS :
					INDEX_DELTA_LENGTH_IN_BITS;

			// Stops once a complete size and index field no longer fits in the header section.
			if(positionFromHeadersInBit + SIZE_LENGTH_IN_BITS + s > totalHeaderSizeInBit)
				break;

			// get AU length
			int dataSize = 0;
			for(int i = 0; i < SIZE_LENGTH_IN_BITS; ++i)
				dataSize += (getBit(payload, positionFromHeadersInBit + 16 + i) << (SIZE_LENGTH_IN_BITS - i - 1));
			if(dataSize <= 0) {
				Log.w(LOG_TAG, "invalid data size: " + dataSize);
				return null;
			}

			AU au = new AU();
			au.dataSize = dataSize;
			// For example, 2 length bytes plus 2 header bytes plus earlier frames of 44 bytes
			// gives this frame offset 48.
			au.dataOffset = HEADERS_SIZE + totalHeaderSizeInByte + totalDataSize;
			aus.add(au);
			totalDataSize += dataSize;
			positionFromHeadersInBit += (SIZE_LENGTH_IN_BITS + s);
		}
		// All frames together must fit inside the payload before any are copied.
		if(payload.length < totalDataSize + totalHeaderSizeInByte + HEADERS_SIZE) {
			Log.w(LOG_TAG, "invalid data size: " + totalDataSize);
			return null;
		}

		// process AUs to AudioUnits
		AudioUnit units[] = new AudioUnit[aus.size()];
		for(int i = 0; i < aus.size(); ++i) {
			AU au = aus.get(i);
			byte[] data = new byte[au.dataSize];
			System.arraycopy(payload, au.dataOffset, data, 0, au.dataSize);
			units[i] = new AudioUnit(data, AudioUnit.TYPE_AAC_FRAME);
		}

		return units;
	}

	private long getLong(byte[] data, int begin, int end) {
		long value = 0;
		for (int i = begin; i < end; i++) {
			value <<= 8;
			value += (data[i] & 0xff);
		}
		return value;
	}

	private int getInt(byte[] data, int begin, int end) {
		return (int) getLong(data, begin, end);
	}

	private int getBit(byte[] data, int pos) { // pos is bit offset
		int posByte = pos / 8;
		int posBit = pos % 8;
		byte valByte = data[posByte];
		// Bit 0 of a byte is its most significant bit.
		return valByte >> (8 - (posBit + 1)) & 0x0001;
	}

	private class AU {
		private int dataOffset;
		private int dataSize;
	}
}
