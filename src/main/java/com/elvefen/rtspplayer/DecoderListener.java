/*
 * Callback for reporting that a codec failed to initialise.
 */
package com.elvefen.rtspplayer;

interface DecoderListener {
	public void onInitializeCodecFailed();
}
