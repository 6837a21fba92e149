/*
 * Checks PCMU limits: exactly 8000 Hz and one or two channels.
 */
package com.elvefen.rtspplayer;

public class AudioFormat_PCMU {

	public static boolean checkSampleRate(int sampleRate) {
		return sampleRate == 8000;
	}

	public static boolean checkChannel(int channel) {
		return channel > 0 && channel < 3;
	}
}
