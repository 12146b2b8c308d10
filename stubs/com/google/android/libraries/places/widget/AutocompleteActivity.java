// Stand-in for the Places SDK's autocomplete screen (it needs Google's Places service, not
// reachable here): it answers its initial query at once, as if the user picked the first
// suggestion: the first place of the stand-in server whose name and address hold every word of
// the query, with the fields asked for; RESULT_ERROR with a status when none matches or the
// server cannot be reached. Results are read with Autocomplete.getPlaceFromIntent and
// getStatusFromIntent.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String query = getIntent().getStringExtra(Autocomplete.EXTRA_QUERY);
        @SuppressWarnings("unchecked")
        final List<Place.Field> fields = (List<Place.Field>) getIntent().getSerializableExtra(Autocomplete.EXTRA_FIELDS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent();
                int code = RESULT_ERROR;
                try {
                    List<Place> found = PlacesClient.find("find?text=" + Uri.encode(query), fields);
                    if (found.isEmpty()) {
                        result.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, "No place found for " + query));
                    } else {
                        result.putExtra(Autocomplete.EXTRA_PLACE, found.get(0));
                        code = RESULT_OK;
                    }
                } catch (Exception e) {
                    result.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()));
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, result);
                        finish();
                    }
                });
            }
        }).start();
    }
}
