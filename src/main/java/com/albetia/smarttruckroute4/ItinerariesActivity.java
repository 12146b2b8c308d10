/*
 * Lets the user search itineraries and pick one, then returns its label and way points to the
 * calling activity. Text typed in the toolbar search field is trimmed and passed to the hosted
 * ItinerariesFragment, which reloads its list. An empty field asks the fragment to load with a
 * null query. The fragment calls back through onItinerarySelected, which sets an OK result and
 * closes the screen. A back action first clears a non-empty query, and only a second press leaves.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.ui.ItinerariesFragment;
import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class ItinerariesActivity extends ScrollingActivity
        implements ItinerariesFragment.OnItineraryListener {

    /**
     * Assigned in onCreate, then used by back handling, keyboard hiding and listener removal.
     */
    public EditText searchEdit;
    /**
     * Holds the fragment that the FragmentManager restored, or a new one added in onCreate; the
     * watcher sends every query to it.
     */
    public ItinerariesFragment itinerariesFragment;

    public final TextWatcher searchWatcher = new TextWatcher() {

        // Last trimmed text seen; it starts null, so the first non-empty query always loads.
        public String previousText;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Because of trimming, whitespace changes alone don't count: typing "ab" then "ab "
            // gives "ab" twice, so the second edit loads nothing.
            String newText = editable.toString().trim();
            int lenght = newText.length();
            if (lenght > 0 && !newText.equals(previousText)) {
                itinerariesFragment.loadItineraries(ItinerariesActivity.this, newText);
            } else if (lenght == 0) {
                itinerariesFragment.loadItineraries(ItinerariesActivity.this, null);
            }
            previousText = newText;
        }
    };

    @Override
    public void onBackPressed() {
        // With a query present, back only clears it; setText(null) fires the watcher, which
        // reloads with a null query.
        if (searchEdit.getText().length() > 0) {
            MapUtils.hideKeyboard(this, searchEdit);
            searchEdit.setText(null);
            return;
        }
        MapUtils.hideKeyboard(this, searchEdit);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itineraries);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Routes the toolbar navigation icon through the same two-step back logic.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchEdit = toolbar.findViewById(R.id.search_itineraries);
        Drawable icon = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_search, null);
        if (icon != null) {
            icon = MapUtils.tintDrawable(this, icon, R.color.selector_enable_disable);
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        searchEdit.addTextChangedListener(searchWatcher);

        // After recreation the FragmentManager already holds the fragment, so a new one is added
        // only when none is found, which avoids stacking two in the container.
        FragmentManager fragmentManager = getSupportFragmentManager();
        itinerariesFragment =
                (ItinerariesFragment) fragmentManager.findFragmentById(R.id.itineraries_fragment);
        if (itinerariesFragment == null) {
            itinerariesFragment = new ItinerariesFragment();
            fragmentManager.beginTransaction().add(R.id.itineraries_fragment, itinerariesFragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchEdit != null) {
            // Detaches the watcher from the field when the activity is destroyed.
            searchEdit.removeTextChangedListener(searchWatcher);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItinerarySelected(String label, List<TeltaVex> wayPoints) {
        MapUtils.hideKeyboard(this, searchEdit);
        // Return the chosen itinerary to the caller
        Intent data = new Intent();
        // Copied into a new ArrayList because the parcelable list extra takes an ArrayList,
        // whatever List type the fragment passes.
        data.putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label", label);
        data.putParcelableArrayListExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list",
                new ArrayList<>(wayPoints));
        setResult(RESULT_OK, data);
        finish();
    }
}
