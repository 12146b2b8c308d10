/*
 * Checks the cold start. SplashActivity, built from a launcher intent while the device is online
 * with a location fed, must start MainActivity, which is then built from that intent and checked
 * for its map, toolbar and drawer. The map check asks the map fragment for its map and requires it
 * to be the very object MainActivity holds.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.albetia.smartbusroute4.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import server.AppServer;

/** The start: launcher, then the main screen with its map ready, toolbar and closed drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void launcherOpensTheMapScreen() {
        // Network and location are set before the splash is built, in the same order
        // TestApp.launch uses.
        TestApp.goOnline();
        TestApp.feedLocation(TestApp.LATITUDE, TestApp.LONGITUDE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash must start MainActivity; the intent it started is reused to build that
        // activity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        SupportMapFragment mapFragment = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
        assertNotNull(main.googleMap);
        GoogleMap[] handedOut = new GoogleMap[1];
        // getMapAsync delivers its callback through the main looper, hence the idle before the
        // handed-out map is compared by identity.
        mapFragment.getMapAsync(map -> handedOut[0] = map);
        ShadowLooper.idleMainLooper();
        assertSame(handedOut[0], main.googleMap);

        // The toolbar, the map container and the fragment's own view must all be on screen.
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertTrue(main.findViewById(R.id.map).isShown());
        assertTrue(mapFragment.getView().isShown());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer starts closed, and its navigation menu has at least one item.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        assertTrue(navigationView.getMenu().size() > 0);
    }
}
