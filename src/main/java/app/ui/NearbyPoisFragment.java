/*
 * Lists points of interest around a location in a RecyclerView, reading rows from a cursor that a
 * bounded content-provider query fills. searchAt stores the category and centre, builds a box
 * around the centre and starts the loader. Each bind reads its row through the static helpers
 * getPlace and getAmenities, which move the one shared cursor. The row then shows an address, a
 * distance with a direction, an icon, a phone link and either amenities or a survey status, and
 * asks the server to refresh rows that are stale. A tap hands the place, its amenities and an icon
 * to the host's OnNearbyPoisListener.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.teltavex.PoiContract;
import app.teltavex.RouteRepository;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import app.geo.math.GeoMath;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Relies on CursorRecyclerFragment for the cursor field, startLoader and stopLoader,
 * getRecyclerView and getColumnValue. Every row read here moves that single cursor's position, so
 * a later column read sees whichever row was moved to last.
 */
public class NearbyPoisFragment extends CursorRecyclerFragment
{
    /**
     * Rebuilds a TeltaVex for one row. It returns null when there is no cursor, when the position
     * is outside 0..count-1 (this includes RecyclerView's -1 for no position), or when
     * moveToPosition fails. Moving the cursor is a deliberate side effect, so a caller that reads
     * columns afterwards reads this same row.
     */
    public static TeltaVex getPlace(NearbyPoisFragment frag, int position)
    {
        final Cursor cursor = frag.cursor;
        if(cursor != null && position >= 0 && position < cursor.getCount())
        {
            if(cursor.moveToPosition(position))
            {
                // The builder takes its fields from the current cursor row, and only the name may
                // be replaced after that.
                TeltaVex.Builder place = new TeltaVex.Builder(cursor);
                // The special naming below applies only when this int is exactly 10000001.
                final int streetviewType = cursor.getInt(
                        cursor.getColumnIndex("_data23"));
                // mile marker category
                if(streetviewType == 10000001)
                {
                    String description = cursor.getString(
                            cursor.getColumnIndex("_data3"));
                    // When _data3 is null or empty the builder's own name is kept. Otherwise the
                    // name becomes the route_instr_mile_marker string resource with that text
                    // filled in.
                    if(!TextUtils.isEmpty(description))
                        place.name = frag.getString(
                                R.string.route_instr_mile_marker, description);
                }
                return place.build();
            }
        }
        return null;
    }

    /**
     * Walks every column of the row by name and fills the builder only for the recognized _data1xx
     * and _data20x names, so column order does not matter and any other column is ignored. The
     * builder is created only when the first recognized column turns out to be non-null. If there
     * is none, the method returns null. The binder treats that as "no amenities", and onClick
     * passes it on unchanged.
     */
    public static PoiAmenities getAmenities(NearbyPoisFragment frag, int position)
    {
        final Cursor cursor = frag.cursor;
        if(cursor != null && position >= 0 && position < cursor.getCount())
        {
            if(cursor.moveToPosition(position))
            {
                PoiAmenities.Builder amenities = null;
                for(int i = 0, c = cursor.getColumnCount(); i < c; i++)
                {
                    // Every case has the same shape: skip SQL NULL, create the builder if it does
                    // not exist yet, then convert the text. A column left unset is displayed by
                    // the binder as the unknown symbol.
                    switch(cursor.getColumnName(i))
                    {
                        case "_data100":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                // Any non-null text other than exactly "0" counts as true. So "1",
                                // "2" and "yes" all give true, and so does " 0" with a leading
                                // space.
                                amenities.hasWifi = !"0".equals(cursor.getString(i));
                            }
                            break;
                        case "_data101":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                amenities.hasTSE = !"0".equals(cursor.getString(i));
                            }
                            break;
                        case "_data105":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                // A value that does not parse, such as "4.5" or "", only prints a
                                // stack trace. The builder still exists and this field keeps its
                                // default, so the row still shows amenities.
                                try
                                {
                                    amenities.showerStalls = Integer.parseInt(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data102":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                amenities.hasTruckScales = !"0".equals(cursor.getString(i));
                            }
                            break;
                        case "_data103":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                amenities.hasTruckRepairs = !"0".equals(cursor.getString(i));
                            }
                            break;
                        case "_data104":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                amenities.hasTruckWash = !"0".equals(cursor.getString(i));
                            }
                            break;
                        case "_data106":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    amenities.parkingSpaces = Integer.parseInt(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data106a":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // The binder reads this parsed code as 0 full, 1 partial, 2
                                    // empty, and treats any other value as unknown.
                                    amenities.parkingSpacesAvailable =
                                            Integer.parseInt(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data106b":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // This is later subtracted from System.currentTimeMillis(), so
                                    // it is compared as epoch milliseconds.
                                    amenities.parkingSpacesTimestamp = Long.parseLong(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data107":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // The text is kept as it is. The binder shows an empty string
                                    // as the cross symbol and any other text verbatim.
                                    amenities.restaurants = cursor.getString(i);
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data108":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // The fuel prices are parsed as doubles. The binder shows 0 as
                                    // the cross symbol and every other value with three decimals.
                                    amenities.gasPriceUnleaded = Double.parseDouble(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data109":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    amenities.gasPriceMidgrade = Double.parseDouble(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data110":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    amenities.gasPricePremium = Double.parseDouble(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data111":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    amenities.gasPriceDiesel = Double.parseDouble(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data201":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // The binder passes this to new Date, so it is read as epoch
                                    // milliseconds.
                                    amenities.surveyTimestamp = Long.parseLong(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case "_data200":
                            if(!cursor.isNull(i))
                            {
                                if(amenities == null)
                                    amenities = new PoiAmenities.Builder();
                                try
                                {
                                    // The binder reads 1 as open and 0 as closed, and any other
                                    // number as unknown.
                                    amenities.surveyIsOpen = Integer.parseInt(cursor.getString(i));
                                }
                                catch(NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                // This is null only when no recognized column held a value.
                return amenities == null ? null : amenities.build();
            }
        }
        return null;
    }

    /**
     * An inner class, so that a tap can reach the fragment's cursor and listener. It looks up
     * every row view once and tints the fixed icons once per holder, which leaves binding to
     * change only text, visibility and the chain icon.
     */
    public class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public final ImageView chainIcon;
        public final TextView addressText;
        public final TextView phoneText;
        public final TextView hoursText;
        public final View root;

        public final View amenitiesRow;
        public final View amenitiesRow2;
        public final View amenitiesRow3;
        public final TextView wifiText;
        public final TextView tseText;
        public final TextView showerText;
        public final TextView scalesText;
        public final TextView repairsText;
        public final TextView washText;
        public final ImageView parkingIcon;
        public final TextView parkingText;
        public final ImageView restaurantIcon;
        public final TextView restaurantsText;
        public final TextView gasPricesText;

        public final TextView distanceText;

        public PoiViewHolder(Context context, View v)
        {
            super(v);
            // Only the view with id poi_result gets this holder as its click listener.
            root = v.findViewById(R.id.poi_result);
            root.setOnClickListener(this);
            chainIcon = v.findViewById(R.id.poi_result_chain);
            addressText = v.findViewById(R.id.poi_result_address);
            phoneText = v.findViewById(R.id.poi_result_phone);
            hoursText = v.findViewById(R.id.poi_result_hours);

            amenitiesRow = v.findViewById(R.id.poi_result_amenities);
            amenitiesRow2 = v.findViewById(R.id.poi_result_amenities2);
            amenitiesRow3 = v.findViewById(R.id.poi_result_amenities3);
            wifiText = v.findViewById(R.id.poi_result_amenity_wifi_text);
            tseText = v.findViewById(R.id.poi_result_amenity_tse_text);
            showerText = v.findViewById(R.id.poi_result_amenity_shower_stalls_text);
            scalesText = v.findViewById(R.id.poi_result_amenity_truck_scales_text);
            repairsText = v.findViewById(R.id.poi_result_amenity_truck_repairs_text);
            washText = v.findViewById(R.id.poi_result_amenity_truck_wash_text);
            parkingIcon = v.findViewById(R.id.poi_result_amenity_parking_spaces_image);
            parkingText = v.findViewById(R.id.poi_result_amenity_parking_spaces_text);
            restaurantIcon = v.findViewById(R.id.poi_result_amenity_restaurants_image);
            restaurantsText = v.findViewById(R.id.poi_result_amenity_restaurants_text);
            gasPricesText = v.findViewById(R.id.poi_result_amenity_gas_prices_text);

            distanceText = v.findViewById(R.id.poi_result_distance);

            // The accent colour tints the phone and amenity icons, while the hours icon uses the
            // on-surface colour. Each tinted drawable is applied only when getTintedDrawable
            // returns non-null, and the view is otherwise left without that icon.
            final @ColorInt int colorPrimary = ContextCompat.getColor(context, R.color.colorAccent);
            Drawable icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_access_time,
                    ContextCompat.getColor(context, R.color.colorOnSurface));
            if(icon != null)
                hoursText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_phone, colorPrimary);
            if(icon != null)
                phoneText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_wifi, colorPrimary);
            if(icon != null)
                wifiText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_tse, colorPrimary);
            if(icon != null)
                tseText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_shower_stalls,
                    colorPrimary);
            if(icon != null)
                showerText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_truck_scales, colorPrimary);
            if(icon != null)
                scalesText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_repairs, colorPrimary);
            if(icon != null)
                repairsText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_truck_wash, colorPrimary);
            if(icon != null)
                washText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // Parking and restaurants use separate ImageViews, so their icons are set with
            // setImageDrawable and not as compound drawables.
            icon = MapUtils.getTintedDrawable(context,
                    R.drawable.vec_ic_amenity_parking_spaces, colorPrimary);
            if(icon != null)
                parkingIcon.setImageDrawable(icon);
            icon = MapUtils.getTintedDrawable(context,
                    R.drawable.vec_ic_amenity_restaurants, colorPrimary);
            if(icon != null)
                restaurantIcon.setImageDrawable(icon);
            icon = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_amenity_gas_prices, colorPrimary);
            if(icon != null)
                gasPricesText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        /**
         * Resolves the row from the adapter position at tap time, not at bind time, so it reflects
         * the current cursor. At position -1 both helpers return null, and the listener then
         * receives a null place, null amenities and icon 0.
         */
        @Override
        public void onClick(View view)
        {
            final int position = getAdapterPosition();
            final TeltaVex place = getPlace(NearbyPoisFragment.this, position);
            final PoiAmenities amenities = getAmenities(NearbyPoisFragment.this, position);
            // 0 stands for no icon. It stays 0 unless the condition below holds and every parse
            // succeeds.
            int iconResId = 0;
            try
            {
                // The icon is resolved only when _data27 parses to exactly 100.0 or the repository
                // from getInstance2 reports a route. The parse runs first, so a null or
                // non-numeric _data27 throws into the outer catch before hasRoute is ever checked.
                if(100d == Double.parseDouble(
                        getColumnValue(position, "_data27")) ||
                        RouteRepository.getInstance2().hasRoute())
                {
                    int poi;
                    try
                    {
                        // A missing or non-numeric _data22 falls back to -1. A bad _data23 below
                        // still aborts through the outer catch and leaves the icon at 0.
                        poi = Integer.parseInt(getColumnValue(position, "_data22"));
                    }
                    catch(NumberFormatException | NullPointerException e)
                    {
                        poi = -1;
                    }
                    // Here the category comes from the row's own _data23. onBindViewHolder uses
                    // the fragment's category field instead.
                    iconResId = MapUtils.getPoiIconRes(
                            poi,
                            Integer.parseInt(getColumnValue(position, "_data23"))
                    );
                }
            }
            catch(NumberFormatException | NullPointerException e)
            {
                e.printStackTrace();
            }
            // This is reached even when the place lookup or the icon lookup failed.
            listener.onPoiSelected(place, amenities, iconResId);
        }
    }

    /**
     * The item count mirrors the cursor, and each bind pulls its row through getPlace and
     * getAmenities. Every branch sets the visibility and content of the views it handles, because
     * recycled holders would otherwise keep the previous row's text, icons and visibility.
     */
    public class PoiAdapter extends RecyclerView.Adapter
    {
        public final NearbyPoisFragment fragment = NearbyPoisFragment.this;
        public final Context context;
        /**
         * The symbols are resolved with the fragment's getString when the adapter is built. That
         * happens in onCreateView, while the fragment is attached.
         */
        public final String unknownText = getString(R.string.label_symbol_question_mark);
        public final String checkText = getString(R.string.label_symbol_check_mark);
        public final String crossText = getString(R.string.label_symbol_x_mark);

        /**
         * An output buffer for Location.distanceBetween that every bind reuses. Index 0 receives
         * the distance in metres and index 1 the initial bearing in degrees. A length of two
         * leaves out the final bearing.
         */
        public final float[] distanceResults = new float[2];
        public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        public PoiAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            // This stays zero until the loader has delivered a cursor.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new PoiViewHolder(context, LayoutInflater.from(context)
                    .inflate(R.layout.adapter_poi_result, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cast holds because onCreateViewHolder creates only PoiViewHolder.
            PoiViewHolder h = (PoiViewHolder)holder;
            TeltaVex place = getPlace(NearbyPoisFragment.this, position);
            // When the row cannot be read, this branch clears the address and the chain icon and
            // hides all three amenity rows.
            if(place == null)
            {
                h.addressText.setText(null);
                h.chainIcon.setImageDrawable(null);
                h.amenitiesRow.setVisibility(View.GONE);
                h.amenitiesRow2.setVisibility(View.GONE);
                h.amenitiesRow3.setVisibility(View.GONE);
            }
            else
            {
                // A null _data25 means the row has no request time, so it starts out outdated.
                final String requestedTime = getColumnValue(position, "_data25");
                boolean outdated = requestedTime == null;
                // The choice between the hint and the no-address text happens before the age check
                // below. So only a row with no request time at all gets the hint, while a row with
                // an old timestamp gets the no-address text. A non-empty description is shown with
                // the place name highlighted in the fragment's bold span.
                if(TextUtils.isEmpty(place.getDescription(true)))
                {
                    if(outdated)
                        h.addressText.setText(R.string.nearby_pois_result_item_hint);
                    else
                        h.addressText.setText(R.string.nearby_pois_result_item_no_address);
                }
                else
                    h.addressText.setText(MapUtils.highlightText(place.getDescription(true), place.getName(),
                            NearbyPoisFragment.this.boldSpan));
                // A request time older than MAX_AGE_MILLIS, or one that does not parse, marks the
                // row outdated. A time in the future gives a negative difference and keeps the row
                // current.
                if(requestedTime != null)
                {
                    try
                    {
                        if(System.currentTimeMillis() - Long.parseLong(requestedTime) >
                                PoiContract.PoiColumns.MAX_AGE_MILLIS)
                            outdated = true;
                    }
                    catch(NumberFormatException ignored)
                    {
                        outdated = true;
                    }
                }
                // _data26 only decides whether a distance is shown; its value is never read. The
                // distance is measured from the location stored by searchAt to the place's
                // position.
                if(getColumnValue(position, "_data26") == null)
                    h.distanceText.setVisibility(View.GONE);
                else
                {
                    // distanceResults[0] is formatted in metric or imperial units according to
                    // useMetric. distanceResults[1], the initial bearing, is normalized and turned
                    // into a direction symbol.
                    Location.distanceBetween(location.latitude, location.longitude,
                            place.position.latitude, place.position.longitude, distanceResults);
                    h.distanceText.setText(
                            MapUtils.formatDistanceStyled(context, distanceResults[0],
                                    useMetric, true, boldSpan));
                    // The non-breaking space keeps the direction symbol on the same line as the
                    // distance.
                    h.distanceText.append("\u00a0");
                    h.distanceText.append(MapUtils.getDirectionSymbol(
                            context, GeoMath.normalizeBearing(distanceResults[1])));
                    h.distanceText.setVisibility(View.VISIBLE);
                }
                // A missing or unparsable _data22 leaves poi at -1.
                final String poiId = getColumnValue(position, "_data22");
                int poi = -1;
                if(poiId != null)
                {
                    try
                    {
                        poi = Integer.parseInt(poiId);
                    }
                    catch(NumberFormatException ignored) { }
                }
                // This uses the fragment's search category, not the row's. A result of -1 means no
                // match and falls back to the generic place icon.
                int iconResId = MapUtils.getPoiIconRes(
                        poi, NearbyPoisFragment.this.category);
                if(iconResId == -1)
                    iconResId = R.drawable.vec_ic_place;
                h.chainIcon.setImageDrawable(
                        MapUtils.getTintedDrawable(context, iconResId, null));
                // these icons are shown without the white rounded background
                switch(iconResId)
                {
                    case R.drawable.poi_9522_0021:
                    case R.drawable.poi_9522_0138:
                    case R.drawable.poi_9522_0573:
                    case R.drawable.poi_9522_4798:
                    case R.drawable.poi_9522_5001:
                    case R.drawable.poi_9522_5002:
                    case R.drawable.poi_9522_9900000:
                        h.chainIcon.setBackground(null);
                        break;
                    default:
                        h.chainIcon.setBackground(MapUtils.getTintedDrawable(
                                context, R.drawable.rounded_corners_white, null));
                }
                // Clearing the text and the movement method keeps a recycled holder from carrying
                // over an earlier row's clickable phone span.
                if(TextUtils.isEmpty(place.phone))
                {
                    h.phoneText.setVisibility(View.GONE);
                    h.phoneText.setText(null);
                    h.phoneText.setMovementMethod(null);
                }
                else
                {
                    // The span covers the whole formatted number, while DialPhoneClickListener
                    // receives the raw place.phone. LinkMovementMethod is what delivers taps on
                    // the TextView to a ClickableSpan.
                    final SpannableString s = new SpannableString(place.getFormattedPhone());
                    s.setSpan(new DialPhoneClickListener(this, place.phone), 0, s.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    h.phoneText.setText(s);
                    h.phoneText.setMovementMethod(LinkMovementMethod.getInstance());
                    h.phoneText.setVisibility(View.VISIBLE);
                }
                final PoiAmenities amenities = getAmenities(NearbyPoisFragment.this, position);
                // category 9710 shows the survey status instead of amenities
                if(amenities == null || category == 9710)
                {
                    h.amenitiesRow.setVisibility(View.GONE);
                    h.amenitiesRow2.setVisibility(View.GONE);
                    h.amenitiesRow3.setVisibility(View.GONE);
                    h.wifiText.setText(null);
                    h.tseText.setText(null);
                    h.showerText.setText(null);
                    h.scalesText.setText(null);
                    h.repairsText.setText(null);
                    h.washText.setText(null);
                    h.parkingText.setText(null);
                    h.gasPricesText.setText(null);
                    // The status line is shown only for category 9710 with non-null amenities
                    // whose hasNoSurvey() is false. Otherwise the hours view is hidden.
                    if(category == 9710 && amenities != null && !amenities.hasNoSurvey())
                    {
                        final String openSince;
                        // For example, surveyIsOpen 1 gives "Status: Open as of " followed by the
                        // timestamp in the default locale's short date and time, and 0 gives the
                        // closed text. Values such as -1 or 5 give "Status: Unknown" with no date.
                        switch(amenities.surveyIsOpen)
                        {
                            case 1:
                                openSince = "Status: Open as of " + DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                                        .format(new Date(amenities.surveyTimestamp));
                                break;
                            case 0:
                                openSince = "Status: Closed as of " + DateFormat.getDateTimeInstance(
                                        DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                                        .format(new Date(amenities.surveyTimestamp));
                                break;
                            default:
                                openSince = "Status: Unknown";
                        }
                        h.hoursText.setText(openSince);
                        h.hoursText.setVisibility(View.VISIBLE);
                    }
                    else
                        h.hoursText.setVisibility(View.GONE);
                }
                else
                {
                    // The hours view is hidden whenever the amenity rows are shown.
                    h.hoursText.setVisibility(View.GONE);
                    // Each flag has three states: null shows the unknown symbol, true the check
                    // mark and false the cross.
                    if(amenities.hasWifi == null)
                        h.wifiText.setText(unknownText);
                    else
                        h.wifiText.setText(amenities.hasWifi ? checkText : crossText);
                    if(amenities.hasTSE == null)
                        h.tseText.setText(unknownText);
                    else
                        h.tseText.setText(amenities.hasTSE ? checkText : crossText);
                    // Zero stalls shows the cross symbol. A count such as 12 is shown through the
                    // format_number_integer resource in the default locale.
                    if(amenities.showerStalls == null)
                        h.showerText.setText(unknownText);
                    else
                        h.showerText.setText(amenities.showerStalls == 0 ? crossText :
                                String.format(Locale.getDefault(), getString(R.string.format_number_integer),
                                        amenities.showerStalls));
                    if(amenities.hasTruckScales == null)
                        h.scalesText.setText(unknownText);
                    else
                        h.scalesText.setText(amenities.hasTruckScales ? checkText : crossText);
                    if(amenities.hasTruckRepairs == null)
                        h.repairsText.setText(unknownText);
                    else
                        h.repairsText.setText(amenities.hasTruckRepairs ? checkText : crossText);
                    if(amenities.hasTruckWash == null)
                        h.washText.setText(unknownText);
                    else
                        h.washText.setText(amenities.hasTruckWash ? checkText : crossText);
                    // hasParking is true only for a positive count. Null shows unknown, and 0 or a
                    // negative count shows the cross symbol. Only a positive count gets the
                    // vacancy and recency lines appended below.
                    final boolean hasParking;
                    if(amenities.parkingSpaces == null)
                    {
                        h.parkingText.setText(unknownText);
                        hasParking = false;
                    }
                    else if(amenities.parkingSpaces > 0)
                    {
                        hasParking = true;
                        final String parking = String.format(Locale.getDefault(),
                                getString(R.string.format_number_integer), amenities.parkingSpaces);
                        h.parkingText.setText(
                                getString(R.string.infocard_amenities_parking_spaces_total, parking));
                    }
                    else
                    {
                        hasParking = false;
                        h.parkingText.setText(crossText);
                    }
                    if(hasParking)
                    {
                        final boolean hasAvailability;
                        // Each vacancy line is appended on a new line under the total. Codes 0, 1
                        // and 2 count as known availability; null or any other code appends the
                        // unknown line and suppresses the recency line.
                        if(amenities.parkingSpacesAvailable == null)
                        {
                            h.parkingText.append("\n" +
                                    getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                            hasAvailability = false;
                        }
                        else switch(amenities.parkingSpacesAvailable)
                        {
                            case 1:
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_vacancy_partial));
                                hasAvailability = true;
                                break;
                            case 2:
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_vacancy_empty));
                                hasAvailability = true;
                                break;
                            case 0:
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_vacancy_full));
                                hasAvailability = true;
                                break;
                            default:
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                                hasAvailability = false;
                        }
                        // For example, a timestamp 20 minutes old gives an age of 1,200,000 ms.
                        // That is above 900,000 (15 minutes) and below 4,200,000 (70 minutes), so
                        // the "hour" line is added. An age of exactly 15 minutes still counts as
                        // recent because the test uses ≤.
                        if(hasAvailability && amenities.parkingSpacesTimestamp != null)
                        {
                            final long age = System.currentTimeMillis() -
                                    amenities.parkingSpacesTimestamp;
                            if(age <= TimeUnit.MINUTES.toMillis(15L))
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_status_recent));
                            else if(age < TimeUnit.MINUTES.toMillis(70L))
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_status_hour));
                            else
                                h.parkingText.append("\n" +
                                        getString(R.string.infocard_amenities_parking_spaces_status_old));
                        }
                    }
                    // Null shows the unknown symbol and an empty string the cross symbol. Any
                    // other text is shown verbatim.
                    if(amenities.restaurants == null)
                        h.restaurantsText.setText(unknownText);
                    else
                        h.restaurantsText.setText(amenities.restaurants.isEmpty() ? crossText :
                                amenities.restaurants);
                    // The slots hold unleaded, midgrade, premium and diesel in that order. Each
                    // initial empty string is overwritten by one of the branches below.
                    final String[] prices = new String[]{
                            "", "", "", ""
                    };
                    // For example, 3.4 becomes "3.400" and 3.459 stays "3.459", using the default
                    // locale's decimal separator. 0 becomes the cross symbol.
                    if(amenities.gasPriceUnleaded == null)
                        prices[0] = unknownText;
                    else
                        prices[0] = amenities.gasPriceUnleaded == 0 ? crossText :
                                String.format(Locale.getDefault(), "%.3f", amenities.gasPriceUnleaded);
                    if(amenities.gasPriceMidgrade == null)
                        prices[1] = unknownText;
                    else
                        prices[1] = amenities.gasPriceMidgrade == 0 ? crossText :
                                String.format(Locale.getDefault(), "%.3f", amenities.gasPriceMidgrade);
                    if(amenities.gasPricePremium == null)
                        prices[2] = unknownText;
                    else
                        prices[2] = amenities.gasPricePremium == 0 ? crossText :
                                String.format(Locale.getDefault(), "%.3f", amenities.gasPricePremium);
                    if(amenities.gasPriceDiesel == null)
                        prices[3] = unknownText;
                    else
                        prices[3] = amenities.gasPriceDiesel == 0 ? crossText :
                                String.format(Locale.getDefault(), "%.3f", amenities.gasPriceDiesel);
                    // The four strings are filled into the gas-prices resource and then passed
                    // again to highlightAllText, which applies a 1.1× RelativeSizeSpan.
                    final String amenityText = getString(
                            R.string.infocard_amenities_gas_prices_text,
                            prices[0], prices[1], prices[2], prices[3]);
                    h.gasPricesText.setText(MapUtils.highlightAllText(amenityText, prices,
                            new RelativeSizeSpan(1.1f)));
                    // The rows become visible only after every amenity text has been set.
                    h.amenitiesRow.setVisibility(View.VISIBLE);
                    h.amenitiesRow2.setVisibility(View.VISIBLE);
                    h.amenitiesRow3.setVisibility(View.VISIBLE);
                }
                // The id is parsed as a long. The call is repeated on every bind of a row that is
                // still outdated, for example when it scrolls back into view.
                if(outdated && place.id != null)
                    PoiJobIntentService.queryPoiOnServer(context,
                            Long.parseLong(place.id));
            }
        }
    }

    /**
     * The host context must implement this, or onAttach throws. The callback comes from the
     * holder's click handler, and iconResId may be 0 when no icon was resolved.
     */
    public interface OnNearbyPoisListener
    {
        @UiThread
        void onPoiSelected(TeltaVex place, @Nullable PoiAmenities amenities,
                @DrawableRes int iconResId);
    }

    /**
     * A bold span used for the address highlight. The adapter keeps its own separate one for the
     * distance text.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public OnNearbyPoisListener listener;
    /**
     * The centre last passed to searchAt. Binding reads it whenever a row has a non-null _data26.
     */
    public LatLng location;
    /**
     * Read again in onCreateView and onResume. Only rows bound after the change use the new value.
     */
    public boolean useMetric;
    /**
     * The category last passed to searchAt. It decides the chain icon in binding and whether the
     * 9710 survey display replaces amenities.
     */
    public int category;

    /**
     * Rethrows the cast failure with a message that names the required interface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (OnNearbyPoisListener)context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() +
                    " must implement NearbyPoisFragment.OnNearbyPoisListener");
        }
    }

    /**
     * The adapter is installed after super.onCreateView has built the layout that getRecyclerView
     * returns.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = container.getContext();
        getRecyclerView().setAdapter(new PoiAdapter(context));
        useMetric = SettingsPrefs.isUseMetric(context);
        return root;
    }

    /**
     * Cancels the queued server queries through PoiJobIntentService and stops the loader as the
     * view goes away.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        final Context context = getContext();
        if(context != null)
            PoiJobIntentService.cancelAll(context);
        stopLoader();
    }

    /**
     * Rereads the unit setting so that a change made elsewhere takes effect when the user returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        final Context context = getContext();
        if(context != null)
            useMetric = SettingsPrefs.isUseMetric(context);
    }

    /**
     * Stores the category and centre before anything else, so they change even when there is no
     * context and the method returns early; any running load is stopped first. Points range away
     * at bearings 45° and 225° become the northeast and southwest corners. In a flat approximation
     * each corner lies range/√2 off along each axis, so a range of 1000 gives about 707 north and
     * 707 east, and the box's half-side is smaller than range.
     */
    @Override
    public void searchAt(int category, Integer subType, LatLng location, float range)
    {
        this.category = category;
        this.location = location;
        stopLoader();
        final Context context = getContext();
        if(context == null)
            return;

        final double[] north = new double[2];
        final double[] south = new double[2];
        GeoMath.destinationPoint(
                location.latitude, location.longitude, 45f, range, null, north);
        GeoMath.destinationPoint(
                location.latitude, location.longitude, 225f, range, null, south);
        final LatLonBounds bounds = new LatLonBounds(
                new LatLon(south[0], south[1]),
                new LatLon(north[0], north[1]));
        // The in_bounds path carries the box edges, a limit of "50" and the centre as query
        // parameters.
        final Uri uri = PoiContract.PoiColumns.POI_URI.buildUpon().appendPath("in_bounds")
                .appendQueryParameter("PARAM_LIMIT", "50")
                .appendQueryParameter("PARAM_NORTH",
                        Double.toString(bounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST",
                        Double.toString(bounds.northeast.longitude))
                .appendQueryParameter("PARAM_SOUTH",
                        Double.toString(bounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST",
                        Double.toString(bounds.southwest.longitude))
                .appendQueryParameter("PARAM_LAT",
                        Double.toString(location.latitude))
                .appendQueryParameter("PARAM_LON",
                        Double.toString(location.longitude))
                .build();
        // The selection filters _data23 by category and, when subType is given, _data22 as well.
        // The values are bound through ? arguments, and only the fixed column names are formatted
        // into the backticks.
        if(subType == null)
            startLoader(context, uri, null, String.format(
                    "`%s` = ?", "_data23"),
                    new String[]{
                            Integer.toString(category)
                    }, null);
        else
            startLoader(context, uri, null, String.format(
                    "`%s` = ? AND `%s` = ?", "_data23", "_data22"),
                    new String[]{
                            Integer.toString(category), Integer.toString(subType)
                    }, null);
    }

    /**
     * An abstract base that only stores a target string for subclasses to use in onClick. Being
     * static, it holds no reference to the fragment.
     */
    public static abstract class StringClickableSpan extends ClickableSpan
    {
        public final String target;
        public StringClickableSpan(String target)
        {
            this.target = target;
        }
    }
}
