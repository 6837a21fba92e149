/*
 * Wraps each whole RTP payload as one PCMU audio unit.
 */
package com.elvefen.rtspplayer;

class AudioHandler_PCMU extends AudioHandler {

	@Override
	public AudioUnit[] extract(RtpPacket rtpPacket) {
		AudioUnit audio = new AudioUnit(rtpPacket.getPayload(), AudioUnit.TYPE_PCMU_SMAPLE);
		return new AudioUnit[] {audio};
	}
}
