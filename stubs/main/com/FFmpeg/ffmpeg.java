/*
 * Stand-in for com.FFmpeg.ffmpeg, the app's JNI wrapper around FFmpeg (native library not
 * available): the same members in pure Java, decoding H.264 with org.jcodec's H264Decoder and AAC
 * with org.jcodec's AACDecoder (JAAD).
 */
package com.FFmpeg;

import java.nio.ByteBuffer;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * Video: Init(w,h), then DecoderNal with Annex B data (start codes; SPS, PPS and slices, alone or
 * together); a decoded picture comes out as RGB_565, two bytes per pixel in native (little-endian)
 * order, the layout Bitmap.copyPixelsFromBuffer reads. Audio: AudioInit(codec id), then
 * AudioDecode, whose first input is an ADTS header giving the stream's configuration and whose
 * later inputs are raw AAC frames; output is 16-bit little-endian PCM, channels interleaved.
 */
public class ffmpeg {

	/** FFmpeg's AV_CODEC_ID_AAC. */
	private static final int CODEC_ID_AAC = 86018;
	private static final int ADTS_HEADER_LENGTH = 7;

	private H264Decoder mVideoDecoder;
	private int mWidth;
	private int mHeight;
	private byte[][] mPictureBuffer;

	private int mAudioCodecId = -1;
	private AACDecoder mAudioDecoder;

	/** Returns 0, or -1 when the size is not usable. */
	public int Init(int width, int height) {
		if (width <= 0 || height <= 0)
			return -1;
		mWidth = width;
		mHeight = height;
		// room for the macroblock-aligned planes of a YUV 4:2:0 picture
		int size = ((width + 15) & ~15) * ((height + 15) & ~15);
		mPictureBuffer = new byte[][] { new byte[size], new byte[size / 4], new byte[size / 4] };
		mVideoDecoder = new H264Decoder();
		return 0;
	}

	/**
	 * Decodes the NAL units in in[0..length). Returns the bytes written to out (width*height*2)
	 * when a picture came out, 0 when none did (parameter sets alone), -1 when decoding failed.
	 */
	public int DecoderNal(byte[] in, int length, byte[] out) {
		if (mVideoDecoder == null)
			return -1;
		Picture picture;
		try {
			picture = mVideoDecoder.decodeFrame(ByteBuffer.wrap(in, 0, length), mPictureBuffer);
		} catch (RuntimeException e) {
			return -1;
		}
		if (picture == null)
			return 0;

		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		Transform transform = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
		if (transform == null)
			return -1;
		transform.transform(picture, rgb);

		byte[] pixels = rgb.getPlaneData(0);
		int rgbWidth = rgb.getWidth();
		int width = Math.min(mWidth, picture.getCroppedWidth());
		int height = Math.min(mHeight, picture.getCroppedHeight());
		if (out.length < mWidth * mHeight * 2)
			return -1;
		for (int y = 0; y < height; y++) {
			int src = y * rgbWidth * 3;
			int dst = y * mWidth * 2;
			for (int x = 0; x < width; x++, src += 3, dst += 2) {
				int r = pixels[src] + 128;
				int g = pixels[src + 1] + 128;
				int b = pixels[src + 2] + 128;
				int rgb565 = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[dst] = (byte) rgb565;
				out[dst + 1] = (byte) (rgb565 >> 8);
			}
		}
		return mWidth * mHeight * 2;
	}

	public void Destroy() {
		mVideoDecoder = null;
		mPictureBuffer = null;
	}

	/** Returns 0 for AAC (86018), the only codec here, else -1. */
	public int AudioInit(int codecId) {
		if (codecId != CODEC_ID_AAC)
			return -1;
		mAudioCodecId = codecId;
		mAudioDecoder = null;
		return 0;
	}

	/**
	 * The first call takes the ADTS header that sets up the decoder and returns 0. Each later call
	 * decodes one raw AAC frame into out and returns the byte count, or -1 on failure.
	 */
	public int AudioDecode(byte[] in, int length, byte[] out) {
		if (mAudioCodecId != CODEC_ID_AAC)
			return -1;
		try {
			if (mAudioDecoder == null) {
				if (length < ADTS_HEADER_LENGTH)
					return -1;
				mAudioDecoder = new AACDecoder(ByteBuffer.wrap(in, 0, length));
				return 0;
			}
			AudioBuffer pcm = mAudioDecoder.decodeFrame(ByteBuffer.wrap(in, 0, length), null);
			ByteBuffer data = pcm.getData();
			int size = Math.min(data.remaining(), out.length);
			data.get(out, 0, size);
			return size;
		} catch (Exception e) {
			return -1;
		}
	}

	public void AudioDestroy() {
		mAudioDecoder = null;
		mAudioCodecId = -1;
	}
}
