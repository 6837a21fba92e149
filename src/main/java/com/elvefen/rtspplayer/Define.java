/*
 * Holds a package-private library version string constant.
 */
package com.elvefen.rtspplayer;

public class Define {
	static final String VERSION = "1.1.2";
}
