package com.elvefen.rtspplayer;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AVI (RIFF) file: hdrl with one H.264 video stream and, when an audio descriptor is given, one
 * audio stream (PCMU as mu-law, MPEG4-GENERIC as raw AAC), then movi with one chunk per frame or
 * audio unit, then idx1. The header is written first with zero counts and rewritten in place at
 * the end, when frame count, frame rate and sizes are known.
 */
class AVIContainer extends VideoContainer
{
	private static final String LOG_TAG = "RtspPlayer" + "-AVIContainer";

	private static final byte[] NAL_START_CODE = { 0, 0, 0, 1 };

	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIF_ISINTERLEAVED = 0x100;
	private static final int AVIIF_KEYFRAME = 0x10;

	private static final int WAVE_FORMAT_MULAW = 0x0007;
	private static final int WAVE_FORMAT_AAC = 0x00FF;
	private static final int AAC_FRAME_SAMPLES = 1024;

	private static final int AVIH_LENGTH = 56;
	private static final int STRH_LENGTH = 56;
	private static final int BITMAPINFOHEADER_LENGTH = 40;
	private static final int WAVEFORMATEX_LENGTH = 18;

	private static final String VIDEO_CHUNK_ID = "00dc";
	private static final String AUDIO_CHUNK_ID = "01wb";

	private int mWidth;
	private int mHeight;
	private byte[] mSPS;
	private byte[] mPPS;
	private MediaDescriptor.AudioDescriptor mAudio;
	private boolean mIsAAC;
	private byte[] mAudioSpecificConfig;

	private int mDuration;
	private long mPreviousVideoFrameTime = -1;

	private int mVideoFrameCount;
	private int mVideoSampleSize;
	private int mMaxVideoChunkSize;
	private int mAudioUnitCount;
	private int mAudioSampleSize;
	private int mMaxAudioChunkSize;

	// bytes of chunks written into movi so far, headers and padding included
	private int mMoviDataSize;
	private ByteArrayOutputStream mIndex = new ByteArrayOutputStream();

	public AVIContainer(int videoWidth, int videoHeight, byte[] sps, byte[] pps, MediaDescriptor.AudioDescriptor audio)
	{
		super();

		mWidth = videoWidth;
		mHeight = videoHeight;
		mSPS = sps;
		mPPS = pps;
		mAudio = audio;

		// Any encoding other than MPEG4-GENERIC is written as mu-law.
		if (null != mAudio && mAudio.encodingName.equals(MediaEncodingNames.ENCODING_NAME_MPEG4_GENERIC))
		{
			mIsAAC = true;
			// the AudioSpecificConfig from the SDP "config" parameter, e.g. 0x1408 gives 14 08
			int length = Math.max(2, (32 - Integer.numberOfLeadingZeros(mAudio.config) + 7) / 8);
			mAudioSpecificConfig = new byte[length];
			for (int i = 0; i < length; i++)
				mAudioSpecificConfig[i] = (byte)(mAudio.config >>> (8 * (length - 1 - i)));
		}
	}

	@Override
	public void writeFileHeader(FileOutputStream fos) throws IOException
	{
		// Same size as the final header, so the movi chunks written now stay where the index says.
		fos.write(get_header());
	}

	@Override
	public void writeSample(FileOutputStream fos, byte[] frameData, boolean isVideo, boolean isKeyFrame) throws IOException
	{
		byte[] data = frameData;
		if (isVideo)
		{
			// Key frames carry SPS and PPS in front, so the file decodes from any key frame.
			if (isKeyFrame)
				data = add_parameter_sets(frameData);
			add_video_frame_time();
		}

		String chunkId = isVideo ? VIDEO_CHUNK_ID : AUDIO_CHUNK_ID;

		// idx1 offsets count from the "movi" fourcc, so the first chunk is at 4.
		ByteBuffer entry = little_endian(16);
		entry.put(chunkId.getBytes());
		entry.putInt(isKeyFrame ? AVIIF_KEYFRAME : 0);
		// mMoviDataSize still excludes this chunk here, so the entry points at this chunk's own
		// header; build it before the sum at the end grows.
		entry.putInt(4 + mMoviDataSize);
		// The size recorded excludes the pad byte, as in the chunk header.
		entry.putInt(data.length);
		mIndex.write(entry.array());

		ByteBuffer chunkHeader = little_endian(8);
		chunkHeader.put(chunkId.getBytes());
		chunkHeader.putInt(data.length);
		fos.write(chunkHeader.array());
		fos.write(data);
		// chunks are padded to an even size
		int padding = data.length % 2;
		if (padding == 1)
			fos.write(0);

		// A 5-byte frame adds 8 + 5 + 1 = 14.
		mMoviDataSize += 8 + data.length + padding;

		if (isVideo)
		{
			mVideoFrameCount++;
			mVideoSampleSize += data.length;
			mMaxVideoChunkSize = Math.max(mMaxVideoChunkSize, data.length);
		}
		else
		{
			mAudioUnitCount++;
			mAudioSampleSize += data.length;
			mMaxAudioChunkSize = Math.max(mMaxAudioChunkSize, data.length);
		}
	}

	@Override
	public void writeFileTrailer(FileOutputStream fos, RandomAccessFile raf) throws IOException
	{
		// Without at least one timed video interval the frame rate is unknown; the header then
		// keeps its zero counts and no index is written.
		if (mDuration > 0 && mVideoFrameCount > 1)
		{
			ByteBuffer idx1Header = little_endian(8);
			idx1Header.put("idx1".getBytes());
			idx1Header.putInt(mIndex.size());
			fos.write(idx1Header.array());
			mIndex.writeTo(fos);

			raf.seek(0);
			raf.write(get_header());
		}
		else
		{
			Log.e(LOG_TAG, "Empty sample in file!");
		}
	}

	@Override
	public void showLog()
	{
		Log.d(LOG_TAG, "AVI format :\n" +
							"width = " + mWidth + ", height = " + mHeight + ", frame rate = "
							+ (float)((mVideoFrameCount - 1) * 1000) / (float)mDuration
							+ ", time = " + mDuration + ",\n"
							+ "video frame count = " + mVideoFrameCount + ", video sample size = " + mVideoSampleSize + ",\n"
							+ "audio unit count = " + mAudioUnitCount + ", audio sample size = " + mAudioSampleSize + ",\n"
							+ "total record size = " + mMoviDataSize);
	}

	/**
	 * Wall-clock milliseconds between video frames, as MP4Container counts them: the first frame
	 * adds nothing, so mDuration spans frameCount - 1 intervals.
	 */
	private void add_video_frame_time()
	{
		final long currentSampleTime = SystemClock.uptimeMillis();
		if (mPreviousVideoFrameTime != -1)
			mDuration += (int)(currentSampleTime - mPreviousVideoFrameTime);
		mPreviousVideoFrameTime = currentSampleTime;
	}

	private byte[] add_parameter_sets(byte[] nalu)
	{
		byte[] data = new byte[8 + mSPS.length + mPPS.length + nalu.length];
		System.arraycopy(NAL_START_CODE, 0, data, 0, 4);
		System.arraycopy(mSPS, 0, data, 4, mSPS.length);
		System.arraycopy(NAL_START_CODE, 0, data, 4 + mSPS.length, 4);
		System.arraycopy(mPPS, 0, data, 8 + mSPS.length, mPPS.length);
		System.arraycopy(nalu, 0, data, 8 + mSPS.length + mPPS.length, nalu.length);
		return data;
	}

	/**
	 * RIFF AVI header up to and including the movi LIST header, from the current counts.
	 */
	private byte[] get_header()
	{
		byte[] videoList = get_list("strl", get_chunk("strh", get_video_strh()), get_chunk("strf", get_video_strf()));
		byte[] audioList = (null == mAudio) ? new byte[0] :
				get_list("strl", get_chunk("strh", get_audio_strh()), get_chunk("strf", get_audio_strf()));
		byte[] hdrl = get_list("hdrl", get_chunk("avih", get_avih()), videoList, audioList);

		// Same test as writeFileTrailer, so the RIFF size counts idx1 only when it is actually
		// written.
		int idx1Size = (mIndex.size() > 0 && mDuration > 0 && mVideoFrameCount > 1) ? 8 + mIndex.size() : 0;
		// 12 for "RIFF", size and "AVI ", 12 for "LIST", size and "movi". Every field in hdrl has
		// a fixed length, so this size never changes between the first write and the rewrite.
		int headerSize = 12 + hdrl.length + 12;

		ByteBuffer header = little_endian(headerSize);
		header.put("RIFF".getBytes());
		// The RIFF size excludes its own fourcc and size field.
		header.putInt(headerSize - 8 + mMoviDataSize + idx1Size);
		header.put("AVI ".getBytes());
		header.put(hdrl);
		header.put("LIST".getBytes());
		header.putInt(4 + mMoviDataSize);
		header.put("movi".getBytes());
		return header.array();
	}

	private int get_micro_sec_per_frame()
	{
		// 31 frames over 1000 ms are 30 intervals, giving 33333 microseconds. The long keeps
		// mDuration * 1000 from overflowing once the recording passes about 35 minutes.
		return (mVideoFrameCount > 1) ? (int)((long)mDuration * 1000 / (mVideoFrameCount - 1)) : 0;
	}

	private byte[] get_avih()
	{
		int microSecPerFrame = get_micro_sec_per_frame();
		// In milliseconds: 33333 * 31 / 1000 = 1033.
		int totalTime = (mVideoFrameCount > 1) ? (int)((long)microSecPerFrame * mVideoFrameCount / 1000) : 0;

		ByteBuffer avih = little_endian(AVIH_LENGTH);
		avih.putInt(microSecPerFrame);
		// dwMaxBytesPerSec: average data rate over the recording
		avih.putInt(totalTime > 0 ? (int)((long)(mVideoSampleSize + mAudioSampleSize) * 1000 / totalTime) : 0);
		avih.putInt(0);				// dwPaddingGranularity
		avih.putInt(AVIF_HASINDEX | AVIF_ISINTERLEAVED);
		avih.putInt(mVideoFrameCount);
		avih.putInt(0);				// dwInitialFrames
		avih.putInt((null == mAudio) ? 1 : 2);
		avih.putInt(Math.max(mMaxVideoChunkSize, mMaxAudioChunkSize));
		avih.putInt(mWidth);
		avih.putInt(mHeight);
		// dwReserved[4] stay zero
		return avih.array();
	}

	private byte[] get_video_strh()
	{
		ByteBuffer strh = little_endian(STRH_LENGTH);
		strh.put("vids".getBytes());
		strh.put("H264".getBytes());
		strh.putInt(0);				// dwFlags
		strh.putShort((short)0);	// wPriority
		strh.putShort((short)0);	// wLanguage
		strh.putInt(0);				// dwInitialFrames
		// frame rate = dwRate / dwScale = 1000000 / microseconds per frame
		strh.putInt(get_micro_sec_per_frame());
		strh.putInt(1000000);
		strh.putInt(0);				// dwStart
		strh.putInt(mVideoFrameCount);
		strh.putInt(mMaxVideoChunkSize);
		strh.putInt(-1);			// dwQuality: default
		strh.putInt(0);				// dwSampleSize: frames vary in size
		strh.putShort((short)0);
		strh.putShort((short)0);
		strh.putShort((short)mWidth);
		strh.putShort((short)mHeight);
		return strh.array();
	}

	private byte[] get_video_strf()
	{
		ByteBuffer strf = little_endian(BITMAPINFOHEADER_LENGTH);
		strf.putInt(BITMAPINFOHEADER_LENGTH);
		strf.putInt(mWidth);
		strf.putInt(mHeight);
		strf.putShort((short)1);	// biPlanes
		strf.putShort((short)24);	// biBitCount
		strf.put("H264".getBytes());
		strf.putInt(mWidth * mHeight * 3);
		// biXPelsPerMeter, biYPelsPerMeter, biClrUsed, biClrImportant stay zero
		return strf.array();
	}

	private byte[] get_audio_strh()
	{
		int scale;
		int rate;
		int length;
		int sampleSize;
		if (mIsAAC)
		{
			// one chunk per AAC frame of 1024 samples
			scale = AAC_FRAME_SAMPLES;
			rate = mAudio.sampleRate;
			length = mAudioUnitCount;
			sampleSize = 0;
		}
		else
		{
			// mu-law: one byte per sample and channel
			scale = mAudio.audioChannel;
			rate = mAudio.sampleRate * mAudio.audioChannel;
			length = mAudioSampleSize / mAudio.audioChannel;
			sampleSize = mAudio.audioChannel;
		}

		ByteBuffer strh = little_endian(STRH_LENGTH);
		strh.put("auds".getBytes());
		strh.putInt(0);				// fccHandler
		strh.putInt(0);				// dwFlags
		strh.putShort((short)0);
		strh.putShort((short)0);
		strh.putInt(0);				// dwInitialFrames
		strh.putInt(scale);
		strh.putInt(rate);
		strh.putInt(0);				// dwStart
		strh.putInt(length);
		strh.putInt(mMaxAudioChunkSize);
		strh.putInt(-1);
		strh.putInt(sampleSize);
		// rcFrame stays zero
		return strh.array();
	}

	private byte[] get_audio_strf()
	{
		byte[] extra = mIsAAC ? mAudioSpecificConfig : new byte[0];

		ByteBuffer strf = little_endian(WAVEFORMATEX_LENGTH + extra.length);
		strf.putShort((short)(mIsAAC ? WAVE_FORMAT_AAC : WAVE_FORMAT_MULAW));
		strf.putShort((short)mAudio.audioChannel);
		strf.putInt(mAudio.sampleRate);
		if (mIsAAC)
		{
			// Audio bytes over the video-timed duration in milliseconds: 16000 bytes over 2000 ms
			// give 8000 bytes per second.
			strf.putInt(mAudioSampleSize > 0 && mDuration > 0 ? (int)((long)mAudioSampleSize * 1000 / mDuration) : 0);
			strf.putShort((short)AAC_FRAME_SAMPLES);	// nBlockAlign
			strf.putShort((short)16);					// wBitsPerSample of the decoded audio
		}
		else
		{
			strf.putInt(mAudio.sampleRate * mAudio.audioChannel);
			strf.putShort((short)mAudio.audioChannel);
			strf.putShort((short)8);
		}
		// cbSize: the AudioSpecificConfig bytes that follow; it is zero for mu-law.
		strf.putShort((short)extra.length);
		strf.put(extra);
		return strf.array();
	}

	/** A chunk: fourcc, little-endian size, data, padded to an even length. */
	private byte[] get_chunk(String fourcc, byte[] data)
	{
		// The size field holds the unpadded length; the pad byte stays zero from allocate.
		int padding = data.length % 2;
		ByteBuffer chunk = little_endian(8 + data.length + padding);
		chunk.put(fourcc.getBytes());
		chunk.putInt(data.length);
		chunk.put(data);
		return chunk.array();
	}

	/** A LIST of the given type holding the given chunks. */
	private byte[] get_list(String type, byte[]... chunks)
	{
		// A LIST size counts its 4-byte type fourcc plus the chunks, but not "LIST" or the size
		// field itself.
		int size = 4;
		for (byte[] chunk : chunks)
			size += chunk.length;

		ByteBuffer list = little_endian(8 + size);
		list.put("LIST".getBytes());
		list.putInt(size);
		list.put(type.getBytes());
		for (byte[] chunk : chunks)
			list.put(chunk);
		return list.array();
	}

	private ByteBuffer little_endian(int length)
	{
		// allocate zero-fills, so fields left unwritten, such as reserved words and rcFrame, are
		// zero.
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
	}
}
