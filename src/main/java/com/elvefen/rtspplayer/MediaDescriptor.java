/*
 * Holds the description of one video and one audio track, each created with the descriptor and
 * started at not-set markers (-1, an empty string or the name "none"; sps and pps start null).
 * Callers fill fields directly or through setEncodingParams and setEncodingParamsByFormat, then
 * call matchSupportedMediaFormat to decide whether a track can be played. Video accepts only H264;
 * audio accepts PCMU, or MPEG4-GENERIC once sample rate, channels and object type are decoded from
 * config and checked together with mode and the three length fields.
 */
package com.elvefen.rtspplayer;

class MediaDescriptor 
{
	public static final int MEDIA_TYPE_VIDEO = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;

	public final static int MEDIA_FORMAT_DYNAMIC = 96;
	
	public static final String STR_VALUE_NOT_SET = "";
	public static final int INT_VALUE_NOT_SET = -1;

	public static final String TRACK_NAME_NOT_SET = STR_VALUE_NOT_SET;
	/**
	 * Reusing "none" keeps a fresh encodingName non-null, so the equals checks in
	 * matchSupportedMediaFormat work even before any encoding is set.
	 */
	public static final String ENCODING_NAME_NOT_SET = MediaEncodingNames.ENCODING_NAME_NOT_SET;
	public static final int MEDIA_FORMAT_NOT_SET = INT_VALUE_NOT_SET;
	public static final int SAMPLE_RATE_NOT_SET = INT_VALUE_NOT_SET;
	public static final int FRAME_RATE_NOT_SET = INT_VALUE_NOT_SET;
	public static final int AUDIO_CHANNEL_NOT_SET = INT_VALUE_NOT_SET;
	public static final int INTERLEAVED_CHANNEL_NOT_SET = INT_VALUE_NOT_SET;

	public static final int AUDIO_CHANNEL_MONO = 1;
	public static final int AUDIO_CHANNEL_STEREO = 2;
	
	// default sample clocks
	private static final int SAMPLE_RATE_VIDEO_DEAFAULT = 90000;
	/**
	 * The 90000 video clock above is applied to every video format; this 8000 is the only audio
	 * default.
	 */
	private static final int SAMPLE_RATE_AUDIO_PCMU_DEAFAULT = 8000;
	private static final String LOG_TAG =  "RtspPlayer-" + MediaDescriptor.class.getSimpleName();

	/**
	 * Assigned only in the constructor, so the getters hand out the same live objects for the
	 * descriptor's whole life.
	 */
	private VideoDescriptor mVideoDescriptor;
	private AudioDescriptor mAudioDescriptor;

	
	public MediaDescriptor()
	{
		super();
		mVideoDescriptor = new VideoDescriptor();
		mAudioDescriptor = new AudioDescriptor();
	}

	public VideoDescriptor getVideo()
	{
		return mVideoDescriptor;
	}
	
	public AudioDescriptor getAudio()
	{
		return mAudioDescriptor;
	}
		
	/**
	 * Fields are package-private and read directly elsewhere, as PacketBuffer does with the
	 * interleaved channels.
	 */
	class VideoDescriptor
	{
		int mediaFormat = MEDIA_FORMAT_NOT_SET;
		String trackName = TRACK_NAME_NOT_SET;
		String encodingName = ENCODING_NAME_NOT_SET;
		int sampleRate = SAMPLE_RATE_NOT_SET;
		int frameRate = FRAME_RATE_NOT_SET;
		int interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
		int interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;
		String sps;
		String pps;


		/**
		 * Maps a static payload number to its name and always pairs it with the 90000 clock;
		 * format 26 gives JPEG at 90000, and format 96 gives "dynamic", which
		 * matchSupportedMediaFormat then rejects.
		 */
		public void setEncodingParamsByFormat(int format)
		{
			String encoding = MediaEncodingNames.getEncondingNameByMediaFormat(format);
			int sampleRate = SAMPLE_RATE_VIDEO_DEAFAULT;
			setEncodingParams(encoding, sampleRate);
		}
		
		public void setEncodingParams(String encodingName, int sampleRate)
		{
			this.encodingName = encodingName;
			this.sampleRate = sampleRate;
		}


		public boolean matchSupportedMediaFormat()
		{
			// an unsupported encoding is reported and rejected
			boolean isSupported = false;

			Log.d(LOG_TAG, "check video format");
		
			// The comparison is case-sensitive, so "h264" is rejected.
			if( encodingName.equals(MediaEncodingNames.ENCODING_NAME_H264) == true) {
				isSupported = true;
				Log.d(LOG_TAG, "check video format successfully");
			} else {
				Log.w(LOG_TAG, "unsupported encoding name " + encodingName);
			}
			
			return isSupported;
		}
		
	}

	
	class AudioDescriptor
	{
		int mediaFormat = MEDIA_FORMAT_NOT_SET;
		String trackName = TRACK_NAME_NOT_SET;
		String encodingName = ENCODING_NAME_NOT_SET;
		int sampleRate = SAMPLE_RATE_NOT_SET;
		int audioChannel = AUDIO_CHANNEL_NOT_SET;
		int interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
		int interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;

		String mode = STR_VALUE_NOT_SET;
		int config = INT_VALUE_NOT_SET;
	
		int objectType = INT_VALUE_NOT_SET;
		int sizeLength = INT_VALUE_NOT_SET;
		int indexLength = INT_VALUE_NOT_SET;
		int indexDeltaLength = INT_VALUE_NOT_SET;

		
		/**
		 * Only PCMU gets a default rate: format 0 yields PCMU at 8000, while format 8 yields PCMA
		 * with the rate left at -1. The channel count becomes 1 through the two-argument overload.
		 */
		public void setEncodingParamsByFormat(int format)
		{
			String encoding = MediaEncodingNames.getEncondingNameByMediaFormat(format);
			int sampleRate = SAMPLE_RATE_NOT_SET;
			
			if(encoding.equals(MediaEncodingNames.ENCODING_NAME_PCMU) == true) {
				sampleRate = SAMPLE_RATE_AUDIO_PCMU_DEAFAULT;
			}
						
			setEncodingParams(encoding, sampleRate);
		}

		
		public void setEncodingParams(String encodingName, int sampleRate)
		{
			setEncodingParams(encodingName, sampleRate, 1);
		}
		
		
		public void setEncodingParams(String encodingName, int sampleRate, int audioChannel)
		{
			this.encodingName = encodingName;
			this.sampleRate = sampleRate;
			this.audioChannel = audioChannel;
		}


		/**
		 * Every failed check logs a warning and returns false at once. For MPEG4-GENERIC,
		 * sampleRate, audioChannel and objectType are first overwritten from config, so values
		 * passed to setEncodingParams earlier do not count.
		 */
		public boolean matchSupportedMediaFormat() 
		{
			boolean isSupported = false;
				
			Log.d(LOG_TAG, "check audio format");
			
			if( encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU) == true
				|| encodingName.equals(MediaEncodingNames.ENCODING_NAME_MPEG4_GENERIC) == true) {

				if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU) == true) {

					if(AudioFormat_PCMU.checkSampleRate(sampleRate) == false) {
						Log.w(LOG_TAG, "invalid sample rate " + sampleRate);
						return isSupported;
					}

					if(AudioFormat_PCMU.checkChannel(audioChannel) == false) {
						Log.w(LOG_TAG, "invalid audio channel " + audioChannel);
						return isSupported;
					}
				}
				else {
					// for encoding format AAC
					parseMPEGConfigAndSetValues();

					if(AudioFormat_MPEG4_GENERIC.checkObjectType(objectType) == false) {
						Log.w(LOG_TAG, "invalid object type " + objectType);
						return isSupported;
					}

					if(AudioFormat_MPEG4_GENERIC.checkSampleRate(sampleRate) == false) {
						Log.w(LOG_TAG, "invalid sample rate " + sampleRate);
						return isSupported;
					}
					
					if(AudioFormat_MPEG4_GENERIC.checkChannel(audioChannel) == false) {
						Log.w(LOG_TAG, "invalid audio channel " + audioChannel);
						return isSupported;
					}

					if(AudioFormat_MPEG4_GENERIC.checkMode(mode) == false) {
						Log.w(LOG_TAG, "invalid mode " + mode);
						return isSupported;
					}

					// Any of the three lengths still at -1 fails, although the warning prints only
					// sizeLength.
					if( sizeLength < 0
						|| indexLength < 0
						|| indexDeltaLength < 0 ) {
							Log.w(LOG_TAG, "invalid size length " + sizeLength);
							return isSupported;
					}
						
				}
						
				isSupported = true;
				Log.d(LOG_TAG, "check audio format successfully");				
				
			} else {
					Log.w(LOG_TAG, "unsupported encoding name " + encodingName);
			}
			
			return isSupported;
		}
				

		// config bits: object type (5), frequency index (4), channel configuration (4)
		private void parseMPEGConfigAndSetValues()
		{
			// Worked example: config 0x1210 gives channel field (0x1210>>>3)&0xF = 2, frequency
			// index (0x1210>>>7)&0xF = 4 and object type 0x1210>>>11 = 2. An unset config of -1
			// reads as all ones: 15, 15 and 31.
			int channelFormat = config >>> 3;
			channelFormat = channelFormat & 0x0000000F;
			audioChannel = AudioFormat_MPEG4_GENERIC.getChannelByConfig(channelFormat);

			int frequencyIndex = config >>> 7;
			frequencyIndex = frequencyIndex & 0x0000000F;
			sampleRate = AudioFormat_MPEG4_GENERIC.getSampleRateByConfig(frequencyIndex);

			objectType = (config >>> 11) & 0x0000001F;
		}
		
	}

}
