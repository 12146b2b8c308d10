// Stand-in for the Places SDK's PlacesClient (it needs Google's Places service, not reachable
// here): it asks the stand-in server (stubs/server/AppServer.java, its Google place rows) at the
// address in the app.server setting, off the caller's thread: fetchPlace for the place of an id,
// with the fields asked for; fetchPhoto for the image that the server draws for a photo.
package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Only fetchPlace and fetchPhoto exist here, unlike the Places SDK, where PlacesClient is an
 * interface that also has findAutocompletePredictions and findCurrentPlace.
 */
public class PlacesClient {
    private static final Executor background = Executors.newCachedThreadPool();

    public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
        return Tasks.call(background, new Callable<FetchPlaceResponse>() {
            @Override
            public FetchPlaceResponse call() throws Exception {
                List<Place> places = find("details?id=" + Uri.encode(request.getPlaceId()), request.getPlaceFields());
                if (places.isEmpty()) {
                    throw new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId()));
                }
                return new FetchPlaceResponse(places.get(0));
            }
        });
    }

    public Task<FetchPhotoResponse> fetchPhoto(final FetchPhotoRequest request) {
        final String reference = request.getPhotoMetadata().getPhotoReference();
        if (reference == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no photo reference")));
        }
        return Tasks.call(background, new Callable<FetchPhotoResponse>() {
            @Override
            public FetchPhotoResponse call() throws Exception {
                try (InputStream in = new URL(server() + "photo?ref=" + Uri.encode(reference)).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + reference));
                    }
                    return new FetchPhotoResponse(bitmap);
                }
            }
        });
    }

    static String server() {
        return System.getProperty("app.server", "https://places.googleapis.example") + "/google-places/";
    }

    /** The places that the server answers to a call (details, find), each with the fields asked for. */
    public static List<Place> find(String call, List<Place.Field> fields) throws IOException, JSONException {
        JSONArray answer;
        try (InputStream in = new URL(server() + call).openStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
        }
        List<Place> places = new ArrayList<>();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject p = answer.getJSONObject(i);
            List<PhotoMetadata> photos = new ArrayList<>();
            for (int k = 0; k < p.getJSONArray("photos").length(); k++) {
                photos.add(new PhotoMetadata(p.getJSONArray("photos").getString(k), null));
            }
            // The id is filled even when ID is not among the fields asked for, unlike the Places
            // SDK, which leaves fields that were not requested null. No field fills viewport or
            // attributions.
            places.add(new Place(p.getString("id"),
                    fields.contains(Place.Field.NAME) ? p.getString("name") : null,
                    fields.contains(Place.Field.ADDRESS) ? p.getString("address") : null,
                    fields.contains(Place.Field.LAT_LNG) ? new LatLng(p.getDouble("lat"), p.getDouble("lng")) : null,
                    fields.contains(Place.Field.PHONE_NUMBER) ? p.getString("phone") : null,
                    fields.contains(Place.Field.WEBSITE_URI) ? Uri.parse(p.getString("website")) : null,
                    fields.contains(Place.Field.PHOTO_METADATAS) ? photos : null));
        }
        return places;
    }
}
