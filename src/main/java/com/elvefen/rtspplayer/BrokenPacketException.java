/*
 * Checked exception whose message is prefixed with "broken packet: ".
 */
package com.elvefen.rtspplayer;

public class BrokenPacketException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BrokenPacketException(String message) {  
		super("broken packet: " + message);        
	}
}
