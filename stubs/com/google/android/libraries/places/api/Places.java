// Stand-in for the Places SDK's Places (it needs Google's Places service, not reachable here):
// initialisation takes the key and does nothing more; a client finds only the places a test has
// given it with addPlace.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Places {
    private static final Map<String, Place> given = new ConcurrentHashMap<>();
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(given);
    }

    /** For tests: a place that clients will then find by its id. */
    public static void addPlace(Place place) {
        given.put(place.getId(), place);
    }
}
