package com.elvefen.rtspplayer;

/**
 * AAC (RFC 3640 MPEG4-GENERIC) parameters: the ISO 14496-3 sampling frequency index table and
 * channel configurations, and the limits of what the player handles.
 */
public class AudioFormat_MPEG4_GENERIC {

	// sampling frequency by samplingFrequencyIndex 0 to 12 (13 and 14 reserved, 15 escape)
	private static final int[] SAMPLE_RATES = {
			96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350
	};

	public static boolean checkObjectType(int objectType) {
		// The decoder is set up from an ADTS header, whose 2-bit profile field holds object types
		// 1 to 4 only (AAC Main, LC, SSR, LTP).
		return objectType >= 1 && objectType <= 4;
	}

	public static boolean checkSampleRate(int sampleRate) {
		// True only for one of the 13 table rates exactly: 44100 passes, 44000 does not.
		return getSampleRateValue(sampleRate) != MediaDescriptor.INT_VALUE_NOT_SET;
	}

	public static boolean checkChannel(int channel) {
		// Allows mono or stereo only, as the audio player does.
		return channel > 0 && channel < 3;
	}

	public static boolean checkMode(String mode) {
		// Only the high bit-rate AU header layout is parsed.
		return mode.equals("AAC-hbr");
	}

	/**
	 * Channel count for a channelConfiguration: 1 to 6 give that many channels, 7 gives 8.
	 * 0 (defined elsewhere) and reserved values give AUDIO_CHANNEL_NOT_SET.
	 */
	public static int getChannelByConfig(int channelConfig) {
		if(channelConfig >= 1 && channelConfig <= 6)
			return channelConfig;
		if(channelConfig == 7)
			return 8;
		return MediaDescriptor.AUDIO_CHANNEL_NOT_SET;
	}

	/**
	 * Sampling frequency for a samplingFrequencyIndex, e.g. 4 gives 44100; reserved values give
	 * SAMPLE_RATE_NOT_SET.
	 */
	public static int getSampleRateByConfig(int frequencyIndex) {
		// Negative indexes and 13 to 15 fall outside the table and give SAMPLE_RATE_NOT_SET.
		if(frequencyIndex >= 0 && frequencyIndex < SAMPLE_RATES.length)
			return SAMPLE_RATES[frequencyIndex];
		return MediaDescriptor.SAMPLE_RATE_NOT_SET;
	}

	/**
	 * samplingFrequencyIndex for a sampling frequency, e.g. 8000 gives 11; a rate not in the table
	 * gives INT_VALUE_NOT_SET.
	 */
	public static int getSampleRateValue(int sampleRate) {
		for(int i = 0; i < SAMPLE_RATES.length; i++) {
			// Table values are unique, so the first match is the only one, e.g. 22050 gives 7.
			if(SAMPLE_RATES[i] == sampleRate)
				return i;
		}
		return MediaDescriptor.INT_VALUE_NOT_SET;
	}

	/**
	 * channelConfiguration for a channel count: 1 to 6 as is, 8 gives 7, anything else 0.
	 */
	public static int getChannelValue(int channel) {
		if(channel >= 1 && channel <= 6)
			return channel;
		if(channel == 8)
			return 7;
		// Unsupported counts give 0, the "defined elsewhere" configuration, not a NOT_SET marker,
		// so callers cannot tell them apart from a real 0.
		return 0;
	}
}
