// Stand-in for the Places SDK's PlacesClient (it needs Google's Places service, not reachable
// here): fetchPlace finds only the places given to Places.addPlace; there are no photos to fetch.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;

import java.util.Map;

public class PlacesClient {
    private final Map<String, Place> places;

    public PlacesClient(Map<String, Place> places) {
        this.places = places;
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        Place place = places.get(request.getPlaceId());
        if (place == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId())));
        }
        return Tasks.forResult(new FetchPlaceResponse(place));
    }

    public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no photo service")));
    }
}
