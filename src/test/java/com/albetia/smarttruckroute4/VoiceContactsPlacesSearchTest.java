/*
 * Drives MainActivity and SearchActivity under Robolectric through three ways of choosing a place:
 * spoken words from a speech recogniser, a contact's postal address, and a pick from the Places
 * autocomplete screen. Each test starts an activity, triggers a menu item or hands back a made-up
 * result intent, then checks what the activity started, queued or showed. Geocoding is observed
 * through the shadowed work queue: a test clears it, lets the app enqueue, takes the geocoder
 * intent by its action and may run it on GeocoderJobIntentService itself. The test server started
 * in setUp is stopped in tearDown, together with any MainActivity controller the test launched.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowDeviceGeocoder;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.route.map.MapUtils;
import server.AppServer;

/** Search by voice (toolbar and search screen), by a contact's address, and by the Places autocomplete screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWorkQueue.class, ShadowDeviceGeocoder.class})
public class VoiceContactsPlacesSearchTest {
    // Prefix of SearchActivity's extra keys; tests append the key name, as in SEARCH +
    // "EXTRA_SEARCH_HINT".
    static final String SEARCH = "com.albetia.smartbusroute4.SearchActivity.";
    AppServer server;
    // Set only by launch(), so it stays null in tests that build SearchActivity directly, which is
    // why tearDown checks it before use.
    ActivityController<MainActivity> controller;

    /** The contacts app's address data: one postal address row per picked contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so a test can set it without a reference to the provider instance Robolectric
         * creates; null until a test sets it.
         */
        static String address;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order, so any contacts data uri gets one row
         * with one column "data1" holding the current address.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1"});
            cursor.addRow(new Object[]{address});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The shadow queue is static, so work queued by an earlier test is dropped before this one
        // starts.
        ShadowWorkQueue.work.clear();
        server = TestApp.startServer();
        // the voice-feature notice was dismissed for good before
        MapUtils.getAppPreferences(RuntimeEnvironment.getApplication()).edit().putInt("PREFS_WARN_NEW_VOICE_FEATURE", 1).apply();
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order; skipped when the test never launched
        // MainActivity.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    // Binds the location service before launching, then keeps the controller so answer() can pause
    // and resume the activity and tearDown can destroy it.
    MainActivity launch() {
        MainActivityLinksTest.bindLocationService();
        controller = TestApp.launch();
        return controller.get();
    }

    /** Hands the picked result back as Android does: the activity is paused while the other one shows, gets the result, then resumes. */
    void answer(MainActivity main, Intent started, Intent data) {
        // Pausing first delivers the result while the activity is paused, and resume follows it;
        // idling then runs whatever the result handler posted to the main looper.
        controller.pause();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toolbarVoiceSearchOpensTheSearchWithTheSpokenWords() {
        MainActivity main = launch();
        // The toolbar speak item must start a speech recogniser for a result.
        shadowOf(main).clickMenuItem(R.id.action_speak);
        ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());

        ArrayList<String> words = new ArrayList<>(Collections.singletonList("nearby truck stops"));
        // The first recognised phrase must reach a SearchActivity started for result with request
        // code 244, carried as its search hint.
        answer(main, speech.intent, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(244, search.requestCode);
        assertEquals("nearby truck stops", search.intent.getStringExtra(SEARCH + "EXTRA_SEARCH_HINT"));
    }

    @Test
    public void pickedContactsAddressIsGeocodedAndShownOnTheCard() {
        // Registers the fake provider under the contacts authority, so the content uri handed back
        // below resolves to it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Contacts.address = "233 S Wacker Dr Chicago";
        // Primes the shadow geocoder with one address; its latitude, not anything in the contact's
        // text, is what the card must end up showing.
        ShadowDeviceGeocoder.addresses = Collections.singletonList(SearchActivityTest.address("233 S Wacker Dr, Chicago, IL", 41.8789, -87.6359));
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Drops work queued during launch, so the geocoding request taken below can only have come
        // from the picked contact.
        ShadowWorkQueue.work.clear();
        // The fake provider never reads the row id in the uri; any contacts data uri yields the
        // same address.
        answer(main, pick.intent, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        Intent work = ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME);
        assertNotNull(work);
        assertEquals(Contacts.address, work.getStringExtra(GeocoderJobIntentService.EXTRA_PARAM_NAME));
        // Runs the queued request on this thread on a fresh service; its result reaches
        // MainActivity through the main looper, hence the idle before the check.
        Robolectric.setupService(GeocoderJobIntentService.class).onHandleWork(work);
        ShadowLooper.idleMainLooper();
        assertNotNull(main.infocardFragment.teltaVex);
        assertEquals(41.8789, main.infocardFragment.teltaVex.position.latitude, 1e-6);
    }

    @Test
    public void contactWhoseAddressIsACoordinatePairIsShownWithoutGeocoding() {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Spaces around the pair check that the app trims the text before splitting it at the
        // comma, e.g. " 41.8789, -87.6359 " must give longitude -87.6359.
        Contacts.address = " 41.8789, -87.6359 ";
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        ShadowWorkQueue.work.clear();
        answer(main, shadowOf(main).getNextStartedActivityForResult().intent, new Intent().setData(Uri.parse("content://com.android.contacts/data/8")));
        // take returns null because nothing with the geocoding action was queued after the clear.
        assertEquals(null, ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME));
        assertEquals(-87.6359, main.infocardFragment.teltaVex.position.longitude, 1e-6);
    }

    @Test
    public void searchMicPutsTheSpokenWordsIntoTheSearch() {
        // a device with a speech recogniser
        ResolveInfo recognizer = new ResolveInfo();
        // Registers one service for the RecognitionService.SERVICE_INTERFACE intent with the
        // shadow package manager, so the device appears to have a speech recogniser.
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.voice";
        recognizer.serviceInfo.name = "com.example.voice.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // Built directly, without MainActivity, so no controller is kept and tearDown leaves it
        // alone.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_speak_or_clear);
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());

        ArrayList<String> words = new ArrayList<>(Collections.singletonList("Joliet"));
        // Unlike answer(), this delivers the result without pausing the activity first.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        // The recognised phrase is put straight into the address field.
        assertEquals("Joliet", ((EditText) activity.findViewById(R.id.search_address)).getText().toString());
        // Advances the main looper by one second so work the search screen posted with a delay
        // runs; the geocoding of the typed text is expected only after that.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent work = ShadowWorkQueue.take(GeocoderJobIntentService.ACTION_GET_FROM_LOCATION_NAME);
        assertNotNull(work);
        assertEquals("Joliet", work.getStringExtra(GeocoderJobIntentService.EXTRA_PARAM_NAME));
    }

    @Test
    public void placesAutocompletePickIsReturnedAsTheSearchResult() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        // A Place carrying the id, name, address and position the returned result is checked
        // against.
        Place place = new Place("ChIJ-loop", "Willis Tower", "233 S Wacker Dr, Chicago, IL", new LatLng(41.8789, -87.6359));
        // Calls onActivityResult directly with request code 4099 and the place under
        // Autocomplete.EXTRA_PLACE, skipping the autocomplete screen itself.
        activity.onActivityResult(4099, Activity.RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));

        // A picked place finishes the search screen at once, handing back a TeltaVex with the
        // place's name, id and position in the result intent.
        assertTrue(activity.isFinishing());
        TeltaVex result = shadowOf(activity).getResultIntent().getParcelableExtra(SEARCH + "EXTRA_SEARCH_TELTAVEX_RESULT");
        assertEquals("Willis Tower", result.name);
        assertEquals("ChIJ-loop", result.placeId);
        assertEquals(-87.6359, result.position.longitude, 1e-6);
    }
}
