/*
 * Shows a panel of point-of-interest shortcuts and opens a nearby-POI search for the chosen
 * category. onCreateView wires six rows to onClick. Five rows map straight to a fixed category
 * code, and the sixth row first asks for a category in a list dialog. startNearbyPois launches
 * NearbyPoisActivity with the category, an optional chain id and mapCenter. onActivityResult
 * forwards the picked item to the host, which onAttach requires to implement
 * OnSearchPoiItemClickListener.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;

import app.util.IntentFactory;
import app.ui.PoiCategoryDialogListener;
import app.route.map.MapUtils;

public class SearchPoiFragment extends Fragment implements View.OnClickListener
{
    /**
     * Map position sent to the nearby search as its center; nothing in this class assigns it, so
     * the host must set it, and if unset null is sent.
     */
    public LatLng mapCenter;
    /**
     * Host activity cast in onAttach; onActivityResult calls it without a null check.
     */
    public OnSearchPoiItemClickListener listener;

    public SearchPoiFragment()
    {
    }

    /**
     * Implemented by the host; onActivityResult calls exactly one of these per result, depending
     * on which result extra is present.
     */
    public interface OnSearchPoiItemClickListener
    {
        void onTrulosLoadSelected(TrulosLoad trulosLoad, int residId);
        void onTeltaVexSelected(TeltaVex teltaVex, PoiAmenities poiAmenities, int residId);
    }

    /**
     * Does nothing if the activity is gone or finishing; a null chainId is sent as -1, and request
     * code 241 must match the check in onActivityResult.
     */
    public void startNearbyPois(int category, Integer chainId)
    {
        FragmentActivity activity = getActivity();

        if (!MapUtils.isActivityFinished(activity)) {
            startActivityForResult(new Intent(activity, NearbyPoisActivity.class)
                    .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", category)
                    .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", chainId==null ? -1 : chainId)
                    .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", mapCenter), 241);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled searches and results with no data.
        if (requestCode==241 && resultCode==Activity.RESULT_OK && data!=null) {
            // The TeltaVex extra wins if both result extras are present; the amenities extra may
            // be absent and then arrives as null, and residId falls back to 0.
            if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT")) {
                TeltaVex teltaVex = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
                PoiAmenities poiAmenities = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT");
                int residId = data.getIntExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);
                listener.onTeltaVexSelected(teltaVex, poiAmenities, residId);
            } else if (data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT")) {
                // Only reached when there is no TeltaVex result; if neither extra exists, nothing
                // is forwarded.
                TrulosLoad trulosLoad = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT");
                int residId = data.getIntExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", 0);
                listener.onTrulosLoadSelected(trulosLoad, residId);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast at attach time so a wrong host shows up at once rather than on the first
        // result.
        try {
            listener = (OnSearchPoiItemClickListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement SearchPoiFragment.OnSearchPoiItemClickListener");
        }
    }

    @Override
    public void onClick(View view)
    {
        // Example: tapping the gas-stations row sets 5540 and calls startNearbyPois(5540, null),
        // which sends chain id -1.
        final int category;
        switch (view.getId()) {
        case R.id.explore_truck_stops: category = 9522; break;
        case R.id.explore_retail_outlets: category = 10000010; break;
        case R.id.explore_distribution_centers: category = 424990; break;
        case R.id.explore_weigh_stations: category = 9710; break;
        case R.id.explore_gas_stations: category = 5540; break;
        // Any other id, in practice the explore_more row, opens a category list whose listener
        // gets this fragment; the return skips startNearbyPois here.
        default: // query POI category first
            FragmentActivity activity = getActivity();
            if (!MapUtils.isActivityFinished(activity)) {
                AlertDialog.Builder builder = IntentFactory.createAlertBuilderWithTitle(activity, R.string.explore_select_category);
                builder.setItems(R.array.explore_pois, new PoiCategoryDialogListener(this));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return;
        }
        startNearbyPois(category, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_poi, container, false);
        // The inflated view's context is used for drawables because this runs before the fragment
        // view is attached.
        Context ctx = view.getContext();

        // Each of the six rows repeats this pattern: set the click listener, then add a start icon
        // tinted with the selector_enable_disable color; if the drawable is null the row gets no
        // icon but stays clickable.
        TextView textView = view.findViewById(R.id.explore_truck_stops);
        textView.setOnClickListener(this);
        Drawable drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_local_shipping, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView = view.findViewById(R.id.explore_retail_outlets);
        textView.setOnClickListener(this);
        drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_cart, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView = view.findViewById(R.id.explore_distribution_centers);
        textView.setOnClickListener(this);
        drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_factory, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView = view.findViewById(R.id.explore_weigh_stations);
        textView.setOnClickListener(this);
        drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_scale_balance, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView = view.findViewById(R.id.explore_gas_stations);
        textView.setOnClickListener(this);
        drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_local_gas_station, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        textView = view.findViewById(R.id.explore_more);
        textView.setOnClickListener(this);
        drawable = MapUtils.getTintedDrawable(ctx, R.drawable.vec_ic_expand_more, null);
        if (drawable != null) {
            drawable = MapUtils.tintDrawable(ctx, drawable, R.color.selector_enable_disable);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        return view;
    }
}
