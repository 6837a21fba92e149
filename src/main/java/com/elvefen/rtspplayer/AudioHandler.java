/*
 * Chooses an extractor by encoding name, PCMU or MPEG4-GENERIC, or returns null. Each extractor
 * splits one RTP packet into audio units.
 */
package com.elvefen.rtspplayer;

abstract class AudioHandler {

	public static AudioHandler getInstance(MediaDescriptor.AudioDescriptor descriptor) {
		AudioHandler handler = null;

		if(descriptor.encodingName.equals("PCMU"))
			handler = new AudioHandler_PCMU();
		else if(descriptor.encodingName.equals("MPEG4-GENERIC"))
			handler = new AudioHandler_MPEG4_GENERIC(descriptor);

		return handler;
	}

	public abstract AudioUnit[] extract(RtpPacket rtpPacket);
}
