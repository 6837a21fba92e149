/*
 * Converts 16-bit linear PCM samples to G.711 μ-law, one byte per sample. The output array is kept
 * in mPcmuBuffer and reused while the length stays the same, so each encode call overwrites the
 * array returned by the previous one. put() and get() store and return that same result.
 */
package com.elvefen.gmplayer.addons;

public class PCMUAudioEncoder {

    private byte[] mPcmuBuffer;

    public PCMUAudioEncoder() {
    }

    public void put(short[] lpcmBuffer) {
        mPcmuBuffer = encode(lpcmBuffer);
    }

    public byte[] get() {
        return mPcmuBuffer;
    }

    public byte[] encode(short[] lpcmBuffer) {
        return encode(lpcmBuffer, lpcmBuffer.length);
    }

    public byte[] encode(short[] lpcmBuffer, int bufferSize) {
        final short cClip = 32635;
        final int cBias = (0x84);
        short decodedSample, absSample;
        byte encodedSample;
        int exp, expMask;

        // The array is reallocated only when the sample count changes; callers must copy the
        // result before the next call if they need to keep it.
        if (mPcmuBuffer == null || mPcmuBuffer.length != bufferSize)
            mPcmuBuffer = new byte[bufferSize];

        for (int i = 0; i < bufferSize; i++) {
            decodedSample = lpcmBuffer[i];

            expMask = 0x4000;
            exp = 7;

            // sign bit, moved to bit 7 of the encoded byte
            absSample = (short) ((decodedSample & 0x8000) >> 8);
            // Negative samples are negated and capped at the clip level. For example, -32768
            // becomes 32768 as an int, and the min() brings it down to 32635.
            if (absSample != 0)
                decodedSample = (short) Math.min(-decodedSample, cClip);
            if (decodedSample > cClip)
                decodedSample = cClip;
            decodedSample += cBias;

            // Finds the segment number, which is the position of the highest set bit from 14 down
            // to 7, giving an exponent from 7 to 0.
            while ((decodedSample & expMask) == 0 && expMask != 0x80) {
                exp--;
                expMask >>= 1;
            }

            // Packs the sign, the 3-bit exponent and the 4 bits just below the leading bit. For
            // example, sample 0 plus bias is 132, the exponent is 0 and the mantissa is 0, so the
            // byte is 0; inverted, that gives 0xFF.
            encodedSample = (byte) (absSample | (exp << 4) | ((decodedSample >> (exp + 3)) & 0x0f));

            encodedSample = (byte) (~encodedSample);

            mPcmuBuffer[i] = encodedSample;
        }
        return mPcmuBuffer;
    }

    public void stop() {
    }

}
