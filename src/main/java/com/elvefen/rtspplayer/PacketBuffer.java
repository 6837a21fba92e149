/*
 * Splits a TCP-interleaved RTSP byte stream into RTP packets, each framed by '$', a channel byte
 * and a 16-bit big-endian length. add appends raw bytes at the tail, extractRtpPacket returns the
 * next complete frame or null, and rewind moves unread bytes to the front so space of consumed
 * frames is reused. Only frames on one of the four channels copied from the descriptors are
 * accepted; other bytes are skipped to the next match, and bad lengths or overflow discard
 * everything buffered.
 */
package com.elvefen.rtspplayer;

class PacketBuffer {
	private static final String LOG_TAG =  "RtspPlayer-" + PacketBuffer.class.getSimpleName();
	
	/**
	 * Negative sentinels used in place of a length; -1 means the caller should wait for more
	 * bytes.
	 */
	private static final int MESSAGE_BROKEN_PACKET = -2;
	private static final int MESSAGE_NOT_ENOUGH_INFORMATION = -1;
	private static final int SIZE_TCP_INTERLEAVED_FRAME = 4;
	
	private byte[] mBuffer;
	private int mMaxLength;
	/**
	 * Unread data lies between mOffset, the start of the next frame, and mTail, the write
	 * position.
	 */
	private int mOffset = 0;
	private int mTail = 0;
	private int mVideoChannel1 = MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET;
	private int mVideoChannel2 = MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET;
	private int mAudioChannel1 = MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET;
	private int mAudioChannel2 = MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET;
	
	public PacketBuffer(int length, MediaDescriptor.VideoDescriptor videoDescriptor, MediaDescriptor.AudioDescriptor audioDescriptor) {
		mBuffer = new byte[length];
		mMaxLength = length;
		mVideoChannel1 = videoDescriptor.interleavedChannel1;
		mVideoChannel2 = videoDescriptor.interleavedChannel2;
		mAudioChannel1 = audioDescriptor.interleavedChannel1;
		mAudioChannel2 = audioDescriptor.interleavedChannel2;
	}
	
	public void add(byte[] data, int length) {
		// Overflow discards all buffered bytes, unread frames included, before copying; length
		// itself must not exceed the buffer size.
		if(mTail+length > mBuffer.length) {
			Log.e(LOG_TAG, "buffer will out of index, reset buffer");
			resetBuffer();
		}
		
		System.arraycopy(data, 0, mBuffer, mTail, length);
		mTail += length;
	}
	
	public void rewind() {
		// drain off useless data which are in front of offset in current buffer
		// -> make first packet complete if its head is lost

		byte[] tmp = mBuffer.clone();
		// With mOffset 100 and mTail 150, the 50 unread bytes move to index 0 and mTail becomes
		// 50.
		System.arraycopy(tmp, mOffset, mBuffer, 0, mTail-mOffset);
		mTail = mTail-mOffset;
		mOffset = 0;
	}
	
	public RtpPacket extractRtpPacket() {
		RtpPacket packet = null;
		
		int length = getRtpPacketLength();
		if (length == MESSAGE_BROKEN_PACKET) {
			Log.e(LOG_TAG, "broken packet (incorrect header), reset buffer");
			resetBuffer();
		}
		else if (length != MESSAGE_NOT_ENOUGH_INFORMATION) {
			// an RTP packet must be longer than its 12-byte fixed header
			if(length <= 12 || length > mMaxLength-SIZE_TCP_INTERLEAVED_FRAME) {
				Log.e(LOG_TAG, "broken packet (incorrect length), reset buffer");
				resetBuffer();
			}
			else if(length+SIZE_TCP_INTERLEAVED_FRAME <= remainDataLength()) {
				byte[] data = new byte[length+SIZE_TCP_INTERLEAVED_FRAME];
				System.arraycopy(mBuffer, mOffset, data, 0, length+SIZE_TCP_INTERLEAVED_FRAME);
				mOffset += (length+SIZE_TCP_INTERLEAVED_FRAME);
				
				try {
					packet = new RtpPacket(data, data.length);
				} catch (BrokenPacketException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "broken packet (incorrect payload), reset buffer");
					resetBuffer();
				}
			}
		}
		
		return packet;
	}
	
	private int remainDataLength() {
		return mTail-mOffset;
	}
	
	private void resetBuffer() {
		Log.e(LOG_TAG, "reset, dropped length = " + (mTail-mOffset));
		mOffset = 0;
		mTail = 0;
	}
	
	/**
	 * Returns the frame's 16-bit length, or -1 with fewer than 4 bytes or no valid header. On a
	 * bad header the scan moves mOffset to the next candidate, and the recursion goes at most one
	 * level, since that position passes the same test or leaves fewer than 4 bytes.
	 */
	private int getRtpPacketLength() {
		int length = MESSAGE_NOT_ENOUGH_INFORMATION;
		
		if(remainDataLength() >= SIZE_TCP_INTERLEAVED_FRAME) {
			// interleaved frame: '$', channel, 2-byte length
			if(mBuffer[mOffset] == '$' &&
					((mBuffer[mOffset+1] == mVideoChannel1 && mVideoChannel1 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) || 
					 (mBuffer[mOffset+1] == mVideoChannel2 && mVideoChannel2 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) ||
					 (mBuffer[mOffset+1] == mAudioChannel1 && mAudioChannel1 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) ||
					 (mBuffer[mOffset+1] == mAudioChannel2 && mAudioChannel2 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET))) {
				length = getInt(mBuffer, mOffset+2, mOffset+4);
			}
			else
				if(findAndMoveToNextPacket())
					length = getRtpPacketLength();
		}
		
		return length;
	}
	
	private boolean findAndMoveToNextPacket() {
		int i = mOffset;
		boolean result = false;
		
		// Stopping before mTail-1 keeps i+1 in range; with no match mOffset lands on the last
		// byte, which stays buffered in case it is a '$' whose channel byte has not arrived.
		while(i < mTail-1) {
			if(((mBuffer[i] == '$') && 
					((mBuffer[i+1] == mVideoChannel1 && mVideoChannel1 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) || 
					(mBuffer[i+1] == mVideoChannel2 && mVideoChannel2 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) ||
					(mBuffer[i+1] == mAudioChannel1 && mAudioChannel1 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET) ||
					(mBuffer[i+1] == mAudioChannel2 && mAudioChannel2 != MediaDescriptor.INTERLEAVED_CHANNEL_NOT_SET)))) {
				Log.e(LOG_TAG, "broken packet (incorrect header), dropped length = " + (i-mOffset) + ", found next");
				result = true;
				break;
			}
			else
				i++;
		}
		
		if(result == false)
			Log.e(LOG_TAG, "broken packet (incorrect header), dropped length = " + (i-mOffset));
		mOffset = i;
		
		return result;
	}
	
	/**
	 * Reads bytes as unsigned big-endian; 0x05 0xDC gives 1500.
	 */
	private long getLong(byte[] buffer, int start, int end) {
		long sum = 0;
		
		for(int i=start; i<end; i++) {
			sum <<= 8;
			sum += (buffer[i]&0xFF);
		}
		
		return sum;
	}

	private int getInt(byte[] buffer, int start, int end) {
		return (int)(getLong(buffer, start, end));
	}
	
}
