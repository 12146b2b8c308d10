/*
 * Lists points of interest from a content-provider query as RecyclerView rows and reports a tapped
 * row to the host activity. searchAt stores the category and search center, stops any running load
 * and starts a new one against PoiContract's POI URI. The center travels as query parameters, and
 * the selection depends on the category and an optional subcategory. The fragment's cursor then
 * feeds PoiAdapter, which reads each row through the static getPlace and getAmenities helpers and
 * renders address, distance, chain icon, phone link and amenity symbols. Rows whose cached
 * timestamp is missing or too old queue a server query through PoiJobIntentService, and
 * onDestroyView cancels those queries along with the loader.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import app.geo.math.GeoMath;
import app.teltavex.PoiContract;
import app.teltavex.RouteRepository;
import app.ui.CursorRecyclerFragment;
import app.ui.DialPhoneSpan;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The host Context must implement OnPoiSelectedListener; onAttach casts it and rethrows a
 * ClassCastException with a descriptive message when it does not.
 */
public class POIsAlongTheRouteFragment extends CursorRecyclerFragment {

    /**
     * Bold span that onBindViewHolder applies when highlighting the place name inside its
     * description; this one instance is passed for every row.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Callback for a tapped row. It receives the place built from that row, its amenities or null,
     * and a drawable resource for its icon, which is 0 when onClick did not resolve one.
     */
    public interface OnPoiSelectedListener {
        void onPoiSelected(TeltaVex place, PoiAmenities amenities,
                int placeIconRes);
    }

    /**
     * Set from the attached Context in onAttach; onClick calls it without a null check.
     */
    public OnPoiSelectedListener listener;

    /**
     * Category of the most recent searchAt call. onBindViewHolder uses it to pick the chain icon
     * and, for 9710, to show survey status instead of amenity rows.
     */
    public int categoryId;

    /**
     * Search center from the most recent searchAt. Distances and bearings in onBindViewHolder are
     * measured from it, so it must be set before any row with a `_data26` value is bound.
     */
    public LatLng center;

    /**
     * Chooses metric or other units for distance text; it is read from SettingsPrefs in
     * onCreateView and again in onResume, so a setting changed elsewhere applies when the fragment
     * comes back.
     */
    public boolean useMetric;

    /**
     * Replaces the current query with one for the given category around center. categoryId and
     * center are stored even when the fragment has no Context, but a load only starts when
     * getContext returns one.
     */
    @Override
    public void searchAt(int categoryId, Integer subcategoryId, LatLng center, float radius) {
        this.categoryId = categoryId;
        this.center = center;
        double lat = center.latitude;
        double lon = center.longitude;
        String selection;
        Context context;
        Uri.Builder uri;

        // The previous load is stopped first, so a query for an older search is not left running
        // next to the new one.
        stopLoader();

        context = getContext();

        if (context != null) {
            // The center goes into the URI as PARAM_LAT and PARAM_LON query parameters, not into
            // the selection; Double.toString keeps full precision, e.g. 40.7128 becomes "40.7128".
            uri = PoiContract.PoiColumns.POI_URI.buildUpon()
                    .appendQueryParameter("PARAM_LAT", Double.toString(lat))
                    .appendQueryParameter("PARAM_LON", Double.toString(lon));

            // Category 9710 has its own filter: `_data28` must equal "3", and subcategoryId is
            // ignored for this category.
            if (this.categoryId == 9710) {
                selection = String.format("`%s` = ? AND `%s` = ?",
                        "_data23",
                        "_data28"
                );

                startLoader(context,
                        uri.build(),
                        null, selection,
                        new String[]{Integer.toString(this.categoryId), "3"},
                        null
                );
            } else
            if (subcategoryId == null) {
                // Without a subcategory, any row of the category qualifies as long as `_data28`
                // has a value.
                selection = String.format("`%s` = ? AND `%s` IS NOT NULL",
                        "_data23",
                        "_data28"
                );

                startLoader(context,
                        uri.build(),
                        null, selection,
                        new String[]{Integer.toString(this.categoryId)},
                        null
                );
            } else {
                // With a subcategory, `_data22` must also match it; the same column is read later
                // as the chain id when choosing icons.
                selection = String.format("`%s` = ? AND `%s` IS NOT NULL AND `%s` = ?",
                        "_data23",
                        "_data28",
                        "_data22"
                );

                startLoader(context,
                        uri.build(),
                        null, selection,
                        new String[]{Integer.toString(this.categoryId), Integer.toString(subcategoryId)},
                        null
                );
            }
        }
    }

    /**
     * Fails at attach time when the host does not implement OnPoiSelectedListener, instead of on
     * the first tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnPoiSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement POIsAlongTheRouteFragment.OnPOIsAlongTheRouteListener");
        }
    }

    /**
     * The adapter is created once per view, and its constructor reads string resources through the
     * fragment, so this must run while the fragment is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView;
        Context context;

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        context = inflater.getContext();

        getRecyclerView().setAdapter(new PoiAdapter(context));

        useMetric = SettingsPrefs.isUseMetric(context);

        return rootView;
    }

    /**
     * Cancels pending server lookups queued by onBindViewHolder and stops the loader, so neither
     * keeps working for a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            PoiJobIntentService.cancelAll(context);
        }
        stopLoader();
    }

    /**
     * Re-reads the unit setting on each resume so distances bound afterwards use the current
     * preference.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            useMetric = SettingsPrefs.isUseMetric(context);
        }
    }

    /**
     * Builds the place for one row of the fragment's cursor. It returns null when the cursor is
     * null, the position is outside 0..count-1, or the move fails. The call moves the shared
     * cursor, so callers must not rely on its previous position. For a row whose `_data23` is
     * 10000001 and whose `_data3` is non-empty, the name is replaced by
     * R.string.route_instr_mile_marker formatted with that value, e.g. "142".
     */
    public static TeltaVex getPlace(POIsAlongTheRouteFragment fragment, int position) {
        TeltaVex place;
        Cursor cursor;
        cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount()
                && cursor.moveToPosition(position)) {
            TeltaVex.Builder builder = new TeltaVex.Builder(cursor);
            if (cursor.getInt(cursor.getColumnIndex("_data23"))
                    == 10000001) {
                String milepost = cursor.getString(cursor.getColumnIndex("_data3"));
                if (!TextUtils.isEmpty(milepost)) {
                    builder.name = fragment.getString(R.string.route_instr_mile_marker, milepost);
                }
            }
            place = builder.build();
        } else {
            place = null;
        }
        return place;
    }

    /**
     * Collects the amenity columns of one row into a PoiAmenities. Columns are matched by name, so
     * their order in the cursor does not matter, and an absent column leaves its builder field
     * untouched. The builder is only created on the first non-null recognised column. For that
     * reason the method returns null for an invalid position and also when none of these columns
     * holds a value.
     */
    public static PoiAmenities getAmenities(POIsAlongTheRouteFragment fragment, int position) {
        int numColumns;
        int col;
        String colName;
        Cursor cursor;
        PoiAmenities.Builder builder;
        cursor = fragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount()
                && cursor.moveToPosition(position)) {
            builder = null;
            numColumns = cursor.getColumnCount();
            for (col = 0; col < numColumns; col++) {
                colName = cursor.getColumnName(col);
                switch (colName) {
                    // Boolean columns: only the exact string "0" means false; "1", "yes" or even
                    // an empty string all read as true.
                    case "_data100":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            builder.hasWifi = !"0".equals(cursor.getString(col));
                        }
                        break;

                    case "_data101":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            builder.hasTSE = !"0".equals(cursor.getString(col));
                        }
                        break;

                    case "_data102":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            builder.hasTruckScales = !"0".equals(cursor.getString(col));
                        }
                        break;

                    case "_data103":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            builder.hasTruckRepairs = !"0".equals(cursor.getString(col));
                        }
                        break;

                    case "_data104":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            builder.hasTruckWash = !"0".equals(cursor.getString(col));
                        }
                        break;

                    // Numeric columns are parsed from strings. A value that does not parse is
                    // logged and skipped, leaving that field unset, but the builder already
                    // exists, so a non-null PoiAmenities is still returned.
                    case "_data105":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.showerStalls = Integer.parseInt(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data106":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.parkingSpaces = Integer.parseInt(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Restaurants are kept as raw text. The adapter shows an empty string as an x
                    // mark and null as a question mark, so the two must stay distinct.
                    case "_data107":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.restaurants = cursor.getString(col);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // Gas prices parse as doubles, e.g. "3.459" becomes 3.459. The adapter treats
                    // 0.0 as not offered and shows an x mark for it.
                    case "_data108":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.gasPriceUnleaded = Double.parseDouble(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data109":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.gasPriceMidgrade = Double.parseDouble(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data110":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.gasPricePremium = Double.parseDouble(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data111":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.gasPriceDiesel = Double.parseDouble(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // These survey fields drive the status line shown for category 9710.
                    // surveyIsOpen 0 or 1 selects Closed or Open, and surveyTimestamp is handed to
                    // java.util.Date as milliseconds.
                    case "_data200":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.surveyIsOpen = Integer.parseInt(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data201":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.surveyTimestamp = Long.parseLong(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    // The vacancy code is read by the adapter, where 0, 1 and 2 select the
                    // vacancy_full, vacancy_partial and vacancy_empty strings and any other value
                    // reads as unknown. Its timestamp is subtracted from System.currentTimeMillis
                    // to label how recent the report is.
                    case "_data106a":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.parkingSpacesAvailable = Integer.parseInt(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "_data106b":
                        if (!cursor.isNull(col)) {
                            if (builder == null) {
                                builder = new PoiAmenities.Builder();
                            }
                            try {
                                builder.parkingSpacesTimestamp = Long.parseLong(cursor.getString(col));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
            // Null here means no amenity column had a value; the adapter then hides all three
            // amenity rows.
            return builder == null ? null : builder.build();
        }
        return null;
    }

    /**
     * Holds the views of one result row, looked up once, with their icons tinted at construction,
     * so binding only sets text and visibility. The whole row view is the click target.
     */
    public class PoiViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final View row;

        public final ImageView chainImage;

        public final TextView addressText;

        public final TextView hoursText;

        public final TextView phoneText;

        public final View amenitiesRow1;

        public final TextView wifiText;

        public final TextView tseText;

        public final TextView truckScalesText;

        public final TextView restaurantsText;

        public final TextView gasPricesText;

        public final TextView distanceText;

        public final View amenitiesRow2;
        public final TextView showerStallsText;

        public final TextView truckRepairsText;

        public final TextView truckWashText;

        public final ImageView parkingImage;

        public final TextView parkingText;

        public final View amenitiesRow3;

        public final ImageView restaurantsImage;

        /**
         * Most compound icons are tinted colorAccent, while the hours icon uses colorOnSurface. A
         * null drawable from MapUtils.getTintedDrawable leaves that view without an icon instead
         * of failing.
         */
        public PoiViewHolder(Context context, View v) {
            super(v);
            int tintColor;
            Drawable icon;

            tintColor = ContextCompat.getColor(context, R.color.colorAccent);

            row = v.findViewById(R.id.poi_result);
            row.setOnClickListener(this);

            chainImage = (ImageView) v.findViewById(R.id.poi_result_chain);

            addressText = (TextView) v.findViewById(R.id.poi_result_address);

            hoursText = (TextView) v.findViewById(R.id.poi_result_hours);

            phoneText = (TextView) v.findViewById(R.id.poi_result_phone);

            amenitiesRow1 = v.findViewById(R.id.poi_result_amenities);

            amenitiesRow2 = v.findViewById(R.id.poi_result_amenities2);

            amenitiesRow3 = v.findViewById(R.id.poi_result_amenities3);

            wifiText = (TextView) v.findViewById(R.id.poi_result_amenity_wifi_text);

            tseText = (TextView) v.findViewById(R.id.poi_result_amenity_tse_text);

            showerStallsText = (TextView) v.findViewById(R.id.poi_result_amenity_shower_stalls_text);

            truckScalesText = (TextView) v.findViewById(R.id.poi_result_amenity_truck_scales_text);

            truckRepairsText =
                    (TextView) v.findViewById(R.id.poi_result_amenity_truck_repairs_text);

            truckWashText = (TextView) v.findViewById(R.id.poi_result_amenity_truck_wash_text);

            parkingImage = (ImageView) v.findViewById(R.id.poi_result_amenity_parking_spaces_image);

            parkingText = (TextView) v.findViewById(R.id.poi_result_amenity_parking_spaces_text);

            restaurantsImage = (ImageView) v.findViewById(R.id.poi_result_amenity_restaurants_image);

            restaurantsText = (TextView) v.findViewById(R.id.poi_result_amenity_restaurants_text);

            gasPricesText = (TextView) v.findViewById(R.id.poi_result_amenity_gas_prices_text);

            distanceText = (TextView) v.findViewById(R.id.poi_result_distance);

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_access_time,
                    ContextCompat.getColor(context, R.color.colorOnSurface));
            if (icon != null) {
                hoursText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_phone, tintColor);
            if (icon != null) {
                phoneText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_wifi, tintColor);
            if (icon != null) {
                wifiText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_tse, tintColor);
            if (icon != null) {
                tseText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_shower_stalls,
                    tintColor);
            if (icon != null) {
                showerStallsText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_truck_scales,
                    tintColor);
            if (icon != null) {
                truckScalesText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_repairs,
                    tintColor);
            if (icon != null) {
                truckRepairsText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_truck_wash,
                    tintColor);
            if (icon != null) {
                truckWashText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_parking_spaces,
                    tintColor);
            if (icon != null) {
                parkingImage.setImageDrawable(icon);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_restaurants,
                    tintColor);
            if (icon != null) {
                restaurantsImage.setImageDrawable(icon);
            }

            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_gas_prices,
                    tintColor);
            if (icon != null) {
                gasPricesText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        }

        /**
         * Rebuilds place and amenities from the cursor at the holder's current position rather
         * than keeping bound copies, then passes them with an icon resource to the listener.
         */
        @Override
        public void onClick(View v) {
            TeltaVex place;
            PoiAmenities amenities;
            int position;
            int poiIcon = 0;

            // getAdapterPosition can return RecyclerView.NO_POSITION (-1); getPlace and
            // getAmenities then return null for it.
            position = getAdapterPosition();

            place = getPlace(POIsAlongTheRouteFragment.this, position);

            amenities = getAmenities(POIsAlongTheRouteFragment.this, position);

            try {
                // The icon is only resolved when `_data27` parses to exactly 100.0 or the
                // repository reports a route. If `_data27` is missing or not numeric, the
                // exception is caught before hasRoute is consulted, so poiIcon stays 0 even with a
                // route.
                if (100.0 == Double.parseDouble(getColumnValue(position,
                        "_data27"))
                        || RouteRepository.getInstance2().hasRoute()) {
                    int chainId;
                    // A missing or non-numeric chain id falls back to -1, so only a bad `_data23`
                    // aborts the icon lookup. Unlike binding, the category here comes from the
                    // row's own `_data23` and not from the fragment's categoryId.
                    try {
                        chainId = Integer.parseInt(getColumnValue(position,
                                "_data22"));
                    } catch (NumberFormatException | NullPointerException e) {
                        chainId = -1;
                    }
                    poiIcon = MapUtils.getPoiIconRes(chainId,
                            Integer.parseInt(getColumnValue(position,
                                    "_data23")));
                }
            } catch (NumberFormatException | NullPointerException e) {
                e.printStackTrace();
            }

            // The listener is called even when place is null, e.g. for a position of -1.
            listener.onPoiSelected(place, amenities, poiIcon);
        }
    }

    /**
     * Base for clickable spans that carry the text they act on; subclasses still supply
     * ClickableSpan's abstract onClick.
     */
    public static abstract class ClickableLinkSpan extends ClickableSpan {
        public final String text;

        public ClickableLinkSpan(String text) {
            this.text = text;
        }
    }

    /**
     * Binds each cursor row to a PoiViewHolder; the item count follows the fragment's cursor, so
     * the list stays empty until a cursor exists.
     */
    public class PoiAdapter extends RecyclerView.Adapter {
        public final POIsAlongTheRouteFragment fragment = POIsAlongTheRouteFragment.this;

        /**
         * Markers used throughout binding: a question mark for an unknown (null) value, a check
         * mark for true, and an x mark for false or zero. All three are loaded from resources
         * once, in the constructor.
         */
        public final String questionMarkSymbol;
        public final String checkMarkSymbol;
        public final String xMarkSymbol;
        public final Context context;
        /**
         * Output buffer for Location.distanceBetween, shared by every bind. Index 0 receives the
         * distance in meters and index 1 the initial bearing in degrees, so both are only
         * meaningful right after that call.
         */
        public final float[] distanceResults;
        /**
         * Bold span for the distance text, separate from the fragment's span that is used for the
         * address.
         */
        public final StyleSpan boldSpan;

        public PoiAdapter(Context context) {
            questionMarkSymbol = POIsAlongTheRouteFragment.this
                    .getString(R.string.label_symbol_question_mark);

            checkMarkSymbol = POIsAlongTheRouteFragment.this
                    .getString(R.string.label_symbol_check_mark);

            xMarkSymbol = POIsAlongTheRouteFragment.this
                    .getString(R.string.label_symbol_x_mark);

            this.context = context;

            distanceResults = new float[2];

            boldSpan = new StyleSpan(Typeface.BOLD);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // attachToRoot is false so RecyclerView can add the inflated view to its parent
            // itself.
            return new PoiViewHolder(context, LayoutInflater.from(context).inflate(
                    R.layout.adapter_poi_result, parent, false));
        }

        /**
         * Fills a row in a fixed order: address, freshness, distance, icon, phone, amenities or
         * survey status, and finally a background refresh when stale. Holders are recycled, so
         * each branch sets or clears its views; otherwise a value from a previous row would stay
         * visible.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder pvh, int position) {
            PoiViewHolder viewHolder;

            viewHolder = (PoiViewHolder) pvh;

            TeltaVex place;
            PoiAmenities amenities;
            String distanceValue;
            boolean isExpired;
            boolean hasParkingSpaces;
            boolean hasVacancyStatus;
            String tstampStr;

            place = getPlace(POIsAlongTheRouteFragment.this, position);
            // A row that cannot be read clears the address, icon and amenity rows and returns
            // early, so no refresh is queued for it.
            if (place == null) {
                viewHolder.addressText.setText(null);
                viewHolder.chainImage.setImageDrawable(null);
                viewHolder.amenitiesRow1.setVisibility(View.GONE);
                viewHolder.amenitiesRow2.setVisibility(View.GONE);
                viewHolder.amenitiesRow3.setVisibility(View.GONE);
                return;
            }

            // `_data25` is a millisecond timestamp compared with the clock, and null means the row
            // was never fetched, which counts as expired. At the address step, isExpired reflects
            // only this null check; the age is computed further below.
            tstampStr = getColumnValue(position, "_data25");
            isExpired = tstampStr == null;

            distanceValue = place.getDescription(true);
            // Without a description, a never-fetched row shows the hint string and a fetched one
            // the no-address string; otherwise the place name is bolded inside the description.
            if (TextUtils.isEmpty(distanceValue)) {
                if (isExpired) {
                    viewHolder.addressText.setText(R.string.nearby_pois_result_item_hint);
                } else {
                    viewHolder.addressText.setText(R.string.nearby_pois_result_item_no_address);
                }
            } else {
                viewHolder.addressText.setText(MapUtils
                        .highlightText(place.getDescription(true), place.getName(),
                                POIsAlongTheRouteFragment.this.boldSpan));
            }

            if (tstampStr != null) {
                try {
                    // A timestamp exactly MAX_AGE_MILLIS old is still fresh, and one a millisecond
                    // older is expired; an unparsable timestamp counts as expired.
                    isExpired = System.currentTimeMillis()
                            - Long.parseLong(tstampStr) > PoiContract.PoiColumns.MAX_AGE_MILLIS;
                } catch (NumberFormatException e) {
                    isExpired = true;
                }

            }

            // `_data26` only decides whether distance is shown; its value is not used, and the
            // distance is recomputed from center to the place position.
            if (getColumnValue(position, "_data26") == null) {
                viewHolder.distanceText.setVisibility(View.GONE);
            } else {
                Location.distanceBetween(
                        center.latitude,
                        center.longitude,
                        place.position.latitude,
                        place.position.longitude,
                        distanceResults
                );

                viewHolder.distanceText.setText(
                        MapUtils.formatDistanceStyled(
                                context,
                                distanceResults[0],
                                useMetric,
                                true, boldSpan
                        )
                );
                // A non-breaking space keeps the direction symbol on the same line as the
                // distance.
                viewHolder.distanceText.append("\u00a0");

                // distanceBetween reports the bearing in the range -180 to 180 degrees, e.g. -90
                // for due west; it goes through GeoMath.normalizeBearing before the direction
                // symbol is chosen.
                viewHolder.distanceText.append(MapUtils.getDirectionSymbol(
                        context,
                        GeoMath.normalizeBearing(distanceResults[1])
                ));

                viewHolder.distanceText.setVisibility(View.VISIBLE);
            }

            // distanceValue is reused to hold the `_data22` chain id; a null or non-numeric value
            // becomes -1.
            distanceValue = getColumnValue(position, "_data22");
            int chainId;
            try {
                chainId = distanceValue != null ? Integer.parseInt(distanceValue) : -1;
            } catch (NumberFormatException e) {
                chainId = -1;
            }

            // The category comes from the fragment's categoryId, so every row of one search uses
            // the same category; a result of -1 falls back to the generic place icon.
            int poiIcon = MapUtils.getPoiIconRes(chainId,
                    categoryId);
            if (poiIcon == -1) {
                poiIcon = R.drawable.vec_ic_place;
            }

            viewHolder.chainImage.setImageDrawable(MapUtils.getTintedDrawable(
                    context,
                    poiIcon,
                    null
            ));

            // Every icon except the seven drawables listed gets a white rounded background, and
            // those seven are drawn without one; the else branch clears a background left from a
            // recycled row.
            if (poiIcon != R.drawable.poi_9522_0021
                    && poiIcon != R.drawable.poi_9522_0138
                    && poiIcon != R.drawable.poi_9522_0573
                    && poiIcon != R.drawable.poi_9522_4798
                    && poiIcon != R.drawable.poi_9522_5001
                    && poiIcon != R.drawable.poi_9522_5002
                    && poiIcon != R.drawable.poi_9522_9900000) {
                viewHolder.chainImage.setBackground(MapUtils.getTintedDrawable(
                        context,
                        R.drawable.rounded_corners_white,
                        null
                ));
            } else {
                viewHolder.chainImage.setBackground(null);
            }

            // The no-phone branch also clears the text and movement method, so a recycled holder
            // does not keep an old number clickable.
            if (TextUtils.isEmpty(place.phone)) {
                viewHolder.phoneText.setVisibility(View.GONE);
                viewHolder.phoneText.setText(null);
                viewHolder.phoneText.setMovementMethod(null);
            } else {
                SpannableString spannableString = new SpannableString(place.getFormattedPhone());

                // The span covers the whole formatted number but is given the raw place.phone.
                // LinkMovementMethod is what lets a TextView deliver taps to a ClickableSpan.
                spannableString.setSpan(new DialPhoneSpan(PoiAdapter.this, place.phone), 0,
                        spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.phoneText.setText(spannableString);
                viewHolder.phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.phoneText.setVisibility(View.VISIBLE);
            }

            amenities = getAmenities(POIsAlongTheRouteFragment.this, position);
            // Category 9710 never shows amenity rows, even when amenities exist. Every amenity
            // text is cleared so a recycled holder carries nothing over.
            if (amenities == null || categoryId == 9710) {
                viewHolder.amenitiesRow1.setVisibility(View.GONE);
                viewHolder.amenitiesRow2.setVisibility(View.GONE);
                viewHolder.amenitiesRow3.setVisibility(View.GONE);
                viewHolder.wifiText.setText(null);
                viewHolder.tseText.setText(null);
                viewHolder.showerStallsText.setText(null);
                viewHolder.truckScalesText.setText(null);
                viewHolder.truckRepairsText.setText(null);
                viewHolder.truckWashText.setText(null);
                viewHolder.parkingText.setText(null);
                viewHolder.gasPricesText.setText(null);

                // For 9710 the hours line becomes a survey status, with the timestamp in the
                // default locale's short date and time format, e.g. "Status: Open as of" followed
                // by that date. Any surveyIsOpen other than 0 or 1 prints "Status: Unknown".
                if (categoryId == 9710 && amenities != null
                        && !amenities.hasNoSurvey()) {
                    String statusText;
                    switch (amenities.surveyIsOpen) {
                        case 0:
                            statusText = "Status: Closed as of "
                                    + DateFormat
                                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                                            Locale.getDefault())
                                    .format(new Date(amenities.surveyTimestamp));
                            break;

                        case 1:
                            statusText = "Status: Open as of "
                                    + DateFormat
                                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                                            Locale.getDefault())
                                    .format(new Date(amenities.surveyTimestamp));
                            break;

                        default:
                            statusText = "Status: Unknown";
                            break;
                    }
                    viewHolder.hoursText.setText(statusText);
                    viewHolder.hoursText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.hoursText.setVisibility(View.GONE);
                }
            } else {
                // The normal amenity display hides the hours line. Each field below maps null to a
                // question mark and false or zero to an x mark.
                viewHolder.hoursText.setVisibility(View.GONE);

                if (amenities.hasWifi == null) {
                    viewHolder.wifiText.setText(questionMarkSymbol);
                } else {
                    viewHolder.wifiText.setText(amenities.hasWifi
                            ? checkMarkSymbol
                            : xMarkSymbol);
                }

                if (amenities.hasTSE == null) {
                    viewHolder.tseText.setText(questionMarkSymbol);
                } else {
                    viewHolder.tseText.setText(amenities.hasTSE
                            ? checkMarkSymbol
                            : xMarkSymbol);
                }

                if (amenities.showerStalls == null) {
                    viewHolder.showerStallsText.setText(questionMarkSymbol);
                } else {
                    // Shower stalls: 0 shows an x mark, and any other count, e.g. 12, is formatted
                    // through format_number_integer.
                    viewHolder.showerStallsText.setText(amenities.showerStalls == 0
                            ? xMarkSymbol
                            : String.format(Locale.getDefault(), getString(R.string.format_number_integer),
                                    amenities.showerStalls));
                }

                if (amenities.hasTruckScales == null) {
                    viewHolder.truckScalesText.setText(questionMarkSymbol);
                } else {
                    viewHolder.truckScalesText.setText(amenities.hasTruckScales
                            ? checkMarkSymbol
                            : xMarkSymbol);
                }

                if (amenities.hasTruckRepairs == null) {
                    viewHolder.truckRepairsText.setText(questionMarkSymbol);
                } else {
                    viewHolder.truckRepairsText.setText(amenities.hasTruckRepairs
                            ? checkMarkSymbol
                            : xMarkSymbol);
                }

                if (amenities.hasTruckWash == null) {
                    viewHolder.truckWashText.setText(questionMarkSymbol);
                } else {
                    viewHolder.truckWashText.setText(amenities.hasTruckWash
                            ? checkMarkSymbol
                            : xMarkSymbol);
                }

                // Parking: null gives a question mark and no vacancy lines, and 0 gives an x mark.
                // A positive count, e.g. 40, shows the total string and then the vacancy lines.
                // tstampStr is reused here for the formatted count.
                if (amenities.parkingSpaces == null) {
                    hasParkingSpaces = false;

                    viewHolder.parkingText.setText(questionMarkSymbol);
                } else {
                    hasParkingSpaces = amenities.parkingSpaces > 0;

                    if (hasParkingSpaces) {
                        tstampStr = String.format(Locale.getDefault(), getString(R.string.format_number_integer), amenities.parkingSpaces);

                        viewHolder.parkingText.setText(
                                getString(R.string.infocard_amenities_parking_spaces_total,
                                        tstampStr
                                )
                        );
                    } else {
                        viewHolder.parkingText.setText(xMarkSymbol);
                    }
                }

                // Vacancy lines are appended below the total, each after a newline, and only when
                // the total is positive.
                if (hasParkingSpaces) {
                    if (amenities.parkingSpacesAvailable == null) {
                        viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                        hasVacancyStatus = false;
                    } else {
                        switch (amenities.parkingSpacesAvailable) {
                            case 0:
                                viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_vacancy_full));
                                hasVacancyStatus = true;
                                break;

                            case 1:
                                viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_vacancy_partial));
                                hasVacancyStatus = true;
                                break;

                            case 2:
                                viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_vacancy_empty));
                                hasVacancyStatus = true;
                                break;

                            default:
                                viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                                hasVacancyStatus = false;
                                break;
                        }
                    }

                    // Freshness is only shown for vacancy codes 0, 1 or 2 that have a timestamp.
                    // Up to 15 minutes is recent, under 70 minutes is the hour string, and
                    // anything older is old. For example, a 20-minute-old report is 1,200,000 ms,
                    // above 900,000 and below 4,200,000, so it gets the hour string.
                    if (hasVacancyStatus && amenities.parkingSpacesTimestamp != null) {
                        long tstamp = System.currentTimeMillis()
                                - amenities.parkingSpacesTimestamp;

                        if (tstamp <= TimeUnit.MINUTES.toMillis(15)) {
                            viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_status_recent));
                        } else if (tstamp < TimeUnit.MINUTES.toMillis(70)) {
                            viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_status_hour));
                        } else {
                            viewHolder.parkingText.append('\n' + getString(R.string.infocard_amenities_parking_spaces_status_old));
                        }
                    }
                }

                // Null means unknown and shows a question mark, an empty string shows an x mark,
                // and any other text is shown as stored; tstampStr briefly holds the text for the
                // emptiness test.
                if (amenities.restaurants == null) {
                    viewHolder.restaurantsText.setText(questionMarkSymbol);
                } else if ((tstampStr = amenities.restaurants).isEmpty()) {
                    viewHolder.restaurantsText.setText(xMarkSymbol);
                } else {
                    viewHolder.restaurantsText.setText(amenities.restaurants);
                }

                // Four price slots fill the gas-prices string in unleaded, midgrade, premium,
                // diesel order. null shows a question mark, 0.0 an x mark, and any other value
                // three decimals in the default locale, e.g. 3.4 becomes "3.400".
                tstampStr = getString(
                        R.string.infocard_amenities_gas_prices_text,
                        amenities.gasPriceUnleaded == null
                                ? questionMarkSymbol
                                : amenities.gasPriceUnleaded == 0.0
                                ? xMarkSymbol
                                : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceUnleaded),
                        amenities.gasPriceMidgrade == null
                                ? questionMarkSymbol
                                : amenities.gasPriceMidgrade == 0.0
                                ? xMarkSymbol
                                : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceMidgrade),
                        amenities.gasPricePremium == null
                                ? questionMarkSymbol
                                : amenities.gasPricePremium == 0.0
                                ? xMarkSymbol
                                : String.format(Locale.getDefault(), "%.3f", amenities.gasPricePremium),
                        amenities.gasPriceDiesel == null
                                ? questionMarkSymbol
                                : amenities.gasPriceDiesel == 0.0
                                ? xMarkSymbol
                                : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceDiesel)
                );

                // The array repeats the four values built above, and MapUtils.highlightAllText
                // applies a RelativeSizeSpan(1.1f) with them. A change to any price formatting
                // rule must be made in both places.
                viewHolder.gasPricesText.setText(MapUtils.highlightAllText(tstampStr,
                        new String[]{
                                amenities.gasPriceUnleaded == null
                                        ? questionMarkSymbol
                                        : amenities.gasPriceUnleaded == 0.0
                                        ? xMarkSymbol
                                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceUnleaded),
                                amenities.gasPriceMidgrade == null
                                        ? questionMarkSymbol
                                        : amenities.gasPriceMidgrade == 0.0
                                        ? xMarkSymbol
                                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceMidgrade),
                                amenities.gasPricePremium == null
                                        ? questionMarkSymbol
                                        : amenities.gasPricePremium == 0.0
                                        ? xMarkSymbol
                                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPricePremium),
                                amenities.gasPriceDiesel == null
                                        ? questionMarkSymbol
                                        : amenities.gasPriceDiesel == 0.0
                                        ? xMarkSymbol
                                        : String.format(Locale.getDefault(), "%.3f",amenities.gasPriceDiesel),
                        },
                        new RelativeSizeSpan(1.1f)));

                // All three amenity rows are shown together; the branch above hides them together.
                viewHolder.amenitiesRow1.setVisibility(View.VISIBLE);
                viewHolder.amenitiesRow2.setVisibility(View.VISIBLE);
                viewHolder.amenitiesRow3.setVisibility(View.VISIBLE);
            }

            // Stale or never-fetched entries get refreshed in the background
            if (isExpired) {
                // Stale rows queue a server lookup keyed by the place id parsed as a long, and
                // rows without an id are skipped. Lookups are queued during binding, which is why
                // onDestroyView cancels all PoiJobIntentService work.
                tstampStr = place.id;
                if (tstampStr != null) {
                    PoiJobIntentService.queryPoiOnServer(context,
                            Long.parseLong(tstampStr)
                                    );
                }
            }

        }

        @Override
        public int getItemCount() {
            // A null cursor counts as an empty list, so the adapter can exist before the first
            // load delivers rows.
            return cursor == null ? 0 : cursor.getCount();
        }

    }

}
