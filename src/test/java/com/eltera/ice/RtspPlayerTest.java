/*
 * Tests the RtspPlayer library and its demo MainActivity against a local RtspCamera: playback with
 * digest authentication, recording to AVI or MP4, the stop callbacks on errors, and a screenshot
 * from the demo. RealSleepClock lets the player's worker threads sleep in real time.
 * WindowSurfaceView gives the demo a surface that only becomes valid when the test calls create().
 * Listener callbacks are collected in events, which the player's threads write to, so it is a
 * copy-on-write list. Recorded files are checked by reading their raw bytes through riff, fourcc
 * and indexOf.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elvefen.rtspplayer.RtspPlayer;
import com.elvefen.userinterface.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.RtspCamera;

/** The RtspPlayer library and its demo activity against the camera's RTSP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepClock.class, RtspPlayerTest.WindowSurfaceView.class})
public class RtspPlayerTest {
    // A fresh camera for each test, started in @Before and stopped in @After.
    private final RtspCamera camera = new RtspCamera();
    private final List<String> events = new CopyOnWriteArrayList<>();
    // Reduces each callback to a string such as "playing 320x240" or "stopped 16", so tests can
    // wait for it or compare the full sequence.
    private final RtspPlayer.RtspListener listener = new RtspPlayer.RtspListener() {
        @Override
        public void onStartPlaying(int width, int height) {
            events.add("playing " + width + "x" + height);
        }

        @Override
        public void onForceStop(int errorCode) {
            events.add("stopped " + errorCode);
        }
    };

    @Before
    public void startCamera() throws Exception {
        // Registers the H.264 decoder and mounts storage before any player is built.
        Player.prepareHost();
        camera.start();
    }

    @After
    public void stopCamera() {
        camera.stop();
        // Codecs registered by prepareHost would otherwise carry over into the next test.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void playsWithDigestRecordsAviWithPcmuAndStops() throws Exception {
        // The camera rejects requests without a digest for these credentials; the player is given
        // the matching pair.
        camera.requireDigest("admin", "1234");
        RtspPlayer.Config config = new RtspPlayer.Config();
        config.jitter = 200;
        config.setAuthentication("admin", "1234");
        RtspPlayer player = new RtspPlayer(listener);
        player.configure(config);
        Surface surface = surface();
        assertTrue(player.play(camera.getUrl(), surface));
        // A second play while one is already running is refused.
        assertFalse(player.play(camera.getUrl(), surface));
        waitFor("the first picture", () -> events.contains("playing 320x240"));
        // The position counts whole seconds of playback, so 1 means a second has passed.
        waitFor("a second of audio", () -> player.getCurrentPosition() >= 1);

        assertTrue(player.startRecording());
        // The recording path is empty until the file exists, so the test polls for it.
        waitFor("the recording file", () -> !player.getRecordMoviePath().isEmpty());
        String path = player.getRecordMoviePath();
        // Real time has to pass, with the clock moving alongside, for frames to reach the
        // recording.
        pause(1500);
        RtspPlayer.RecentVideoInfo info = player.getRecentVideoInfo();
        // In 1.5 seconds the recorder must have counted at least 25 frames and 10000 bytes with no
        // lost packets.
        assertTrue(info.frameCount >= 25);
        assertTrue(info.dataCount > 10000);
        assertEquals(0, info.lostPacketCount);
        assertTrue(player.stopRecording());
        assertTrue(player.stop());
        // TEARDOWN is sent asynchronously after stop, so the test waits for the camera to count it
        // before checking the request list.
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
        player.destroy();
        // Only the method word of each request line is compared; PLAY and TEARDOWN appear once,
        // the other methods twice.
        assertEquals(List.of("OPTIONS", "OPTIONS", "DESCRIBE", "DESCRIBE", "SETUP", "SETUP", "PLAY", "TEARDOWN"),
                camera.getRequests().stream().map(r -> r.split(" ")[0]).toList());
        // A normal stop raises no stop callback.
        assertEquals("[]", events.stream().filter(e -> e.startsWith("stopped")).toList().toString());

        File avi = new File(path);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "RtspPlayer/videos/user").getPath(), avi.getParent());
        assertTrue(avi.getName().matches("video_\\d{14}_camera\\.avi"));
        // In RIFF the size field at offset 4 equals the file length minus 8; this holds only once
        // the recorder has finished writing the file.
        waitFor("the index", () -> avi.length() > 0 && riff(avi).getInt(4) == avi.length() - 8);
        ByteBuffer riff = riff(avi);
        // RIFF layout: "AVI " at offset 8, the LIST type "hdrl" at 20 and the "avih" chunk id at
        // 24; its header data begins at 32.
        assertEquals("AVI  hdrl avih", fourcc(riff, 8) + " " + fourcc(riff, 20) + " " + fourcc(riff, 24));
        // Inside the main AVI header, offset 16 is the total frame count, 24 the stream count
        // (video and audio gives 2) and 32 the width.
        int frames = riff.getInt(32 + 16);
        assertTrue(frames >= 30);
        assertEquals(2, riff.getInt(32 + 24));
        assertEquals(320, riff.getInt(32 + 32));
        // The stream header after "auds" is 56 bytes long, followed by the "strf" id and size; the
        // WAVE format tag comes next and 7 denotes mu-law, which is how PCMU is carried.
        int audioFormat = riff.getShort(indexOf(riff, "auds") + 56 + 8);
        assertEquals(7, audioFormat);
        int movi = indexOf(riff, "movi");
        // After the "movi" list type come the first chunk's id (stream 0 video, "00dc"), its
        // 4-byte size and then its data.
        assertEquals("00dc", fourcc(riff, movi + 4));
        byte[] first = new byte[riff.getInt(movi + 8)];
        riff.position(movi + 12);
        riff.get(first);
        // The first recorded chunk must decode on its own to a 320-wide picture.
        Picture picture = new H264Decoder().decodeFrame(ByteBuffer.wrap(first), Picture.create(320, 240, ColorSpace.YUV420).getData());
        assertEquals(320, picture.getWidth());
        // The idx1 index must follow the movi data.
        assertTrue(indexOf(riff, "idx1") > movi);
    }

    @Test
    public void decodesInSoftwareAStreamWithoutAudioAndRecordsPlayableMp4() throws Exception {
        camera.setAudio(false);
        RtspPlayer.Config config = new RtspPlayer.Config();
        // Forces the software decoder rather than the registered MediaCodec.
        config.force_software_decode = true;
        RtspPlayer player = new RtspPlayer(listener);
        player.configure(config);
        // The folder name given here goes into the recording path; the test checks only the file
        // name ending.
        player.setFolderName("Clips");
        assertTrue(player.play(camera.getUrl(), surface()));
        waitFor("a decoded picture", () -> events.contains("playing 320x240"));
        assertTrue(player.startRecording());
        waitFor("the recording file", () -> !player.getRecordMoviePath().isEmpty());
        File mp4 = new File(player.getRecordMoviePath());
        pause(1500);
        // Without audio the position still has to advance by a full second.
        assertTrue(player.getCurrentPosition() >= 1);
        assertTrue(player.stopRecording());
        assertTrue(player.stop());
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
        player.destroy();

        assertTrue(mp4.getName().endsWith("_camera.mp4"));
        // The MP4 is readable only once its moov box has been written, so the test polls the file
        // for it.
        waitFor("the moov box", () -> indexOf(riff(mp4), "moov") > 0);
        // Grabs frame 10, so the file must hold at least eleven decodable frames at 320x240.
        Picture picture = FrameGrab.getFrameFromFile(mp4, 10);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void refusedPasswordLostCameraAndNoCameraStopThePlayer() throws Exception {
        camera.requireDigest("admin", "1234");
        RtspPlayer.Config config = new RtspPlayer.Config();
        config.setAuthentication("admin", "4321");
        RtspPlayer player = new RtspPlayer(listener);
        player.configure(config);
        Surface surface = surface();
        assertTrue(player.play(camera.getUrl(), surface));
        // With a wrong password the player gives up and reports the authentication error.
        waitFor("the refusal", () -> events.contains("stopped " + RtspPlayer.ERROR_AUTHENTICATION_FAILED));
        // the first try without a digest, then three with it
        assertEquals(4, camera.getRequests().size());

        // The next play uses the corrected password set on the same Config object, with no new
        // configure call.
        config.setAuthentication("admin", "1234");
        assertTrue(player.play(camera.getUrl(), surface));
        waitFor("the picture", () -> events.contains("playing 320x240"));
        // Stopping the camera mid-stream must produce a disconnection stop and leave the player in
        // STATE_STOP.
        camera.stop();
        waitFor("the disconnection", () -> events.contains("stopped " + RtspPlayer.ERROR_DISCONNECTED));
        assertEquals(RtspPlayer.STATE_STOP, player.getState());

        // With the camera gone, a new play still starts but then reports that the connection
        // failed.
        assertTrue(player.play(camera.getUrl(), surface));
        waitFor("the failed connection", () -> events.contains("stopped " + RtspPlayer.ERROR_CONNECTION_FAILED));
        // The full sequence also fixes the codes: authentication failure is 1, disconnection 16
        // and connection failure 0.
        assertEquals(List.of("stopped 1", "playing 320x240", "stopped 16", "stopped 0"), events);
        player.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void demoPlaysTheUriTypedIntoItsFieldAndTakesAScreenshot() throws Exception {
        // setup() runs the demo through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity demo = controller.get();
        TextView state = demo.findViewById(com.elvefen.rtspplayer.R.id.rtspplayer_state);
        // nothing plays before Play is pressed
        assertEquals("", state.getText().toString());
        SurfaceView view = demo.findViewById(com.elvefen.rtspplayer.R.id.surface_view);
        ((WindowSurfaceView) Shadow.extract(view)).holder.create();

        AppDriver.type(demo, com.elvefen.rtspplayer.R.id.edittext_set_uri, camera.getUrl());
        demo.findViewById(com.elvefen.rtspplayer.R.id.button_start_playing).performClick();
        // The state text changes to "connecting" as soon as Play is clicked, before any reply from
        // the camera.
        assertEquals("connecting", state.getText().toString());
        waitFor("playing", () -> state.getText().toString().equals("playing"));
        demo.findViewById(com.elvefen.rtspplayer.R.id.button_screenshot).performClick();
        File shots = new File(Environment.getExternalStorageDirectory(), "RtspPlayer/images/user");
        // Waits until exactly one screenshot file exists and it is no longer empty.
        waitFor("the screenshot", () -> shots.list() != null && shots.list().length == 1 && shots.listFiles()[0].length() > 0);
        assertTrue(shots.listFiles()[0].getName().matches("pic_\\d{14}_camera\\.jpg"));
        BufferedImage shot = ImageIO.read(shots.listFiles()[0]);
        assertEquals(320, shot.getWidth());
        // jcodec decoded the camera's picture: a dark gradient at the left, the bright square
        assertTrue(brightness(shot.getRGB(4, 40)) < 60);
        assertTrue(brightness(shot.getRGB(4, 120)) > 200 || brightness(shot.getRGB(100, 120)) > 200);

        demo.findViewById(com.elvefen.rtspplayer.R.id.button_stop_playing).performClick();
        assertEquals("stopped", state.getText().toString());
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
        // Once the activity is torn down, the typed URI must be saved under "uri" in the
        // "preference" file.
        controller.pause().stop().destroy();
        assertEquals(camera.getUrl(), demo.getSharedPreferences("preference", 0).getString("uri", null));
        // Every request line carries the typed URL, so the demo played exactly what was typed.
        assertTrue(camera.getRequests().stream().allMatch(r -> r.contains(camera.getUrl())));
    }

    // Mean of the three colour channels; for 0xFF8040 that is (255 + 128 + 64) / 3 = 149.
    private static int brightness(int rgb) {
        return ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
    }

    /** Lets time pass, the clock with it (the recorder times frames by it). */
    private static void pause(long millis) throws InterruptedException {
        // Polls instead of sleeping so the driver's waitFor moves Robolectric's clock along with
        // real time.
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
    }

    private static Surface surface() {
        // A surface not tied to any window, enough for the player to render into.
        return new Surface(new SurfaceTexture(0));
    }

    private static ByteBuffer riff(File file) {
        try {
            // RIFF fields are little-endian, so the buffer is ordered to match before integers are
            // read.
            return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String fourcc(ByteBuffer buffer, int at) {
        // Reads four bytes at the given offset as text, for comparison with chunk ids.
        return new String(buffer.array(), at, 4);
    }

    /** Where the fourcc first occurs, or -1. */
    private static int indexOf(ByteBuffer buffer, String fourcc) {
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        return new String(buffer.array(), java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(fourcc);
    }

    /**
     * SurfaceView as a window gives it: the holder's surface exists from the start but is valid
     * only once the window has created it, which then tells the holder's callbacks it was created and sized.
     */
    @Implements(SurfaceView.class)
    public static class WindowSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so create() and getHolder() work on the same surface.
         */
        private final Holder holder = new Holder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
            /**
             * A surface with no backing buffer, so it is not valid before create().
             */
            private Surface surface = new Surface();

            void create() {
                // An ImageReader surface of 320x240 RGBA with room for two images gives the
                // decoder a valid target.
                surface = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2).getSurface();
                // As on a device, each callback hears surfaceCreated first and then surfaceChanged
                // with the size.
                for (SurfaceHolder.Callback callback : getCallbacks()) {
                    callback.surfaceCreated(this);
                    callback.surfaceChanged(this, PixelFormat.RGBA_8888, 320, 240);
                }
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }
}
