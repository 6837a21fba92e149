/*
 * Encoder contract and factory: "PCMU" yields a PCMU encoder, and any other name yields null.
 */
package com.elvefen.rtspplayer;

public abstract class AudioEncoder {

	public static AudioEncoder getInstance(String codecName) {
		AudioEncoder encoder = null;

		if(codecName.equals("PCMU"))
			encoder = new AudioEncoder_PCMU();

		return encoder;
	}

	public abstract void put(short[] pcm);
	public abstract byte[] get();
	public abstract void stop();
}
