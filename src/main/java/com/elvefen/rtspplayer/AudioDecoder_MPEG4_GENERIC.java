/*
 * Decodes AAC frames to 16-bit PCM through the native ffmpeg codec. Call init before decode and
 * stop afterwards. On the first decode after init, a 7-byte ADTS header is built from the
 * descriptor and the first frame's length, and is fed to the codec before any real data. Each
 * decoded frame is written into a fixed byte buffer and reread as little-endian shorts.
 */
package com.elvefen.rtspplayer;

import com.FFmpeg.ffmpeg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioDecoder_MPEG4_GENERIC extends AudioDecoder {

	private MediaDescriptor.AudioDescriptor mDescriptor;

	private ffmpeg mCodec;
	/**
	 * Raw decoder output for a single frame. It is reused on every call and sized at 88200 bytes.
	 */
	private byte[] mLPCMBuffer;
	/**
	 * Reused between calls while the sample count stays the same, so a caller's previous array is
	 * overwritten by the next decode.
	 */
	private short[] mLPCMAudio;
	private final byte[] DEFAULT_ADTS_HEADER = {(byte) 0xFF, (byte) 0xF1,
			0, 0, 0, (byte) 0x1F, (byte) 0xFC};
	private boolean mIsFirstData;

	public AudioDecoder_MPEG4_GENERIC(MediaDescriptor.AudioDescriptor descriptor) {
		mLPCMBuffer = new byte[88200];
		mIsFirstData = true;
		mDescriptor = descriptor;
	}

	@Override
	public void init() {
		mCodec = new ffmpeg();
		// AAC codec id
		mCodec.AudioInit(86018);
		mIsFirstData = true;
	}

	@Override
	public short[] decode(byte[] audio) {
		if(mIsFirstData) {
			mIsFirstData = false;
			// The header uses the length of this first frame. Whatever the codec returns for the
			// header is ignored, and the frame itself is decoded right after.
			byte[] header = getADTSHeader(audio);
			mCodec.AudioDecode(header, header.length, mLPCMBuffer);
		}

		int sz = mCodec.AudioDecode(audio, audio.length, mLPCMBuffer);
		if(sz < 0) {
			return null;
		}

		// sz counts bytes, and each sample is two bytes. For example, sz = 4096 gives 2048 shorts.
		int lpcmL = sz / 2;
		if(mLPCMAudio == null || mLPCMAudio.length != lpcmL)
			mLPCMAudio = new short[lpcmL];

		ByteBuffer.wrap(mLPCMBuffer, 0, sz).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mLPCMAudio);
		return mLPCMAudio;
	}

	@Override
	public void stop() {
		mCodec.AudioDestroy();
	}

	private byte[] getADTSHeader(byte[] audio) {
		byte[] ADTSHeader = DEFAULT_ADTS_HEADER.clone();
		int objectType = mDescriptor.objectType;
		int sampleValue = AudioFormat_MPEG4_GENERIC.getSampleRateValue(mDescriptor.sampleRate);
		int channelValue = AudioFormat_MPEG4_GENERIC.getChannelValue(mDescriptor.audioChannel);

		// The frame length goes into 13 bits over bytes 3 to 5. For example, length 300 gives byte
		// 3 bits 0, byte 4 = 37 (300>>>3), and byte 5 |= 0x80 (low bits 100 shifted left by 5).
		ADTSHeader[2] |= (((objectType-1) << 6) & 0xC0);
		ADTSHeader[2] |= ((sampleValue << 2) & 0x3C);
		ADTSHeader[2] |= ((channelValue >>> 2) & 0x01);
		ADTSHeader[3] |= ((channelValue << 6) & 0xC0);
		ADTSHeader[3] |= ((audio.length >>> 11) & 0x03);
		ADTSHeader[4] = (byte)(audio.length >>> 3);
		ADTSHeader[5] |= ((audio.length << 5) & 0xE0);

		return ADTSHeader;
	}
}
