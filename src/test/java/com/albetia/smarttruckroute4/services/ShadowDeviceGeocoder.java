package com.albetia.smarttruckroute4.services;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder for tests: answers point look-ups with the addresses a test gives it, and
 * name look-ups with those whose first line holds every word of the name (Robolectric's own shadow leaves the bounded name look-up, which the synchronous
 * calls use, unanswered).
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    /**
     * Tests may assign their own list; reset replaces it, so a list a test handed over is never
     * cleared.
     */
    public static List<Address> addresses = new ArrayList<>();
    /**
     * Every name looked up, in call order, for tests to assert on.
     */
    public static final List<String> names = new ArrayList<>();

    @Resetter
    public static void reset() {
        addresses = new ArrayList<>();
        names.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Ignores the coordinates and returns the first maxResults addresses. An empty list gives
        // an empty answer.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        names.add(locationName);
        List<Address> found = new ArrayList<>();
        for (Address address : addresses) {
            String line = address.getAddressLine(0).toLowerCase();
            boolean all = true;
            for (String word : locationName.toLowerCase().split("\\s+")) all &= line.contains(word);
            // Matches beyond maxResults are dropped, and earlier matches keep their list order.
            if (all && found.size() < maxResults) found.add(address);
        }
        // Answers synchronously on the caller's thread, with an empty list when nothing matches.
        listener.onGeocode(found);
    }
}
