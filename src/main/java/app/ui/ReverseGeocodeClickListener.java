/*
 * Click handler for a via row. If the row's display name is a pair of coordinates, it parses them
 * and, on a new single-thread executor, asks the reverse geocoder for a route-type result. The
 * first address returned is posted back to the main thread. There a name is built from street,
 * locality or sublocality, first-level administrative area and postal code, and the row is
 * replaced by a copy with that name. The copy is also passed to
 * GeoPlacesJobIntentService.updateHistory, and only that row is redrawn.
 */
package app.ui;

import android.location.Address;
import androidx.fragment.app.FragmentActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.ViaFragment;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONException;

import app.teltavex.RouteRepository;
import app.route.map.MapUtils;
import app.geo.math.GeoMath;

public class ReverseGeocodeClickListener extends ViaFragment.HolderClickListener {
    public final ViaFragment.ViaAdapter holder3;

    public ReverseGeocodeClickListener(ViaFragment.ViaAdapter viaPlacesAdapter, ViaFragment.ViaViewHolder viaItemListener) {
        super(viaItemListener);
        this.holder3 = viaPlacesAdapter;
    }

    // Replaces a coordinate-only via point with a reverse-geocoded address.
    @Override
    public void onClick(View view) {
        int adapterPosition = this.holder.getAdapterPosition();
        // -1 means the holder is no longer bound to a row, so the click is ignored.
        if (adapterPosition != -1) {
            TeltaVex teltaVex = this.holder3.places.get(adapterPosition);
            if (teltaVex != null) {
                // Only names that fully match ViaFragment.COORDINATE_PATTERN are geocoded; group 1
                // is read as latitude and group 2 as longitude, so the pattern's group order must
                // stay that way.
                Matcher matcher = ViaFragment.COORDINATE_PATTERN.matcher(teltaVex.getDisplayName(true));
                if (matcher.matches()) {
                    String group = matcher.group(1);
                    Objects.requireNonNull(group);
                    double lat = Double.parseDouble(group);
                    String group2 = matcher.group(2);
                    Objects.requireNonNull(group2);
                    double lng = Double.parseDouble(group2);
                    // CoordinateTask carries the place, both coordinates and a hashed serial from
                    // RouteRepository; the anonymous subclass below reads them as latitude,
                    // longitude, label and place.
                    Executors.newSingleThreadExecutor().execute(new ViaFragment.CoordinateTask(teltaVex, lat, lng, RouteRepository.getInstance2().getHashedSerial("ttt")) {
                        @Override
                        public void run() {
                            // Runs off the main thread; quits before the network call if
                            // MapUtils.isActivityFinished reports the fragment's activity
                            // finished.
                            if (MapUtils.isActivityFinished(ReverseGeocodeClickListener.this.holder3.viaFragment.getActivity())) {
                                return;
                            }
                            List list;
                            try {
                                // Double.toString keeps full precision and a dot separator
                                // whatever the locale, for example 40.5 and -3.25 become
                                // 40.5,-3.25.
                                String format = String.format("%s,%s", Double.toString(latitude), Double.toString(longitude));
                                // The key and value arrays are paired by index, so latlng gets the
                                // coordinate string and result_type gets route.
                                list = GeoMath.fetchGeocodeResults(new String[]{"latlng", "result_type"}, new String[]{format, "route"}, 1, label, null, "https://geo.example/geocode/google-reverse-geocode.php");
                            } catch (JSONException e) {
                                // A JSON failure is logged and treated like no result, so the row
                                // keeps its coordinate name.
                                e.printStackTrace();
                                list = null;
                            }
                            // Only the first address is used; a null or empty list leaves the row
                            // unchanged.
                            if (list != null && list.size() > 0) {
                                // List and adapter changes have to happen on the main thread, so
                                // the update is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new ViaFragment.GeocodeTask(place, (Address) list.get(0)) {
                                    @Override
                                    public void run() {
                                        FragmentActivity activity = ReverseGeocodeClickListener.this.holder3.viaFragment.getActivity();
                                        // Checked again because the activity may have finished
                                        // during the network call.
                                        if (!MapUtils.isActivityFinished(activity)) {
                                            // The row is looked up again with indexOf, since rows
                                            // may have moved or been removed while geocoding; if
                                            // it is gone nothing is updated.
                                            int indexOf = ReverseGeocodeClickListener.this.holder3.places.indexOf(this.place);
                                            if (indexOf != -1) {
                                                StringBuilder sb = new StringBuilder();
                                                String thoroughfare = this.address.getThoroughfare();
                                                // isEmpty records only whether a street was found;
                                                // it decides whether a comma goes before the
                                                // locality or sublocality.
                                                boolean isEmpty = TextUtils.isEmpty(thoroughfare);
                                                if (!isEmpty) {
                                                    sb.append(thoroughfare);
                                                }
                                                String locality = this.address.getLocality();
                                                if (!TextUtils.isEmpty(locality)) {
                                                    if (!isEmpty) {
                                                        sb.append(", ");
                                                    }
                                                    sb.append(locality);
                                                } else {
                                                    // Sublocality is used only when locality is empty;
                                                    // for example, street Main St with no locality and
                                                    // sublocality Downtown gives Main St, Downtown.
                                                    String subLocality = this.address.getSubLocality();
                                                    if (!TextUtils.isEmpty(subLocality)) {
                                                        if (!isEmpty) {
                                                            sb.append(", ");
                                                        }
                                                        sb.append(subLocality);
                                                    }
                                                }
                                                Bundle extras = this.address.getExtras();
                                                // Prefers the administrative_area_level_1 extra when
                                                // the Address carries it, else getAdminArea(); from
                                                // here on separators depend on sb.length(), since
                                                // earlier parts may be missing.
                                                String adminArea = extras != null && extras.containsKey("administrative_area_level_1") ? extras.getString("administrative_area_level_1") : this.address.getAdminArea();
                                                if (!TextUtils.isEmpty(adminArea)) {
                                                    if (sb.length() > 0) {
                                                        sb.append(", ");
                                                    }
                                                    sb.append(adminArea);
                                                }
                                                String postalCode = this.address.getPostalCode();
                                                if (!TextUtils.isEmpty(postalCode)) {
                                                    // The postal code is joined with a space, not a
                                                    // comma, for example Main St, Springfield, IL 62701.
                                                    if (sb.length() > 0) {
                                                        sb.append(" ");
                                                    }
                                                    sb.append(postalCode);
                                                }
                                                // If every part was empty, the row keeps its
                                                // coordinate name and nothing is saved.
                                                if (sb.length() > 0) {
                                                    TeltaVex.Builder builder = new TeltaVex.Builder(this.place);
                                                    builder.name = sb.toString();
                                                    TeltaVex updatedPlace = builder.build();
                                                    // The updated place goes to history first; the list
                                                    // then holds the new copy at the same index.
                                                    GeoPlacesJobIntentService.updateHistory(activity, updatedPlace, null);
                                                    ReverseGeocodeClickListener.this.holder3.places.set(indexOf, updatedPlace);
                                                    // notifyItemChanged redraws only this row rather
                                                    // than the whole list.
                                                    ReverseGeocodeClickListener.this.holder3.notifyItemChanged(indexOf);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }
}
