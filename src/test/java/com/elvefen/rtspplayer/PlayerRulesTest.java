package com.elvefen.rtspplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the RTSP player rests on: SDP and SPS parsing, RTP framing and buffering, digests, PCMU, containers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /** The camera stand-in's parameter sets: baseline, 320x240. */
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x28, (byte) 0xf4, 0x0a, 0x0f, (byte) 0x88};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};

    @Test
    public void sdpGivesTracksFormatsAndOnlySupportedAudio() {
        // Payload type 0 has no rtpmap; the static RTP/AVP type stands for PCMU at 8000 Hz with
        // one channel.
        MediaDescriptor camera = new SDPparser().parse("v=0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=framerate:25.0\r\na=control:trackID=0\r\nm=audio 0 RTP/AVP 0\r\na=control:trackID=1\r\n");
        // a=framerate:25.0 is read as 25.
        assertEquals("H264 90000 25 trackID=0", camera.getVideo().encodingName + " " + camera.getVideo().sampleRate + " "
                + camera.getVideo().frameRate + " " + camera.getVideo().trackName);
        assertEquals("PCMU 8000 1 trackID=1", camera.getAudio().encodingName + " " + camera.getAudio().sampleRate + " "
                + camera.getAudio().audioChannel + " " + camera.getAudio().trackName);
        assertTrue(camera.getAudio().matchSupportedMediaFormat());
        // Motion JPEG video is not played
        assertFalse(new SDPparser().parse("m=video 0 RTP/AVP 26\r\n").getVideo().matchSupportedMediaFormat());

        // AAC: rate and channels come from the config (object type 2, 44.1 kHz, stereo)
        String aac = "m=video 0 RTP/AVP 96\na=rtpmap:96 H264/90000\nm=audio 0 RTP/AVP 97\na=rtpmap:97 MPEG4-GENERIC/44100/2\n"
                + "a=fmtp:97 streamtype=5;mode=AAC-%s;config=1210;sizelength=13;indexlength=3;indexdeltalength=3\n";
        // config 0x1210 is 00010 0100 0010 000 in bits: object type 2, frequency index 4 (44100
        // Hz), channel configuration 2.
        MediaDescriptor hbr = new SDPparser().parse(String.format(aac, "hbr"));
        assertTrue(hbr.getAudio().matchSupportedMediaFormat());
        assertEquals("2 44100 2", hbr.getAudio().objectType + " " + hbr.getAudio().sampleRate + " " + hbr.getAudio().audioChannel);
        // Only the hbr mode is supported.
        assertFalse(new SDPparser().parse(String.format(aac, "lbr")).getAudio().matchSupportedMediaFormat());
        // the same with "; " between the parameters and mixed-case names
        MediaDescriptor spaced = new SDPparser().parse(String.format(aac, "hbr").replace(";", "; ").replace("config=", "Config="));
        assertTrue(spaced.getAudio().matchSupportedMediaFormat());
        // PCMA, and no audio at all
        assertFalse(new SDPparser().parse("m=audio 0 RTP/AVP 8\r\n").getAudio().matchSupportedMediaFormat());
        // Without an m=audio line, the audio descriptor keeps its unset encoding name.
        assertEquals(MediaEncodingNames.ENCODING_NAME_NOT_SET, new SDPparser().parse("m=video 0 RTP/AVP 96\r\n").getAudio().encodingName);
    }

    @Test
    public void spsGivesTheSizeForBaselineAndHighProfiles() {
        // 320x240 is 20 by 15 macroblocks of 16 pixels.
        assertArrayEquals(new int[] {320, 240}, new SPSparser().getWidthAndHeight(SPS));
        // x264's 1280x720 High profile: chroma format, bit depths and scaling flag come first
        byte[] high = {0x67, 0x64, 0x00, 0x1f, (byte) 0xac, (byte) 0xd9, 0x40, 0x50, 0x05, (byte) 0xbb, 0x01, 0x10};
        assertArrayEquals(new int[] {1280, 720}, new SPSparser().getWidthAndHeight(high));
        // 1080p High profile with scaling lists (a 4x4 and a short 8x8 one), cropped from 1088 rows
        byte[] scaled = {0x67, 0x64, 0x00, 0x28, (byte) 0xad, (byte) 0xa2, 0x33, 0x48, (byte) 0x8a, 0x21, 0x4c, 0x44, (byte) 0xc8, 0x08,
            (byte) 0xc1, 0x04, 0x05, 0x2d, (byte) 0x94, 0x07, (byte) 0x80, 0x22, 0x7e, 0x54};
        // 68 macroblock rows give 1088 lines, and 8 cropped lines leave 1080.
        assertArrayEquals(new int[] {1920, 1080}, new SPSparser().getWidthAndHeight(scaled));
        // 1080i Main profile: 34 field macroblock rows, cropped
        byte[] interlaced = {0x67, 0x4d, 0x00, 0x28, (byte) 0xec, (byte) 0xa0, 0x3c, 0x02, 0x27, (byte) 0xed};
        // 34 field rows times 2 fields times 16 give 1088 lines, cropped to 1080.
        assertArrayEquals(new int[] {1920, 1080}, new SPSparser().getWidthAndHeight(interlaced));
    }

    @Test
    public void interleavedPacketsAreCutFromTheStreamWhateverArrivesBetween() throws Exception {
        MediaDescriptor media = new MediaDescriptor();
        media.getVideo().interleavedChannel1 = 0;
        media.getAudio().interleavedChannel1 = 2;
        PacketBuffer buffer = new PacketBuffer(4800, media.getVideo(), media.getAudio());
        byte[] video = rtp(0, 96, 65535, 90000, true, new byte[] {0x65, 1, 2, 3});
        byte[] audio = rtp(2, 0, 7, 160, false, new byte[] {(byte) 0xFF, 0x7F});
        // Three stray bytes come before the first '$', and they must be skipped.
        byte[] stream = ByteBuffer.allocate(3 + video.length + audio.length).put(new byte[] {'R', 'T', 'S'}).put(video).put(audio).array();
        // split inside the second packet: it comes out only when the rest has arrived
        buffer.add(stream, 3 + video.length + 5);
        RtpPacket first = buffer.extractRtpPacket();
        assertNull(buffer.extractRtpPacket());
        buffer.rewind();
        // The other 13 of the 41 bytes follow after rewind().
        buffer.add(java.util.Arrays.copyOfRange(stream, 3 + video.length + 5, stream.length), stream.length - 3 - video.length - 5);
        RtpPacket second = buffer.extractRtpPacket();

        // Sequence 65535 is the top of the 16-bit field and must come back unsigned. The payload
        // of 4 is the 20 bytes minus 4 for the interleave header and 12 for the RTP header.
        assertEquals("0 96 true 65535 90000 4", first.getChannel() + " " + first.getPayloadType() + " " + first.hasMarker() + " "
                + first.getSequenceNumber() + " " + first.getTimestamp() + " " + first.getPayloadLength());
        assertEquals(0xBEEF, first.getSscr());
        assertEquals("2 0 7 2", second.getChannel() + " " + second.getPayloadType() + " " + second.getSequenceNumber() + " " + second.getPayloadLength());
        // two contributing sources lengthen the header by 8
        byte[] mixed = rtp(0, 96, 1, 0, false, new byte[12]);
        // Byte 4 is the first RTP header byte, and its low four bits are the CSRC count. 12 + 2 *
        // 4 = 20.
        mixed[4] |= 2;
        assertEquals(20, new RtpPacket(mixed, mixed.length).getHeaderLength());
        // The length field says 8, which is shorter than a 12-byte RTP header; such a packet gives
        // channel -1.
        assertEquals(-1, new RtpPacket(new byte[] {'$', 0, 0, 8, (byte) 0x80, 96, 0, 1, 0, 0, 0, 0}, 12).getChannel());
    }

    @Test
    public void nalUnitsAreRebuiltFromFragmentsAndABrokenFrameIsDroppedUntilTheNextIdr() throws Exception {
        NalBuffer nal = new NalBuffer(1024);
        // SPS and PPS each come out as a frame of their own.
        assertEquals(Frame.FRAME_TYPE_SPS, nal.merge(packet(SPS)).type);
        assertEquals(Frame.FRAME_TYPE_PPS, nal.merge(packet(PPS)).type);
        // FU-A: indicator (NRI of the unit, type 28), header (start/end bits, type 5), data
        assertNull(nal.merge(packet(new byte[] {0x7C, (byte) 0x85, 1, 2})));
        assertNull(nal.merge(packet(new byte[] {0x7C, 0x05, 3})));
        // The end bit (0x40) completes the unit.
        Frame idr = nal.merge(packet(new byte[] {0x7C, 0x45, 4}));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3, 4}, idr.data);
        assertEquals(Frame.FRAME_TYPE_I, idr.type);
        assertEquals(Frame.FRAME_TYPE_P, nal.merge(packet(new byte[] {0x41, 9})).type);

        // a lost packet breaks the frame: P frames are dropped, an IDR starts again
        nal.setFrameBroken();
        // While the frame is broken, type 1 units are dropped.
        assertNull(nal.merge(packet(new byte[] {0x41, 9})));
        assertEquals(Frame.FRAME_TYPE_I, nal.merge(packet(new byte[] {0x65, 8})).type);
        assertEquals(Frame.FRAME_TYPE_P, nal.merge(packet(new byte[] {0x41, 9})).type);
        // STAP-A (24) is not taken apart
        assertNull(nal.merge(packet(new byte[] {0x18, 0, 2, 0x41, 9})));
    }

    @Test
    public void jitterBufferWaitsForItsSpanKeepsArrivalOrderAndPacesByTimestamps() throws Exception {
        JitterBuffer buffer = new JitterBuffer(200, 90000);
        // The timestamp is seq * 3600 ticks, which is 40 ms at 90 kHz.
        for (int seq : new int[] {0, 1, 2, 3, 4, 5}) {
            buffer.write(frame(seq));
        }
        // six frames 40 ms apart span 200 ms, not more
        assertFalse(buffer.ready());
        for (int seq : new int[] {6, 9, 8}) {
            buffer.write(frame(seq));
        }
        assertTrue(buffer.ready());
        buffer.read();
        buffer.read();
        // 40 ms to the next frame, a little faster while more than the span waits
        assertEquals(36000, buffer.GetNextInterval());
        for (int i = 2; i <= 6; i++) {
            assertEquals(i, buffer.read().getSequenceNumber());
        }
        // 7 was lost: 120 ms over three numbers is 40 ms a packet, slower with the buffer nearly empty
        assertEquals(56000, buffer.GetNextInterval());
        // 9 came before 8 and goes first
        assertEquals(9, buffer.read().getSequenceNumber());
        assertEquals(8, buffer.read().getSequenceNumber());
        // Once 8 has been read the buffer is empty and not ready.
        assertFalse(buffer.ready());
    }

    @Test
    public void md5IsHexOf32DigitsWithLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Generator.Generate(""));
        // This digest starts with eight zeros, and all 32 digits must be kept.
        assertEquals("0000000018e6137ac2caab16074784a6", MD5Generator.Generate("jk8ssl"));
    }

    @Test
    public void pcmuKeepsSignAndLoudnessWithinItsSteps() {
        AudioEncoder encoder = AudioEncoder.getInstance("PCMU");
        // PCMA has no encoder.
        assertNull(AudioEncoder.getInstance("PCMA"));
        short[] pcm = new short[256];
        for (int i = 0; i < pcm.length; i++) {
            // The ramp runs from -32768 to 32512 in steps of 256.
            pcm[i] = (short) ((i - 128) * 256);
        }
        encoder.put(pcm);
        byte[] ulaw = encoder.get();
        encoder.put(new short[] {0, Short.MAX_VALUE, Short.MIN_VALUE});
        // In G.711 mu-law, 0 encodes as 0xFF, the positive maximum as 0x80 and the negative
        // maximum as 0x00.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0x00}, encoder.get());
        short[] back = new AudioDecoder_PCMU().decode(ulaw);
        for (int i = 0; i < pcm.length; i++) {
            // The mu-law step grows with loudness. At -32768 the tolerance is 2048 + 8 = 2056.
            assertEquals(pcm[i], back[i], Math.abs(pcm[i]) / 16 + 8);
        }
    }

    @Test
    public void containersFollowTheAudioAndTheirHeadersTheSamples() throws Exception {
        MediaDescriptor.AudioDescriptor pcmu = new SDPparser().parse("m=audio 0 RTP/AVP 0\r\n").getAudio();
        MediaDescriptor.AudioDescriptor aac = new SDPparser().parse("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
                + "a=fmtp:97 mode=AAC-hbr;config=1210;sizelength=13;indexlength=3;indexdeltalength=3\r\n").getAudio();
        // PCMU audio gives AVI even when MP4 is preferred; of the cases shown, only AAC gives MP4.
        assertTrue(VideoContainer.getInstance(320, 240, SPS, PPS, pcmu, RtspPlayer.Config.RECORDING_PREFER_MP4) instanceof AVIContainer);
        assertTrue(VideoContainer.getInstance(320, 240, SPS, PPS, null, RtspPlayer.Config.RECORDING_PREFER_AVI) instanceof AVIContainer);
        assertTrue(VideoContainer.getInstance(320, 240, SPS, PPS, aac, RtspPlayer.Config.RECORDING_PREFER_MP4) instanceof MP4Container);

        // AVI with AAC: format 0xFF carrying the AudioSpecificConfig; two frames give an index
        ByteBuffer avi = record(new AVIContainer(320, 240, SPS, PPS, aac), 2);
        // After 'auds' come the 56 bytes of stream header, then 'strf' and its size (8 bytes); the
        // audio format starts there.
        int audioFormat = indexOf(avi, "auds") + 56 + 8;
        assertEquals(0xFF, avi.getShort(audioFormat));
        // The size of the extra data is 2, and those bytes are the AudioSpecificConfig, read
        // big-endian from byte 18.
        assertEquals(2, avi.getShort(audioFormat + 16));
        assertEquals(0x1210, Short.toUnsignedInt(ByteBuffer.wrap(avi.array(), audioFormat + 18, 2).getShort()));
        assertTrue(indexOf(avi, "idx1") > 0);
        // avih data starts at 32, after the RIFF, LIST and avih headers; its total frame count is
        // at +16.
        assertEquals(2, avi.getInt(48));
        // one frame has no frame rate: the header keeps its zero counts and there is no index
        ByteBuffer lone = record(new AVIContainer(320, 240, SPS, PPS, null), 1);
        assertEquals(-1, indexOf(lone, "idx1"));
        assertEquals(0, lone.getInt(48));

        // MP4: 48 reserved bytes become ftyp, free and the mdat header; moov follows the samples
        ByteBuffer mp4 = record(new MP4Container(320, 240, SPS, PPS, null), 2);
        assertEquals("ftyp", new String(mp4.array(), 4, 4, StandardCharsets.ISO_8859_1));
        assertTrue(indexOf(mp4, "avcC") > indexOf(mp4, "moov"));
        assertEquals(-1, indexOf(record(new MP4Container(320, 240, SPS, PPS, null), 1), "moov"));
    }

    /** Writes frames 40 ms apart (the first an IDR) and an audio unit, then the trailer; returns the file. */
    private static ByteBuffer record(VideoContainer container, int frames) throws Exception {
        // The file goes in the app's cache directory, which Robolectric provides.
        File file = File.createTempFile("clip", null, RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeFileHeader(out);
            for (int i = 0; i < frames; i++) {
                container.writeSample(out, new byte[] {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), 7, 7}, true, i == 0);
                container.writeSample(out, new byte[] {1, 2, 3}, false, true);
                // Only the advancing clock gives the container any timing; writeSample gets no
                // timestamp.
                ShadowSystemClock.advanceBy(Duration.ofMillis(40));
            }
        }
        // The trailer is appended, while the RandomAccessFile lets the container rewrite the
        // header in place.
        try (FileOutputStream out = new FileOutputStream(file, true); RandomAccessFile header = new RandomAccessFile(file, "rw")) {
            container.writeFileTrailer(out, header);
        }
        // The file is read little-endian, as AVI fields are.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int indexOf(ByteBuffer buffer, String fourcc) {
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset.
        return new String(buffer.array(), StandardCharsets.ISO_8859_1).indexOf(fourcc);
    }

    /** A video frame of the 25 frames a second stream, timestamped by its sequence number. */
    private static RtpPacket frame(int seq) throws Exception {
        // 17 is the whole packet: 4 + 12 + 1 payload byte.
        return new RtpPacket(rtp(0, 96, seq, seq * 3600L, true, new byte[] {1}), 17);
    }

    private static RtpPacket packet(byte[] payload) throws Exception {
        byte[] data = rtp(0, 96, 1, 0, false, payload);
        return new RtpPacket(data, data.length);
    }

    /** An RTP packet interleaved on the channel: '$', channel, length, then V=2 header and payload. */
    private static byte[] rtp(int channel, int payloadType, int seq, long timestamp, boolean marker, byte[] payload) {
        // 16 is the 4-byte interleave header plus the 12-byte RTP header. The length field counts
        // only the RTP bytes. 0x80 is version 2 with no padding, extension or CSRCs.
        return ByteBuffer.allocate(16 + payload.length).put((byte) '$').put((byte) channel).putShort((short) (12 + payload.length))
                .put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq).putInt((int) timestamp)
                .putInt(0xBEEF).put(payload).array();
    }
}
