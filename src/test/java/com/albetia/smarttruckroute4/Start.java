package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.albetia.smartbusroute4.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        server = TestApp.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws IOException {
        Activity activity = TestApp.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("showing: " + activity.getClass().getName());
        System.out.println("toolbar title: " + (toolbar == null ? null : toolbar.getTitle()));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }
}
