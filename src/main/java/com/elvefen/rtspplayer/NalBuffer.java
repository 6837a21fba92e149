package com.elvefen.rtspplayer;

/**
 * Reassembles H.264 NAL units from RTP payloads into frames prefixed with the 4-byte start code.
 */
class NalBuffer {
	private static final String LOG_TAG =  "RtspPlayer-" + NalBuffer.class.getSimpleName();

	private static final byte[] NAL_START_CODE = {0, 0, 0, 1};

	private byte[] mBuffer;
	private int mOffset; // write position, starts right after the NAL start code
	// frame types: 0 = I frame, 1 = P frame, 2 = SPS, 3 = PPS, 4 = unknown
	private int mFrameType;
	private boolean mFrameBroken;
	
	public NalBuffer(int length) {
		mBuffer = new byte[length];
		// mOffset never drops below 4, so the start code written below is never overwritten.
		mOffset = 4; // add first 4 bytes for NAL start code
		mFrameType = Frame.FRAME_TYPE_OTHERS;
		mFrameBroken = false;
		
		System.arraycopy(NAL_START_CODE, 0, mBuffer, 0, 4);
	}
	
	public void setFrameBroken() {
		mFrameBroken = true;
	}
	
	/**
	 * Returns a frame only when a NAL unit completes and no break is pending, else null; an
	 * overflowing packet is dropped along with the partial unit.
	 */
	public Frame merge(RtpPacket packet) {
		Frame frame = null;
		
		if(mOffset+packet.getPayloadLength() > mBuffer.length) {
			Log.e(LOG_TAG, "buffer will out of index, reset buffer");
			resetBuffer();
		}
		else if (packet.getPayloadLength() < 1) {
			Log.e(LOG_TAG, "invalid payload length : " + packet.getPayloadLength());
		}
		else {
			byte[] payload = packet.getPayload();
			
			if((payload[0] & 0x1F) == 28) {
				// FU-A
				if(packet.getPayloadLength() < 2)
					Log.e(LOG_TAG, "invalid payload length : " + packet.getPayloadLength());
				else {
					// start bit set: first fragment
					if((payload[1] & 0xC0) == 0x80) {
						// A new start discards any unfinished fragments.
						mOffset = 4;
						
						// FU Indicator : 3bit = F + NRI of NALU
						// e.x. 0b0110 0000
						// FU Header : Start, EndBit, Type of NALU
						// e.x. 0b1000 0101
						// NALU Header (reconstruct)
						// e.x. 0b0110 0101
						byte tmp = (byte)((payload[0] & 0x60) | (payload[1] & 0x1F));
						mBuffer[mOffset] = tmp;
						mOffset++;

						// FU Header
						if ((payload[1] & 0x1F) == 5) {
							mFrameType = Frame.FRAME_TYPE_I;
							mFrameBroken = false;
						}
						else if ((payload[1] & 0x1F) == 1) { 
							mFrameType = Frame.FRAME_TYPE_P;
						}
						else if ((payload[1] & 0x1F) == 7) {
							// Fragmented SPS and PPS are typed OTHERS; only single NAL units get
							// the SPS and PPS types.
							mFrameType = Frame.FRAME_TYPE_OTHERS;
						}
						else if ((payload[1] & 0x1F) == 8) {
							mFrameType = Frame.FRAME_TYPE_OTHERS;
						}
						else {
							mFrameType = Frame.FRAME_TYPE_OTHERS;
						}
					}
						
					// append the fragment data that follows the FU indicator and FU header
					System.arraycopy(payload, 2, mBuffer, mOffset, packet.getPayloadLength()-2);
					mOffset += (packet.getPayloadLength()-2);

					// end bit set: last fragment
					if((payload[1] & 0xC0) == 0x40) {
						frame = getFrame();
						resetBuffer();
					}
				}
			}
			else if((payload[0] & 0x1F) < 24) {
				// single NAL Unit
				mOffset = 4;
				if ((payload[0] & 0x1F) == 5) {
					mFrameType = Frame.FRAME_TYPE_I;
					mFrameBroken = false;
				}
				else if ((payload[0] & 0x1F) == 1) {
					mFrameType = Frame.FRAME_TYPE_P;
				}
				else if ((payload[0] & 0x1F) == 7) {
					mFrameType = Frame.FRAME_TYPE_SPS;
				}
				else if ((payload[0] & 0x1F) == 8) {
					mFrameType = Frame.FRAME_TYPE_PPS;
				}
				else {
					mFrameType = Frame.FRAME_TYPE_OTHERS;
				}
				
				// A 10-byte payload yields a 14-byte frame.
				System.arraycopy(payload, 0, mBuffer, mOffset, packet.getPayloadLength());
				mOffset += packet.getPayloadLength();
				frame = getFrame();
				resetBuffer();
			}
		}

		return frame;
	}
	
	private Frame getFrame() {
		Frame frame = null;
		
		if(mFrameBroken == false) {
			byte[] data = new byte[mOffset];
			System.arraycopy(mBuffer, 0, data, 0, mOffset);
			frame = new Frame(data, mFrameType);
		}
		
		return frame;
	}
	
	private void resetBuffer() {
		mOffset = 4;
		mFrameType = Frame.FRAME_TYPE_OTHERS;
	}
	
}
