/*
 * A thread-safe first-in, first-out queue of encoded frames, shared by a producer that calls put
 * and a decoder thread that calls get. Each I-frame flushes everything queued before it, and the
 * queue length is capped by the frame rate.
 */
package com.elvefen.rtspplayer;

import java.util.ArrayList;

class FrameDecodingQueue {
	
	private static final String LOG_TAG = "RtspPlayer-FrameDecodingQueue";

	private static final int MAX_FRAME_RATE = 30;
	
	private ArrayList<byte[]> mFrameList = new ArrayList<byte[]>();
	
	private int mFrameRate;
	
	
	/**
	 * The cap is at most 30 frames: -1 or any rate above 30 becomes 30.
	 */
	public FrameDecodingQueue(int frameRate) {
		if (frameRate > MAX_FRAME_RATE)
			mFrameRate = MAX_FRAME_RATE;
		else if (frameRate != -1)
			mFrameRate = frameRate;
		else
			mFrameRate = MAX_FRAME_RATE;
	}
	
	public synchronized void put(byte[] boxData, int type) {
		// type 0 is an I-frame: drop everything queued before it
		if (type == Frame.FRAME_TYPE_I) {
			mFrameList.clear();
			mFrameList.add(boxData);
		}
		else {
			// With a cap of 30, frames are added until 31 are waiting. The next non-I frame then
			// empties the queue and is itself not added.
			if (mFrameList.size() > mFrameRate) {
				Log.e(LOG_TAG, "frame buffer size = " + mFrameList.size() + ", clear buffer");
				mFrameList.clear();
			}
			else
				mFrameList.add(boxData);
		}
	}
	
	public synchronized byte[] get() {	
		return (!mFrameList.isEmpty()) ? mFrameList.remove(0) : null;
	}
	
}
