/*
 * One extracted audio payload with a type tag: a PCMU sample block or an AAC frame.
 */
package com.elvefen.rtspplayer;

public class AudioUnit {

	public static final int TYPE_PCMU_SMAPLE = 0;
	public static final int TYPE_AAC_FRAME = 1;

	public byte[] data;
	public int type;

	public AudioUnit(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}
}
