package com.elvefen.rtspplayer;

/**
 * Turns one audio unit (a PCMU packet payload or one AAC frame) into 16-bit PCM samples.
 */
abstract class AudioDecoder {

	/**
	 * Returns null for encodings other than PCMU and MPEG4-GENERIC.
	 */
	public static AudioDecoder getInstance(MediaDescriptor.AudioDescriptor descriptor) {
		// Stays null unless one of the two encoding names below matches.
		AudioDecoder decoder = null;

		// Names are matched exactly, case included; a null encodingName throws
		// NullPointerException here.
		if(descriptor.encodingName.equals("PCMU"))
			decoder = new AudioDecoder_PCMU();
		else if(descriptor.encodingName.equals("MPEG4-GENERIC"))
			decoder = new AudioDecoder_MPEG4_GENERIC(descriptor);

		return decoder;
	}

	public abstract void init();

	/**
	 * Returns the decoded samples, or null when the unit could not be decoded.
	 */
	public abstract short[] decode(byte[] audio);

	public abstract void stop();
}
