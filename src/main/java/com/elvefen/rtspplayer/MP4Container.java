/*
 * Records H.264 video and optional AAC audio into an MP4 file in one forward pass. writeFileHeader
 * reserves 48 zero bytes. Each writeSample call then appends one frame to the stream and logs its
 * size, file offset and timing into per-track IndexGroup tables, while key frames go into a
 * sync-sample list. writeFileTrailer then patches the reserved bytes through the RandomAccessFile
 * with the ftyp, free and mdat headers, and appends a moov box built from those tables, so mdat
 * comes before moov. Every box is assembled by merge_data from big-endian fields, and sample
 * durations come from SystemClock.uptimeMillis at write time, not from stream timestamps.
 */
package com.elvefen.rtspplayer;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

class MP4Container extends VideoContainer
{
    private static final String LOG_TAG = "RtspPlayer" + "-MP4Container";
	
    /**
     * Size of the Annex-B start code that convert_annexb_to_mp4_mode overwrites with a big-endian
     * NAL length; avcC declares the same 4-byte length through lengthSizeMinusOne.
     */
    private static final int PARAMETER_NAL_LENGTH = 4;
    
	/**
	 * Movie timescale: mDuration and the mvhd and tkhd durations are all in milliseconds.
	 */
	private static final int TIME_SCALE = 1000;
	
	/**
	 * Video media timescale; 90000 ticks per second gives 90 ticks per millisecond.
	 */
	private static final int PARAMETER_VIDEO_TIME_SCALE = 90000;
	
	
	private static final int PARAMETER_SPS_NUMBER = 1;
	private static final int PARAMETER_PPS_NUMBER = 1;
	
	/**
	 * Each stts entry written by IndexGroup covers exactly one sample, so its count word is always
	 * 1.
	 */
	private static final byte[] PARAMETER_SAMPLE_DELTA_COUNT = new byte[]{0, 0, 0, 1};
	/**
	 * Placeholder delta of one tick, given to the newest sample until the next sample replaces it;
	 * the last sample of a track keeps it.
	 */
	private static final byte[] PARAMETER_DEFAULT_SAMPLE_DELTA = new byte[]{0, 0, 0, 1};
	
	/**
	 * Track IDs are also reused as the tkhd alternate_group values.
	 */
	private static final int PARAMETER_VIDEO_TRACK_ID = 1;
	private static final int PARAMETER_AUDIO_TRACK_ID = 2;
	
	private static final int PARAMETER_BITS_PER_SAMPLE_16 = 16;
	
	private static final int PARAMETER_MPEG_CONFIG_DESCRIBE_TAG = 0x04;
	private static final int PARAMETER_MPEG_SPECIFIC_DESCRIBE_TAG = 0x05;
	private static final int PARAMETER_MPEG_SL_DESCRIBE_TAG = 0x06;
	private static final int PARAMETER_MPEG_ES_DESCRIBE_TAG = 0x03;
	private static final int PARAMETER_MPEG_CODEC_ID_AAC = 0x40;
	// stream type 0x05 for audio
	private static final int PARAMETER_MPEG_STREAM_TYPE_AUDIO = 0x05;
	
	/**
	 * Fixed sizes of the leading boxes: ftyp is 8 header bytes plus 4 + 4 + 16 payload bytes, and
	 * free and the mdat header are 8 each, so the first sample starts at byte 48.
	 */
	private static final int FREE_LENGTH = 8;
	private static final int MDAT_HEADER_LENGTH = 8;
	private static final int FTYP_LENGTH = 32;
	private static final int FIRST_SAMPLE_OFFSET_IN_FILE = FTYP_LENGTH + FREE_LENGTH + MDAT_HEADER_LENGTH;
	
	private static final int VALUE_ENTRY_COUNT_1 = 1;
	
	private int mWidth;
	private int mHeight;
	private byte[] mSPS;
	private byte[] mPPS;
	/**
	 * Null when the stream has no audio; then no audio trak is written.
	 */
	private MediaDescriptor.AudioDescriptor mAudio;
	
	/**
	 * Sum of the measured gaps between video frames in milliseconds; audio gaps are not added, so
	 * it spans the first to the last video frame.
	 */
	private int mDuration;
	
	/**
	 * mVideoFrameCount also supplies the 1-based sample number stored in stss for key frames.
	 */
	private int mVideoFrameCount;
	private int mVideoSampleSize;
	private int mAudioUnitCount;
	private int mAudioSampleSize;
	
	private int mTotalRecordCount;
	/**
	 * Bytes of every sample written so far, both tracks together; it sets each sample's file
	 * offset and the mdat size.
	 */
	private int mTotalDataSize;
	
	/**
	 * Big-endian 4-byte, 1-based sample numbers of key frames in write order, copied unchanged
	 * into stss.
	 */
	private ArrayList<byte[]> mRandomAccessPointList;
	
	/**
	 * Ticks per millisecond of each media timescale, fixed in the constructor.
	 */
	private final int VIDEO_TIME_SCALE_FACTOR;
	private final int AUDIO_TIME_SCALE_FACTOR;
	
	/**
	 * Group now being filled for each track; null until that track's first sample.
	 */
	private IndexGroup mCurrentVideoIndexGroup;
	private IndexGroup mCurrentAudioIndexGroup;
	
	/**
	 * Every group except the last holds MAX_INDEX_SIZE samples, so joining the used parts of all
	 * groups in order gives a track's complete tables.
	 */
	private ArrayList<IndexGroup> mVideoIndexGroup = new ArrayList<IndexGroup>();
	private ArrayList<IndexGroup> mAudioIndexGroup = new ArrayList<IndexGroup>();
	
	/**
	 * uptimeMillis of the previous sample per track; -1 means no sample yet, so the first sample
	 * has no measured delta.
	 */
	private long mPreviousVideoFrameTime = -1;
	private long mPreviousAudioUnitTime = -1;
	
	public MP4Container(int videoWidth, int videoHeight, byte[] sps, byte[] pps, MediaDescriptor.AudioDescriptor audio)
	{
		super();
		
		mVideoFrameCount = 0;
		mVideoSampleSize = 0;
		mAudioUnitCount = 0;
		mAudioSampleSize = 0;
		
		mTotalRecordCount = 0;
		mTotalDataSize = 0;
		mDuration = 0;
		
		mRandomAccessPointList = new ArrayList<byte[]>();
		
		mWidth = videoWidth;
		mHeight = videoHeight;
		mSPS = sps;
		mPPS = pps;
		mAudio = audio;
		
		// 90000 / 1000 = 90.
		VIDEO_TIME_SCALE_FACTOR = PARAMETER_VIDEO_TIME_SCALE / TIME_SCALE;
		// Integer division, so 44100 Hz gives 44 and 48000 gives 48; 0 without audio.
		AUDIO_TIME_SCALE_FACTOR = (null != mAudio) ? (mAudio.sampleRate / TIME_SCALE) : 0;
	}

	/**
	 * Must run before any sample is written, because the offsets recorded in add_video_frame_info
	 * and add_audio_unit_info assume these 48 bytes already come before the first sample.
	 */
	@Override
	public void writeFileHeader(FileOutputStream fos) throws IOException
	{
		fos.write(get_reserved_file_header());
	}
	
	/**
	 * Video frames are converted in place, so the caller's array comes back with its start code
	 * replaced. The conversion keeps the length, so the bytes written and the size recorded agree.
	 */
	@Override
	public void writeSample(FileOutputStream fos, byte[] frameData, boolean isVideo, boolean isKeyFrame) throws IOException
	{
		if (isVideo)
		{
			convert_annexb_to_mp4_mode(frameData);
		}
		fos.write(frameData, 0, frameData.length);
		
		// Must follow the write, in the same order as the samples, since each offset is taken from
		// the running mTotalDataSize.
		add_sample_info(frameData.length, isVideo, isKeyFrame);
	}
	
	/**
	 * raf must address the same file as fos, with fos at its end: raf patches the first 48 bytes
	 * while moov is appended after the last sample. Nothing is patched unless at least two video
	 * frames arrived with a nonzero gap. The check also keeps mDuration nonzero for the bit-rate
	 * division in get_esds.
	 */
	@Override
	public void writeFileTrailer(FileOutputStream fos, RandomAccessFile raf) throws IOException
	{
		if (mDuration > 0 && mVideoFrameCount > 0)
		{
			raf.seek(0);
			raf.write(get_ftyp());
			raf.write(get_free());
			raf.write(get_mdat_header());
			
			fos.write(get_moov());
		}
		else
		{
			Log.e(LOG_TAG, "Empty sample in file!");
		}
	}
	
	@Override
	public void showLog()
	{
		// Frame rate is frames per millisecond times 1000, e.g. 300 frames over 10000 ms gives
		// 30.0.
		Log.d(LOG_TAG, "MP4 format :\n" +
					        "width = " + mWidth + ", height = " + mHeight + ", frame rate = " 
		                    + (float)(mVideoFrameCount * TIME_SCALE) / (float)mDuration
		                    + ", time = " + mDuration + ",\n"
							+ "video frame count = " + mVideoFrameCount + ", video sample size = " + mVideoSampleSize + ",\n"
							+ "audio unit count = " + mAudioUnitCount + ", audio sample size = " + mAudioSampleSize + ",\n"
			                + "total record size = " + mTotalDataSize);
	}
	
	/**
	 * Yields exactly FTYP_LENGTH bytes: 8 header bytes, a 4-byte major brand, a 4-byte minor
	 * version and four 4-byte compatible brands packed into one string.
	 */
	private byte[] get_ftyp()
	{
		/*
		 * ftyp
		 */
		
		String name = "ftyp";
		// Null makes merge_data write a plain box with no version/flags word.
		byte[] full_box_bytes = null;
		byte[] major_brand = new String("isom").getBytes();
		byte[] minor_version = convert_int_to_bytes(0x0200);
		byte[] compatible_brands = new String("isomiso2avc1mp41").getBytes();
		
		return merge_data(name, full_box_bytes, major_brand, minor_version, compatible_brands);
	}
	
	/**
	 * An empty 8-byte box filling the reserved slot between ftyp and mdat.
	 */
	private byte[] get_free()
	{
		String name = "free";
		byte[] full_box_bytes = null;
		
		return merge_data(name, full_box_bytes);
	}
	
	/**
	 * The size field covers the sample bytes already on disk, which merge_data cannot count from
	 * arrays, plus the 8 header bytes.
	 */
	private byte[] get_mdat_header()
	{
		byte[] mdat_header = new byte[MDAT_HEADER_LENGTH];
		
		byte[] length = convert_int_to_bytes(mTotalDataSize + MDAT_HEADER_LENGTH);
		byte[] name = new String("mdat").getBytes();
		
		System.arraycopy(length, 0, mdat_header, 0, 4);
		System.arraycopy(name, 0, mdat_header, 4, 4);
		
		return mdat_header;
	}
	
	/**
	 * The audio trak is built only when audio was described; otherwise merge_data skips the null
	 * array.
	 */
	private byte[] get_moov()
	{
		/*
		 * moov
		 */
		
		String name = "moov";
		byte[] full_box_bytes = null;
		
		byte[] mvhd = get_mvhd();
		byte[] trak_video = get_trak(true);
		
		byte[] trak_audio = null;
		if (null != mAudio)
		{
			trak_audio = get_trak(false);
		}
		
		return merge_data(name, full_box_bytes, mvhd, trak_video, trak_audio);
	}
	
	/**
	 * Version 0 with 32-bit times; the duration is mDuration in the 1000 Hz movie timescale.
	 */
	private byte[] get_mvhd()
	{
		/*
		 * mvhd
		 */
		
		String name = "mvhd";
		byte[] full_box_bytes = zero_bytes(4);
		byte[] creation_time = zero_bytes(4);
		byte[] modification_time = zero_bytes(4);
		byte[] timescale = convert_int_to_bytes(TIME_SCALE);
		byte[] duration = convert_int_to_bytes(mDuration);
		// Rate 1.0 is written as 00 01 00 00 and volume 1.0 as 01 00.
		byte[] rate = convert_16_16_to_bytes(1);
		byte[] volume = convert_8_8_to_bytes(1);
		byte[] reserved = zero_bytes(10);
		
		// Identity matrix: entries 0 and 4 become 0x00010000 (1.0 in 16.16), entry 8 becomes
		// 0x40000000 (1.0 in 2.30), and every other byte stays zero.
		byte[] matrix = new byte[4 * 9];
		matrix[0 * 4 + 1] = 1;
		matrix[4 * 4 + 1] = 1;
		matrix[8 * 4 + 0] = 64;
		
		byte[] pre_defined = zero_bytes(24);
		// One more than the highest track ID in use: 2 with video only, 3 with audio.
		byte[] next_track_ID = convert_int_to_bytes((null == mAudio) ? 2 : 3);
		
		return merge_data(name, full_box_bytes, creation_time, modification_time, 
							timescale, duration, rate, volume, reserved, 
							matrix, pre_defined, next_track_ID);
	}
	
	private byte[] get_trak(boolean is_video)
	{
		/*
		 * trak
		 */
		
		String name = "trak";
		byte[] full_box_bytes = null;
		
		byte[] tkhd = get_tkhd(is_video);
		byte[] mdia = get_mdia(is_video);
		
		return merge_data(name, full_box_bytes, tkhd, mdia);
	}
	
	private byte[] get_tkhd(boolean is_video)
	{
		/*
		 * tkhd
		 */
		
		String name = "tkhd";
		// Flags 0x0f set the low four track flag bits, enabled and in-movie among them.
		byte[] full_box_bytes = new byte[]{0, 0, 0, 0x0f};
		byte[] creation_time = zero_bytes(4);
		byte[] modification_time = zero_bytes(4);
		byte[] track_ID = convert_int_to_bytes((is_video ? PARAMETER_VIDEO_TRACK_ID : PARAMETER_AUDIO_TRACK_ID));
		byte[] reserved_1 = zero_bytes(4);
		// Both tracks get the same millisecond duration, since only video gaps are summed.
		byte[] duration = convert_int_to_bytes(mDuration);
		byte[] reserved_2 = zero_bytes(8);
		byte[] layer = zero_bytes(2);
		// alternate_group takes the track ID, so each track is in its own group.
		byte[] alternate_group = convert_half_int_to_bytes((is_video ? PARAMETER_VIDEO_TRACK_ID : PARAMETER_AUDIO_TRACK_ID));
		byte[] volume = convert_8_8_to_bytes(is_video ? 0 : 1);
		byte[] reserved_3 = zero_bytes(2);
		
		byte[] matrix = new byte[4 * 9];
		matrix[0 * 4 + 1] = 1;
		matrix[4 * 4 + 1] = 1;
		matrix[8 * 4 + 0] = 64;
		
		// 16.16 fixed point, zero for audio; e.g. a width of 1280 becomes 05 00 00 00.
		byte[] width = convert_16_16_to_bytes(is_video ? mWidth : 0);
		byte[] height = convert_16_16_to_bytes(is_video ? mHeight : 0);
		
		return merge_data(name, full_box_bytes, creation_time, modification_time,
							track_ID, reserved_1, duration, reserved_2,
							layer, alternate_group, volume, reserved_3, 
							matrix, width, height);
	}
	
	private byte[] get_mdia(boolean is_video)
	{
		/*
		 * mdia
		 */
		
		String name = "mdia";
		byte[] full_box_bytes = null;
		
		byte[] mdhd = get_mdhd(is_video);
		byte[] hdlr = get_hdlr(is_video);
		byte[] minf = get_minf(is_video);
		
		return merge_data(name, full_box_bytes, mdhd, hdlr, minf);
	}
	
	private byte[] get_mdhd(boolean is_video)
	{
		/*
		 * mdhd
		 */
		
		String name = "mdhd";
		byte[] full_box_bytes = zero_bytes(4);
		
		// For audio this is reached only when mAudio is non-null, since get_moov skips the audio
		// trak otherwise.
		final int media_timescale = is_video ? PARAMETER_VIDEO_TIME_SCALE : mAudio.sampleRate;
		final int timeScaleFactor = is_video ? VIDEO_TIME_SCALE_FACTOR : AUDIO_TIME_SCALE_FACTOR;
		
		byte[] creation_time = zero_bytes(4);
		byte[] modification_time = zero_bytes(4);
		byte[] timescale = convert_int_to_bytes(media_timescale);
		// Converts milliseconds to media ticks using long arithmetic: 30000 ms at 90000 Hz is
		// 2,700,000,000 before the division, which would overflow int, and 2,700,000 after it.
		byte[] duration = convert_int_to_bytes((int)((long)mDuration * media_timescale / TIME_SCALE));
		byte[] pre_defined = zero_bytes(2);
		
		// packed ISO-639-2/T language code
		byte[] language = new byte[]{0x55, (byte)0xc4};
		
		// language is placed before pre_defined to follow the mdhd field order.
		return merge_data(name, full_box_bytes, creation_time, modification_time, 
				 			timescale, duration, language, pre_defined);
	}
	
	private byte[] get_hdlr(boolean is_video)
	{
		/*
		 * hdlr
		 */
		
		String name = "hdlr";
		byte[] full_box_bytes = zero_bytes(4);
		byte[] pre_defined = zero_bytes(4);
		byte[] handler_type = (is_video ? new String("vide") : new String("soun")).getBytes();
		byte[] reserved = zero_bytes(12);
		byte[] handler_name = (is_video ? new String("VideoHandler") : new String("SoundHandler")).getBytes();
		// Zero byte ending the handler name string.
		byte[] handler_name_end = new byte[1];
		
		return merge_data(name, full_box_bytes, pre_defined, handler_type,
							reserved, handler_name, handler_name_end);
	}
	
	private byte[] get_minf(boolean is_video)
	{
		/*
		 * minf
		 */
		
		String name = "minf";
		byte[] full_box_bytes = null;
		
		// Video tracks carry vmhd and audio tracks carry smhd as the media header.
		byte[] mediaHeader = is_video ? get_vmhd() : get_smhd();
		byte[] dinf = get_dinf();
		byte[] stbl = get_stbl(is_video);
		
		return merge_data(name, full_box_bytes, mediaHeader, dinf, stbl);
	}
	
	private byte[] get_vmhd()
	{
		/*
		 * vmhd
		 */
		
		String name = "vmhd";
		// The vmhd flags word is 1, as that box requires.
		byte[] full_box_bytes = new byte[]{0, 0, 0, 0x01};
		
		byte[] graphicsmode = convert_half_int_to_bytes(0x0);
		byte[] opcolor = zero_bytes(6);
		
		return merge_data(name, full_box_bytes, graphicsmode, opcolor);
	}
	
	private byte[] get_smhd()
	{
		/*
		 * smhd
		 */
		
		String name = "smhd";
		byte[] full_box_bytes = zero_bytes(4);
		
		// Balance 0 is centred.
		byte[] balance = convert_8_8_to_bytes(0);
		byte[] reserved = zero_bytes(2);
		
		return merge_data(name, full_box_bytes, balance, reserved);
	}
	
	private byte[] get_dinf()
	{
		/*
		 * dinf
		 */
		
		String name = "dinf";
		byte[] full_box_bytes = null;
		
		byte[] dref = get_dref();

		return merge_data(name, full_box_bytes, dref);
	}
	
	private byte[] get_dref()
	{
		/*
		 * dref
		 */
		
		String name = "dref";
		byte[] full_box_bytes = zero_bytes(4);
		byte[] entry_count = convert_int_to_bytes(VALUE_ENTRY_COUNT_1);
		// The single data entry the count above announces.
		byte[] url = get_url();
		
		return merge_data(name, full_box_bytes, entry_count, url);
	}
	
	private byte[] get_url()
	{
		/*
		 * url
		 */
		
		String name = "url ";
		// Flag 1 marks the media as being in this same file, so no location string follows.
		byte[] full_box_bytes = new byte[]{0, 0, 0, 0x01};
		
		return merge_data(name, full_box_bytes);
	}
	
	private byte[] get_stbl(boolean is_video)
	{
		/*
		 * stbl
		 */
		
		String name = "stbl";
		byte[] full_box_bytes = null;
		
		byte[] stsd = get_stsd(is_video);
		byte[] stts = get_stts(is_video);
		
		// Sync table only for video; with no stss, every audio sample counts as a sync sample.
		byte[] stss = null;
		if (is_video)
		{
			stss = get_stss();
		}
		
		byte[] stsc = get_stsc(is_video);
		byte[] stsz = get_stsz(is_video);
		byte[] stco = get_stco(is_video);
		
		return merge_data(name, full_box_bytes, stsd, stts, stss, stsc, stsz, stco);
	}
	
	private byte[] get_stsd(boolean is_video)
	{
		/*
		 * stsd
		 */
		
		String name = "stsd";
		byte[] full_box_bytes = zero_bytes(4);
		byte[] entry_count = convert_int_to_bytes(VALUE_ENTRY_COUNT_1);
		byte[] stsd_object = null;
		
		if (is_video)
		{
			stsd_object = get_avc1();
		}
		else
		{
			stsd_object = get_mp4a();
		}
		
		return merge_data(name, full_box_bytes, entry_count, stsd_object);
	}
	
	private byte[] get_avc1()
	{
		/*
		 * avc1
		 */
		
		String name = "avc1";
		byte[] full_box_bytes = null;
		byte[] reserved_1 = zero_bytes(6);
		byte[] data_reference_index = convert_half_int_to_bytes(1);
		byte[] pre_defined_1 = zero_bytes(2);
		byte[] reserved_2 = zero_bytes(2);
		byte[] pre_defined_2 = zero_bytes(12);
		byte[] width = convert_half_int_to_bytes(mWidth);
		byte[] height = convert_half_int_to_bytes(mHeight);
		// 72 dpi in 16.16 fixed point.
		byte[] horizresolution = convert_16_16_to_bytes(0x48);
		byte[] vertresolution = convert_16_16_to_bytes(0x48);
		byte[] reserved_3 = zero_bytes(4);
		byte[] frame_count = convert_half_int_to_bytes(1);
		byte[] compressorname = zero_bytes(32);
		// Depth 0x18 is 24; the following pre_defined is -1.
		byte[] depth = convert_half_int_to_bytes(0x18);
		byte[] pre_defined = new byte[]{(byte)0xff, (byte)0xff};
		byte[] avcC = get_avcC();

		return merge_data(name, full_box_bytes, reserved_1, data_reference_index, 
				 		pre_defined_1, reserved_2, pre_defined_2, width, height, horizresolution, 
				 		vertresolution, reserved_3, frame_count, compressorname, depth, pre_defined,
				 		avcC);
	}
	
	private byte[] get_avcC()
	{
		/*
		 * avcC
		 */
		
		String name = "avcC";
		byte[] full_box_bytes = null;

		byte[] configurationVersion = new byte[]{(byte)0x01};
		// The middle byte, the profile compatibility flags, stays zero.
		byte[] AVCprofiles = new byte[3];
		
		AVCprofiles[0] = 0x42; // avcC[1] AVCProfileIndication;
		AVCprofiles[2] = 0x1e; // avcC[3] AVCLevelIndication;

		// The low two bits are 3, so NAL lengths are 4 bytes, matching PARAMETER_NAL_LENGTH; the
		// six reserved bits above are ones.
		byte[] reserved_and_lengthSizeMinusOne = {(byte)0xff};

		// Three reserved one bits plus a count of 1 in the low five bits, so exactly one SPS
		// follows.
		byte[] reserved_and_numOfSequenceParameterSets = new byte[]{(byte)0xe1};
		// mSPS and mPPS are copied as given, and each length prefix is the whole array length.
		byte[] sequenceParameterSetLength = convert_half_int_to_bytes(mSPS.length);
		byte[] sequenceParameterSetNALUnit = mSPS;
		byte[] reserved_and_numOfPictureParameterSets = new byte[]{(byte)PARAMETER_PPS_NUMBER};
		byte[] pictureParameterSetLength = convert_half_int_to_bytes(mPPS.length);
		byte[] pictureParameterSetNALUnit = mPPS;

		return merge_data(name, full_box_bytes, configurationVersion, AVCprofiles,
							reserved_and_lengthSizeMinusOne, reserved_and_numOfSequenceParameterSets, 
							sequenceParameterSetLength, sequenceParameterSetNALUnit, 
							reserved_and_numOfPictureParameterSets, pictureParameterSetLength, 
							pictureParameterSetNALUnit);
	}
	
	private byte[] get_mp4a()
	{
		/*
		 * mp4a
		 */
		
		String name = "mp4a";
		byte[] full_box_bytes = null;
		byte[] reserved_1 = zero_bytes(6);
		byte[] data_reference_index = convert_half_int_to_bytes(1);
		byte[] reserved_2 = zero_bytes(8);
		// Channel count and sample size are 16-bit fields.
		byte[] channelcount = convert_half_int_to_bytes(mAudio.audioChannel);
		byte[] samplesize = convert_half_int_to_bytes(PARAMETER_BITS_PER_SAMPLE_16);
		byte[] pre_defined = zero_bytes(2);
		byte[] reserved_3 = zero_bytes(2);
		// 16.16 keeps only the low 16 bits of the rate as the integer part: 44100 (0xAC44) becomes
		// AC 44 00 00.
		byte[] samplerate = convert_16_16_to_bytes(mAudio.sampleRate);
		byte[] esds = get_esds();

		return merge_data(name, full_box_bytes, reserved_1, data_reference_index, reserved_2,
							channelcount, samplesize, pre_defined, reserved_3, samplerate,
							esds);
	}
	
	private byte[] get_esds()
	{
		/*
		 * esds
		 */
		
		String name = "esds";
		byte[] full_box_bytes = zero_bytes(4);

		byte[] es_tag = new byte[1];
		es_tag[0] = PARAMETER_MPEG_ES_DESCRIBE_TAG;
		// Each descriptor size is 0x80 0x80 0x80 followed by one byte, the four-byte form of the
		// variable-length size.
		byte[] es_start = new byte[]{(byte)0x80, (byte)0x80, (byte)0x80};
		// 34 bytes follow: ES_ID and priority (3), the decoder config header (5) plus its 20-byte
		// body, and the SL config (6).
		byte[] es_length = new byte[]{(byte)0x22};

		byte[] es_ID = convert_half_int_to_bytes(1);
		byte[] stream_priority = new byte[1];

		byte[] decoder_config_tag = new byte[]{(byte)PARAMETER_MPEG_CONFIG_DESCRIBE_TAG};
		byte[] decoder_config_start = new byte[]{(byte)0x80, (byte)0x80, (byte)0x80};
		// 13 bytes of type, flags, buffer size and two bit rates, plus the 7-byte decoder specific
		// descriptor (tag 1, size 3 + 1, config 2).
		byte[] decoder_config_length = new byte[]{(byte)20}; // 0x14

		byte[] object_type_ID = new byte[1];
		object_type_ID[0] = (byte)PARAMETER_MPEG_CODEC_ID_AAC;
		byte[] stream_type_and_flags = new byte[1];
		
		// stream type in the upper 6 bits, then upstream flag 0 and reserved bit 1
		stream_type_and_flags[0] |= PARAMETER_MPEG_STREAM_TYPE_AUDIO;
		// 0x05 shifted left by two is 0x14, and adding the reserved bit gives 0x15.
		stream_type_and_flags[0] <<= 2;
		stream_type_and_flags[0] += 0x1;
		
		byte[] buffer_size = new byte[3];
		// Average rate over the recording: audio bytes per millisecond, times 1000, times 8; 16000
		// bytes over 1000 ms gives 128000.
		byte[] maximum_bit_rate = convert_int_to_bytes(mAudioSampleSize*1000/mDuration*8);
		byte[] average_bit_rate = convert_int_to_bytes(mAudioSampleSize*1000/mDuration*8);
		byte[] decoder_specific_tag = new byte[1];
		decoder_specific_tag[0] = PARAMETER_MPEG_SPECIFIC_DESCRIBE_TAG;
		byte[] decoder_specific_start = new byte[]{(byte)0x80, (byte)0x80, (byte)0x80};
		// Two bytes follow, holding the config below.
		byte[] decoder_specific_length = new byte[]{(byte)0x02};

		// audio specific config of the stream
		byte[] ES_header_start_code = convert_half_int_to_bytes(mAudio.config);
		
		byte[] SL_config_tag = new byte[]{(byte)PARAMETER_MPEG_SL_DESCRIBE_TAG};
		byte[] SL_config_lenght_start = new byte[]{(byte)0x80, (byte)0x80, (byte)0x80};
		// One byte follows, the predefined value.
		byte[] SL_config_lenght = new byte[]{(byte)0x01};
		
		// predefined SLConfigDescriptor
		byte[] SL_value = new byte[]{(byte)0x02};

		return merge_data(name, full_box_bytes, es_tag, es_start, es_length, es_ID,
				stream_priority, decoder_config_tag, decoder_config_start,
				decoder_config_length, object_type_ID, stream_type_and_flags,
				buffer_size, maximum_bit_rate, average_bit_rate,
				decoder_specific_tag, decoder_specific_start,
				decoder_specific_length, ES_header_start_code,
				SL_config_tag, SL_config_lenght_start, SL_config_lenght,
				SL_value);
	}
	
	private byte[] get_stts(boolean is_video)
	{
		/*
		 * stts
		 */
		
		String name = "stts";
		byte[] full_box_bytes = zero_bytes(4);
		
		// One entry per sample, each a count of 1 plus a delta in media ticks, so entry_count
		// equals the sample count.
		final int dataCount = is_video ? mVideoFrameCount : mAudioUnitCount;
		final ArrayList<IndexGroup> indexGroup = is_video ? mVideoIndexGroup : mAudioIndexGroup;
		
		byte[] entry_count = convert_int_to_bytes(dataCount);
		byte[] entrys = new byte[dataCount * 8];
		for (int i = 0; i < indexGroup.size(); i++)
		{
			// Each group lands at its index times 1024 entries; only the last group is partial, so
			// the copies fill entrys with no gaps.
			System.arraycopy(indexGroup.get(i).getSampleDeltaList(), 0, entrys, i * IndexGroup.MAX_INDEX_SIZE * 8, indexGroup.get(i).indexInGroup * 8);
		}
		
		return merge_data(name, full_box_bytes, entry_count, entrys);
	}
	
	private byte[] get_stss()
	{
		/*
		 * stss
		 */
		
		String name = "stss";
		byte[] full_box_bytes = zero_bytes(4);
		
		byte[] entry_count = convert_int_to_bytes(mRandomAccessPointList.size());
		byte[] entrys = new byte[mRandomAccessPointList.size() * 4];
		for (int i = 0; i < mRandomAccessPointList.size(); i++)
		{
			// Each key frame number is already 4 big-endian bytes, so the numbers are copied in
			// order.
			System.arraycopy(mRandomAccessPointList.get(i), 0, entrys, i * 4, 4);
		}
		
		return merge_data(name, full_box_bytes, entry_count, entrys);
	}
	
	private byte[] get_stsc(boolean is_video)
	{
		/*
		 * stsc
		 */
		
		String name = "stsc";
		byte[] full_box_bytes = zero_bytes(4);
		
		// One rule, starting at chunk 1 with 1 sample per chunk, covers every chunk, so each
		// sample is its own chunk and stco lists one offset per sample.
		byte[] entry_count = convert_int_to_bytes(VALUE_ENTRY_COUNT_1);
		byte[] entrys = new byte[3 * 4];
		byte[] first_chunk = convert_int_to_bytes(1);
		byte[] samples_per_chunk = convert_int_to_bytes(1);
		byte[] sample_description_index = convert_int_to_bytes(1);
		
		System.arraycopy(first_chunk, 0, entrys, 0 * 4, 4);
		System.arraycopy(samples_per_chunk, 0, entrys, 1 * 4, 4);
		System.arraycopy(sample_description_index, 0, entrys, 2 * 4, 4);
				
		return merge_data(name, full_box_bytes, entry_count, entrys);
	}
	
	private byte[] get_stsz(boolean is_video)
	{
		/*
		 * stsz
		 */
		
		String name = "stsz";
		byte[] full_box_bytes = zero_bytes(4);
		
		final int dataCount = is_video ? mVideoFrameCount : mAudioUnitCount;
		final ArrayList<IndexGroup> indexGroup = is_video ? mVideoIndexGroup : mAudioIndexGroup;
		
		// Size 0 declares varying sizes, so the per-sample table follows; it is joined from the
		// groups like stts, with 4 bytes per entry.
		byte[] sample_size = convert_int_to_bytes(0);
		byte[] entry_count = convert_int_to_bytes(dataCount);
		byte[] entrys = new byte[dataCount * 4];
		for (int i = 0; i < indexGroup.size(); i++)
		{
			System.arraycopy(indexGroup.get(i).getSampleSizeList(), 0, entrys, i * IndexGroup.MAX_INDEX_SIZE * 4, indexGroup.get(i).indexInGroup * 4);
		}
		
		return merge_data(name, full_box_bytes, sample_size, entry_count, entrys);
	}
	
	private byte[] get_stco(boolean is_video)
	{
		/*
		 * stco
		 */
		
		String name = "stco";
		byte[] full_box_bytes = zero_bytes(4);
		
		// 32-bit absolute file offsets, one per sample, recorded when each sample was written.
		final int dataCount = is_video ? mVideoFrameCount : mAudioUnitCount;
		final ArrayList<IndexGroup> indexGroup = is_video ? mVideoIndexGroup : mAudioIndexGroup;
		
		byte[] entry_count = convert_int_to_bytes(dataCount);
		byte[] entrys = new byte[dataCount * 4];
		for (int i = 0; i < indexGroup.size(); i++)
		{
			System.arraycopy(indexGroup.get(i).getSampleOffsetList(), 0, entrys, i * IndexGroup.MAX_INDEX_SIZE * 4, indexGroup.get(i).indexInGroup * 4);
		}
		
		return merge_data(name, full_box_bytes, entry_count, entrys);
	}
	
	private byte[] get_reserved_file_header()
	{
		/*
		 * this aims to reserve the space of ftyp free and mdat header
		 */
		
		byte[] reserved_bytes = zero_bytes(	FTYP_LENGTH + FREE_LENGTH + MDAT_HEADER_LENGTH);
		
		return reserved_bytes;
	}
	
	/**
	 * Builds a box: a 4-byte big-endian size covering the whole box, a 4-byte type, an optional
	 * 4-byte version/flags word, then each non-null part in order. Skipping null parts is how
	 * optional children are left out. name must have at least 4 bytes, and only the first 4 are
	 * copied; e.g. get_free yields 00 00 00 08 followed by the type.
	 */
	private byte[] merge_data(String name, byte[] full_box_extended_bytes, byte[]... datas)
	{
		final int reserved_length = 8; // box_length + name_length
		final int extended_length = (null != full_box_extended_bytes) ? 4 : 0;
		
		int total_data_length = 0;
		for (byte[] data : datas)
		{
			if (null != data)
			{
				total_data_length += data.length;
			}
		}
		
		byte[] mergerd_data = new byte[reserved_length + extended_length + total_data_length];
		
		int offset = 0;
		System.arraycopy(convert_int_to_bytes(mergerd_data.length), 0, mergerd_data, offset, 4);
		offset += 4;
		System.arraycopy(name.getBytes(), 0, mergerd_data, offset, 4);
		offset += 4;
		
		if (null != full_box_extended_bytes)
		{
			System.arraycopy(full_box_extended_bytes, 0, mergerd_data, offset, 4);
			offset += 4;
		}
		for (byte[] data : datas )
		{
			if (null != data)
			{
				System.arraycopy(data, 0, mergerd_data, offset, data.length);
				offset += data.length;
			}
		}	
		
		return mergerd_data;
	}
	
	private byte[] zero_bytes(int zero_bytes_number)
	{
		byte[] zero_bytes = new byte[zero_bytes_number];
		for (int i = 0; i < zero_bytes_number; i++)
		{
			zero_bytes[i] = 0x00;
		}
		
		return zero_bytes;
	}
	
	/**
	 * Big-endian 32 bits; negative values keep their two's-complement bits, so -1 gives FF FF FF
	 * FF.
	 */
	private byte[] convert_int_to_bytes(int int_value)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(int_value >>> 24);
		bytes[1] = (byte)(int_value >>> 16);
		bytes[2] = (byte)(int_value >>> 8);
		bytes[3] = (byte)int_value;
		
		return bytes;
	}
	
	/**
	 * Keeps only the low 16 bits, big-endian: 1280 gives 05 00.
	 */
	private byte[] convert_half_int_to_bytes(int int_value) 
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte)(int_value >>> 8);
		bytes[1] = (byte)int_value;
		
		return bytes;
	}
	
	/**
	 * 8.8 fixed point with a zero fraction; only the low byte becomes the integer part, so 1 gives
	 * 01 00.
	 */
	private byte[] convert_8_8_to_bytes(int int_value)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte)int_value;
		
		return bytes;
	}
	
	/**
	 * 16.16 fixed point with a zero fraction; the low 16 bits become the integer part.
	 */
	private byte[] convert_16_16_to_bytes(int int_value)
	{
		byte[] bytes = new byte[4];
		bytes[0] = (byte)(int_value >>> 8);
		bytes[1] = (byte)int_value;
		
		return bytes;
	}
	
	/**
	 * Expects one NAL unit behind a 4-byte start code. The length counts only the bytes after it,
	 * e.g. a 1000-byte frame gets 00 00 03 E4 (996).
	 */
	private void convert_annexb_to_mp4_mode(byte[] annexb_data)
	{
		// replace the 4-byte start code with the NAL unit length
		System.arraycopy(convert_int_to_bytes(annexb_data.length - 4), 0, annexb_data, 0, PARAMETER_NAL_LENGTH);
	}
	
	/**
	 * The track helpers read mTotalDataSize for the offset before it grows here, so each offset
	 * points at the sample's own first byte.
	 */
	private void add_sample_info(int sample_size, boolean is_video, boolean is_key_frame)
	{
		if (is_video)
		{
			add_video_frame_info(sample_size, is_key_frame);
		}
		else
		{
			add_audio_unit_info(sample_size, is_key_frame);
		}
		
		mTotalRecordCount++;
		mTotalDataSize += sample_size;
	}
	
	private void add_video_frame_info(int sample_size, boolean is_key_frame)
	{
		if (is_key_frame)
		{
			// Numbered before mVideoFrameCount is incremented, giving 1-based sample numbers: the
			// first frame is 1.
			mRandomAccessPointList.add(convert_int_to_bytes(mVideoFrameCount + 1));
		}
		
		int sampleDelta = -1;
		int sampleDeltaWithFactor = -1;
				
		final long currentSampleTime = SystemClock.uptimeMillis();
		if (mPreviousVideoFrameTime != -1)
		{
			// The gap in ms belongs to the previous frame's stts entry; for frames 33 ms apart it
			// becomes 33 * 90 = 2970 ticks.
			sampleDelta = (int)(currentSampleTime - mPreviousVideoFrameTime);
			sampleDeltaWithFactor = sampleDelta * VIDEO_TIME_SCALE_FACTOR;
			mDuration += sampleDelta;
		}
		
		mPreviousVideoFrameTime = currentSampleTime; 
		
		// 48 header bytes plus every sample written before this one, audio included.
		int sample_offset = mTotalDataSize + FIRST_SAMPLE_OFFSET_IN_FILE;
		
		if (null == mCurrentVideoIndexGroup)
		{
			mCurrentVideoIndexGroup = new IndexGroup();
			mVideoIndexGroup.add(mCurrentVideoIndexGroup);
		}
		else if (mCurrentVideoIndexGroup.isFull())
		{
			// The full group's last sample still holds the placeholder delta, so the gap is
			// written into it before a new group opens; the new group's first slot has no
			// predecessor inside it.
			mCurrentVideoIndexGroup.addLastSampleDelta(sampleDeltaWithFactor);
			
			mCurrentVideoIndexGroup = new IndexGroup();
			mVideoIndexGroup.add(mCurrentVideoIndexGroup);
		}
		
		mCurrentVideoIndexGroup.addSampleSizeInfo(sample_size, sample_offset, sampleDeltaWithFactor);
		
		mVideoFrameCount++;
		mVideoSampleSize += sample_size;
	}
	
	private void add_audio_unit_info(int sample_size, boolean is_key_frame)
	{
		int sampleDelta = -1;
		int sampleDeltaWithFactor = -1;
		
		// Same scheme as video, but ticks come from the sample rate and mDuration is not touched.
		final long currentSampleTime = SystemClock.uptimeMillis();
		if (mPreviousAudioUnitTime != -1)
		{
			sampleDelta = (int)(currentSampleTime - mPreviousAudioUnitTime);
			// Milliseconds scaled to the sample rate. For example, 10 ms at 44100 Hz gives 441.
			sampleDeltaWithFactor = (null != mAudio) ? (int)((long)sampleDelta * mAudio.sampleRate / TIME_SCALE) : 0;
		}
		
		mPreviousAudioUnitTime = currentSampleTime; 
		
		int sample_offset = mTotalDataSize + FIRST_SAMPLE_OFFSET_IN_FILE;
		
		if (null == mCurrentAudioIndexGroup)
		{
			mCurrentAudioIndexGroup = new IndexGroup();
			mAudioIndexGroup.add(mCurrentAudioIndexGroup);
		}
		else if (mCurrentAudioIndexGroup.isFull())
		{
			mCurrentAudioIndexGroup.addLastSampleDelta(sampleDeltaWithFactor);
			
			mCurrentAudioIndexGroup = new IndexGroup();
			mAudioIndexGroup.add(mCurrentAudioIndexGroup);
		}
		
		mCurrentAudioIndexGroup.addSampleSizeInfo(sample_size, sample_offset, sampleDeltaWithFactor);
		
		mAudioUnitCount++;
		mAudioSampleSize += sample_size;
	}
	
	/**
	 * Fixed-capacity block of stsz, stco and stts entries for up to 1024 samples, already
	 * big-endian. The getters return the live arrays, and only their first indexInGroup entries
	 * hold data.
	 */
	class IndexGroup
	{
		private static final int MAX_INDEX_SIZE = 1024;
		
		private byte[] sampleSizeList;
		private byte[] sampleDeltaList;
		private byte[] sampleOffsetList;
		private int indexInGroup;
		
		public IndexGroup()
		{
			sampleSizeList = new byte[4 * MAX_INDEX_SIZE];
			// The delta list uses 8 bytes per sample, a count and a delta.
			sampleDeltaList = new byte[8 * MAX_INDEX_SIZE];
			sampleOffsetList = new byte[4 * MAX_INDEX_SIZE];
		}
		
		/**
		 * Writes size and offset into slot indexInGroup. The delta passed in is the gap ending at
		 * this sample, so it completes the previous slot's entry; this slot gets count 1 and delta
		 * 1 until the next call or addLastSampleDelta. Calls with deltas -1, 2970 and 2970 leave
		 * (1,2970), (1,2970), (1,1).
		 */
		void addSampleSizeInfo(int size, int offset, int delta)
		{
			byte[] bytes = convert_int_to_bytes(size);
			System.arraycopy(bytes, 0, this.sampleSizeList, indexInGroup * 4, 4);
			
			bytes = convert_int_to_bytes(offset);
			System.arraycopy(bytes, 0, this.sampleOffsetList, indexInGroup * 4, 4);
			
			// the delta is known only for the previous sample; the current one gets the default
			if (indexInGroup > 0)
			{
				bytes = convert_int_to_bytes(delta);
				System.arraycopy(PARAMETER_SAMPLE_DELTA_COUNT, 0, this.sampleDeltaList, (indexInGroup - 1) * 8, 4);
				System.arraycopy(bytes, 0, this.sampleDeltaList, (indexInGroup - 1) * 8 + 4, 4);
			}
			
			System.arraycopy(PARAMETER_SAMPLE_DELTA_COUNT, 0, this.sampleDeltaList, indexInGroup * 8, 4);
			System.arraycopy(PARAMETER_DEFAULT_SAMPLE_DELTA, 0, this.sampleDeltaList, indexInGroup * 8 + 4, 4);
			
			indexInGroup++;
		}
		
		/**
		 * Overwrites only the delta word of the last filled slot, so the group must hold at least
		 * one sample, which is the case whenever isFull is true.
		 */
		void addLastSampleDelta(int lastSampleDelta)
		{
			final byte[] bytes = convert_int_to_bytes(lastSampleDelta);
			System.arraycopy(bytes, 0, this.sampleDeltaList, (indexInGroup - 1) * 8 + 4, 4);
		}
		
		boolean isFull()
		{
			// Full at 1024 samples; callers then open a new group before adding more.
			return (indexInGroup >= MAX_INDEX_SIZE);
		}
		
		byte[] getSampleSizeList()
		{
			return sampleSizeList;
		}
		
		byte[] getSampleOffsetList()
		{
			return sampleOffsetList;
		}
		
		byte[] getSampleDeltaList()
		{
			return sampleDeltaList;
		}
	}
}
