/*
 * Holds a single mutable flag, endOfMedia, which starts false.
 */
package com.elvefen.rtspplayer;

class MediaState {
	boolean endOfMedia = false;
	
	public MediaState() {}
	
}
