/*
 * Checks that opening a POI that was imported without details gives two local broadcasts from
 * PoiJobIntentService: first one with no place, then one carrying the place fetched from the test
 * server. The category import runs directly on a service instance so the POI row exists. A
 * receiver then keeps only broadcasts that carry a POI id. queryPoi enqueues work that
 * ShadowWorkQueue holds, and the test takes that work and runs it by hand. Idling the main looper
 * then delivers the queued broadcasts before the asserts.
 */
package com.albetia.smarttruckroute4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import server.AppServer;

/**
 * ShadowWorkQueue keeps the intents the service enqueues, so the test can take the query work and
 * run it on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class PoiJobIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @After
    public void stop() {
        // The field stays null if startServer threw, so stop is called only on a server that was
        // started.
        if (server != null) server.stop();
    }

    @Test
    public void downloadedPoiGetsItsDetailsFromTheServerWhenOpened() throws Exception {
        server = TestApp.startServer();
        // The same category import stores POI 2001, as PoiLayerTest checks after an identical
        // call, so queryPoi below has a row to open.
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(
                new Intent(app, PoiJobIntentService.class).setAction(PoiJobIntentService.ACTION_QUERY_CATEGORIES));
        List<Intent> replies = new ArrayList<>();
        // The receiver is registered after the import, so broadcasts the import already sent are
        // not matched to it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_POIID)) replies.add(intent);
            }
        }, new IntentFilter(PoiJobIntentService.ACTION_BROADCAST));

        // queryPoi only enqueues; nothing runs until the queued intent is taken on the next line.
        PoiJobIntentService.queryPoi(app, 2001, false);
        // take removes the first queued intent with this action, so the same work cannot be run
        // twice.
        Robolectric.setupService(PoiJobIntentService.class).onHandleWork(ShadowWorkQueue.take(PoiJobIntentService.ACTION_QUERY_POI));
        // LocalBroadcastManager delivers through a main-looper handler, so the replies list stays
        // empty until the looper is idled.
        ShadowLooper.idleMainLooper();

        // the downloaded row has no details yet: a marker first, then the server's answer
        assertEquals(2, replies.size());
        assertNull(replies.get(0).getParcelableExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_TELTAVEX));
        TeltaVex place = replies.get(1).getParcelableExtra(PoiJobIntentService.BROADCAST_EXTRA_RESULT_TELTAVEX);
        assertNotNull(place);
        assertEquals("Iowa City Rest Area", place.name);
        assertEquals("Iowa City", place.locality);
        assertEquals("319-555-0201", place.phone);
    }
}
