// Stand-in for the Places SDK's Autocomplete widget (its service is not reachable here): the
// IntentBuilder's intent opens the stand-in screen (AutocompleteActivity) with the fields and
// initial query; the place and the status are read from its result intent under the names below.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    public static final String EXTRA_PLACE = "places/selected_place";
    public static final String EXTRA_STATUS = "places/status";
    static final String EXTRA_FIELDS = "places/fields";
    static final String EXTRA_QUERY = "places/initial_query";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent == null ? null : intent.<Status>getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR, "The autocomplete result has no status.");
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent();

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            intent.putExtra(EXTRA_FIELDS, new ArrayList<>(fields));
        }

        public IntentBuilder setInitialQuery(String query) {
            intent.putExtra(EXTRA_QUERY, query);
            return this;
        }

        public Intent build(Context context) {
            return intent.setClass(context, AutocompleteActivity.class);
        }
    }
}
