package com.eltera.ice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.CloudServer;

/**
 * The start command (see README): starts the cloud stand-in and the MQTT broker, launches the manifest's launcher under
 * Robolectric, lets Welcome make its choice, prints what the screen shows and saves it as
 * target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer();
        System.out.println("ICE cloud stand-in at " + cloud.start());
        Broker broker = new Broker();
        // The cloud is given the broker's port only after the broker has started and the port is
        // known.
        cloud.setMqttPort(broker.start());
        try {
            Activity activity = AppDriver.launch();
            // Welcome waits before it chooses, so sleep past that delay before polling.
            Thread.sleep(2500);
            // Either the login panel shows, or Welcome finishes and hands over to another screen.
            AppDriver.waitFor("Welcome's choice", () -> activity.findViewById(R.id.login_layout).isShown()
                    || activity.isFinishing());
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + AppDriver.texts(screen));

            // The bitmap has the decor view's laid-out size; PNG is lossless, so the quality 100
            // has no effect.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            // Both servers are stopped even when the capture fails.
            cloud.stop();
            broker.stop();
        }
    }
}
