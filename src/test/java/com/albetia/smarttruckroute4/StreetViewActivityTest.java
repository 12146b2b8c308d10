package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import server.AppServer;

/** Street View of the place on the card: its preview from the Street View server, and the panorama it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class StreetViewActivityTest {
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        ShadowWorkQueue.work.clear();
        // Written in setUp, so these preferences are in place before any activity in either test
        // is built.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DAY_NIGHT_MODE", 1).putBoolean("PREFS_NIGHT_MAP_ONLY", true).apply();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void previewOfThePlaceOpensItsPanorama() {
        // Both Street View switches are turned on before the launch.
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFS_ENABLE_STREETVIEW", true).putBoolean("PREFS_PREVIEW_STREETVIEW", true).apply();
        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        // The camera is moved to TestApp's fixed location at zoom 16, so the pin dropped at the
        // map's centre lands on that point.
        main.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.8781, -87.6298), 16, 0, 0)));
        ShadowLooper.idleMainLooper();
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView(); // the user drops a pin in the middle
        long down = SystemClock.uptimeMillis();
        // A long press: the down event, a one-second idle, then an up at down + 1000 ms on the
        // same centre point. The two idles after it let chained posts on the main looper run
        // before the preview box is checked.
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.streetview_preview_container).getVisibility());

        Intent preview = ShadowWorkQueue.take(StreetViewJobIntentService.ACTION_GET_IMAGE);
        assertNotNull(ShadowWorkQueue.work.toString(), preview);
        // The image job runs on the test thread here, unlike StandInServerJobsTest.run, and the
        // idle lets its result reach the preview.
        Robolectric.setupService(StreetViewJobIntentService.class).onHandleWork(preview);
        ShadowLooper.idleMainLooper();
        ImageView image = main.findViewById(R.id.streetview_preview_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(image.getDrawable() instanceof BitmapDrawable); // the server's image, not the camera-off icon

        // Any activity started earlier is drained, so the next call returns only the one the click
        // starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.streetview_preview_container).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(StreetViewActivity.class.getName(), open.getComponent().getClassName());
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("PANO_CHI_1", streetView.panorama.getLocation().panoId);
    }

    @Test
    public void pinpointReturnsThePanoramaLeftOn() {
        TeltaVex.Builder b = new TeltaVex.Builder();
        b.setLatLon(39.0997, -94.5786);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetViewActivity.class)
                .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.teltaVex", b.build())
                .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.pinpoint", true);
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        streetView.finish();
        // Finishing right after setup must still yield RESULT_OK and a StreetViewPosition whose
        // latitude matches the given place within 1e-6.
        assertEquals(Activity.RESULT_OK, shadowOf(streetView).getResultCode());
        StreetViewJobIntentService.StreetViewPosition position = shadowOf(streetView).getResultIntent()
                .getParcelableExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.result.panoramainfo");
        assertEquals(39.0997, position.location.latitude, 1e-6);
    }
}
