package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.process.SaveImage;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

/** A live view (VideoPlayback) run as the system runs it, with its GL thread and window (GlThread). */
final class Player {
    final ActivityController<VideoPlayback> controller;
    final VideoPlayback activity;
    final GlThread gl;

    private Player(ActivityController<VideoPlayback> controller, GlThread gl) {
        this.controller = controller;
        this.activity = controller.get();
        this.gl = gl;
    }

    /**
     * What the player needs of the host: an H.264 decoder (Robolectric's codecs copy what they get,
     * here into buffers big enough for a frame), and mounted storage with the player's folders
     * where SaveImage fixed them when it loaded (Robolectric's storage moves with each test).
     */
    static void prepareHost() {
        // Input and output buffers are 256 KiB each. The decoder copies each input buffer to its
        // output.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // SAVE_FILE_PATH_BY_SYSTEM was fixed when SaveImage loaded. Storage moves per test, so the
        // folders are made again at that path.
        new File(SaveImage.SAVE_FILE_PATH_BY_SYSTEM).mkdirs();
    }

    /** Starts the player the intent names and waits for the stream to play: the spinner goes once the position moves. */
    static Player play(Intent intent) throws Exception {
        ActivityController<VideoPlayback> controller = Robolectric.buildActivity(VideoPlayback.class, intent).create();
        // The GL window is attached after create, when the surface view exists, and before start
        // and resume.
        GlThread gl = GlThread.start(controller.get().findViewById(R.id.surface), 800, 480);
        controller.start().resume().visible();
        // The spinner shows from the start, so its clearing is proof that playback began.
        assertTrue(VideoPlayback.isLoadingDialogEnable());
        waitFor("the spinner cleared", () -> !VideoPlayback.isLoadingDialogEnable());
        return new Player(controller, gl);
    }

    /** Waits for the player to finish itself, then takes it down as the system does; returns the screen it opened last. */
    Activity close() throws Exception {
        waitFor("the player closing", activity::isFinishing);
        // Read before teardown, while the finished activity still holds the intent it started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The order is pause, then the GL window goes, then stop and destroy.
        controller.pause();
        gl.destroy();
        controller.stop().destroy();
        // Starts the screen named by the intent's component, with that same intent.
        return AppDriver.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }
}
