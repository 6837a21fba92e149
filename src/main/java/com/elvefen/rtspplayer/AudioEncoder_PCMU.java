package com.elvefen.rtspplayer;

/**
 * Call put, then get. get returns the buffer that the next put overwrites.
 */
class AudioEncoder_PCMU extends AudioEncoder {

	// Signed 16-bit linear PCM to 8-bit G.711 u-law PCMU encoding

	private static final int BIAS = 0x84;

	byte[] mPcmuBuffer;

	@Override
	public void put(short[] lpcmBuffer) {
		if(mPcmuBuffer == null || mPcmuBuffer.length != lpcmBuffer.length)
			mPcmuBuffer = new byte[lpcmBuffer.length];

		for(int i=0; i<lpcmBuffer.length; i++) {
			int lpcm = lpcmBuffer[i];
			// The sign ends up as 0x80 in the output byte.
			int sign = (lpcm & 0x8000) >> 8;
			int exponent, mantissa;

			// As an int, -32768 negates to 32768, which the clamp below lowers like any peak.
			if(sign != 0)
				lpcm = -lpcm;

			if(lpcm > Short.MAX_VALUE - BIAS)
				lpcm = Short.MAX_VALUE - BIAS;

			// The clamp keeps this sum within short range: at most 32767.
			lpcm += BIAS;

			exponent = 7;
			// Finds the highest set bit from bit 14 down to bit 7, giving exponent 7 to 0.
			for(int expMask=0x4000; (lpcm&expMask)==0 && exponent>0; exponent--, expMask>>=1) ;

			mantissa = (lpcm >> (exponent+3)) & 0x0F;

			byte ucode = (byte)(sign | exponent << 4 | mantissa);
			// u-law stores every bit inverted.
			ucode = (byte)~ucode;
			mPcmuBuffer[i] = ucode;
		}
	}

	@Override
	public byte[] get() {
		return mPcmuBuffer;
	}

	@Override
	public void stop() {}
}
