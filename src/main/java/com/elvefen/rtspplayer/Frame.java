package com.elvefen.rtspplayer;

/**
 * One video unit together with its type, which is one of the FRAME_TYPE constants.
 */
public class Frame {
    
    public static final int FRAME_TYPE_I = 0;
    public static final int FRAME_TYPE_P = 1; // consists of P-slice
    public static final int FRAME_TYPE_SPS = 2;
    public static final int FRAME_TYPE_PPS = 3;
    /**
     * Any unit that is not I, P, SPS or PPS gets this type.
     */
    public static final int FRAME_TYPE_OTHERS = 4; // include B-slice, SEI, AUD, Sequence, End of sequence.

    public byte[] data;
	public int type;

	public Frame(byte[] data, int type) {	    
		this.data = data;
        this.type = type;
	}
}
