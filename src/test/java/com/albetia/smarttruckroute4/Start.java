package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import server.AppServer;

/**
 * The start command (see README): runs the app under Robolectric from the launcher activity, as
 * Android would, with the stand-in server and a location fed to the location manager; prints the
 * activity that is showing and its toolbar title, and writes a PNG of its window to
 * target/start.png. Left out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    AppServer server;

    @Before
    public void startServer() throws IOException {
        // Started before each run and stopped after it, even when start() fails.
        server = TestApp.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws IOException {
        Activity activity = TestApp.launch().get();
        // lets the fragments' entry effects (the map's fade-in) finish before the window is drawn
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView title = activity.findViewById(R.id.toolbar_title);
        System.out.println("showing: " + activity.getClass().getName());
        System.out.println("toolbar title: " + (title == null ? null : title.getText()));
        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of 0, which a window that was never
        // laid out would have, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }
}
