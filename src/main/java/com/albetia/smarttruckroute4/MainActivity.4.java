package com.albetia.smarttruckroute4;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.ui.IconGenerator;
import com.albetia.smartbusroute4.R;
import app.billing.ScrollingActivity;
import app.billing.RouteMapFragment;
import app.teltavex.Placemark;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.route.map.MapUtils;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main map screen. It implements the navigation, map, overlay, panel and info-card listener
 * interfaces and places the turn markers on the route map.
 */
public class MainActivity extends ScrollingActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        RouteMapFragment.MapFragmentListener,
        UnreadMessagesFragment.UnreadListener,
        WeatherLayerMapFragment.OverlayListener,
        c.h.b.a_2.b_2,
        NavPanelFragment.NavPanelListener,
        InfocardFragment.InfocardListener
{
    public View topPanel;

    public GoogleMap googleMap;

    public boolean isActive;

    // marker icons keyed by shield label and marker kind
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();

    /**
     * Adds one route-instruction marker for the placemark and returns it. It returns null when the
     * type is not listed, when no map is set, when no layout inflater is available, or, for exits,
     * when the exit name is empty. Every marker is centred horizontally over the point with its
     * bottom edge on it, and sits at z-index 25 with alpha 0.9.
     */
    public final Marker createTurnMarker(Context context, Placemark mp) {
        // The cache key is built as label plus kind suffix. With no label the key is the suffix
        // alone, such as "_turn_left_marker", so all unlabeled markers of one kind share one icon.
        String markerUniqueId = "";
        Marker m = null;
        switch (mp.type) {
            // traffic circles
            case 100:
            case 101:
                if (null != googleMap && (mp.type == 100 || mp.type == 101)) {

                    String ordinal;
                    // exitOrdinal picks an entry from the ordinals array by position: 2 selects
                    // the third entry. A null value leaves the shield with the arrow only.
                    if (mp.exitOrdinal == null) {
                        ordinal = null;
                    } else {
                        try {
                            // Both a value past the end and a negative value throw an
                            // ArrayIndexOutOfBoundsException, which this catch handles, so either
                            // gets the "far" label.
                            ordinal = context.getResources().getStringArray(R.array.ordinals)[mp.exitOrdinal.intValue()].toUpperCase(Locale.getDefault());
                        } catch (IndexOutOfBoundsException e) {
                            // exit number beyond the known ordinals
                            ordinal = context.getString(R.string.label_ordinal_far).toUpperCase(Locale.getDefault());
                        }
                    }

                    LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (li != null) {
                        // The throwaway parent lets inflate resolve the layout params of the root
                        // view. Passing false keeps the view unattached, because IconGenerator
                        // takes it as its content view.
                        ViewGroup vg = new LinearLayout(context);
                        View view = li.inflate(R.layout.hwy_shield_turn_traffic_circle, vg, false);

                        ImageView arrow = (ImageView) view.findViewById(R.id.hwy_shield_image);
                        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

                        text.setText(ordinal);

                        // Without text, the compound drawable padding would leave a gap beside the
                        // arrow, so it is cleared. The key then stays the bare suffix.
                        if (null == ordinal) {
                            text.setCompoundDrawablePadding(0);
                        } else {
                            markerUniqueId = ordinal;
                        }

                        // Left circles put the exit arrow before the text and right circles put it
                        // after, which mirrors the turn direction.
                        switch (mp.type) {
                            case 100: {
                                markerUniqueId += "_traffic_circle_left_marker";

                                arrow.setImageDrawable(MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_traffic_circle_left,
                                        null));
                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_left,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                                }
                            }
                            break;

                            case 101: {
                                markerUniqueId += "_traffic_circle_right_marker";

                                arrow.setImageDrawable(MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_traffic_circle_right,
                                        null));
                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_right,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                                }
                            }
                            break;
                        }

                        IconGenerator mib = new IconGenerator(context);

                        // A color of 0 is fully transparent, so the icon shows only the inflated
                        // shield and not IconGenerator's default bubble.
                        mib.setBackground(new ColorDrawable(0));
                        mib.setContentView(view);

                        // The view is built on every call, but it is rendered only on a cache
                        // miss. Anything that changes the drawing must therefore also change
                        // markerUniqueId, or an older bitmap with the same key will be reused.
                        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
                        if (null == iconBitmapDescriptor) {
                            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
                            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
                        }

                        m = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(mp.point))
                                .icon(iconBitmapDescriptor)
                                .anchor(0.5F, 1.0F)
                                .flat(false)
                                .alpha(0.9F)
                                .draggable(false)
                                .zIndex(25.0F)
                                .visible(true));
                    }
                }
                return m;

            // exits
            case 5:
            case 32:
            case 33:
                // An empty or null exit name yields no marker and returns null.
                if ((mp.type == 5 || mp.type == 32 || mp.type == 33)
                        && null != googleMap && !TextUtils.isEmpty(mp.exitName)) {
                    LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (li != null) {
                        // Strips the word "EXIT" so that only the exit number is drawn, e.g. "EXIT
                        // 12A" becomes "12A" and the key becomes "12A_exit_marker".
                        String exitLabel = mp.exitName.replace("EXIT", "").trim();
                        ViewGroup vg = new LinearLayout(context);
                        View view = li.inflate(R.layout.hwy_shield_turn_exit, vg, false);

                        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

                        text.setText(exitLabel);

                        markerUniqueId = exitLabel;

                        // Type 32 draws a left arrow before the text. Types 5 and 33 share both
                        // the right arrow and the same cache key.
                        switch (mp.type) {
                            case 32: {
                                markerUniqueId += "_exit_marker_l";

                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_left,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                                }
                            }
                            break;

                            case 5:
                            case 33: {
                                markerUniqueId += "_exit_marker";

                                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                                        R.drawable.vec_hwy_arrow_exit_right,
                                        null);
                                if (null != arrowTextDrawable) {
                                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                                }
                            }
                            break;
                        }

                        IconGenerator mib = new IconGenerator(context);

                        mib.setBackground(new ColorDrawable(0));
                        mib.setContentView(view);

                        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
                        if (null == iconBitmapDescriptor) {
                            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
                            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
                        }

                        m = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(mp.point))
                                .icon(iconBitmapDescriptor)
                                .anchor(0.5F, 1.0F)
                                .flat(false)
                                .alpha(0.9F)
                                .draggable(false)
                                .zIndex(25.0F)
                                .visible(true));
                    }
                }
                return m;

            // turns, merges, ramps and road warnings: handled below
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 36:
            case 37:
            case 104:
            case 105:
            case 106:
            case 107:
            case 500:
            case 501:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 240000:
            case 260000:
                break;

            // Unlisted types get no marker.
            default:
                return null;
        }

        // This check comes only after the type filter, so an unknown type returns null even when a
        // map is present.
        if (null == googleMap) {
            return null;
        }

        // some kinds show only the arrow, without a road label
        String label;
        // Types in this list get an arrow-only icon. All others take their shield text from the
        // placemark name.
        switch (mp.type) {
            case 18:
            case 23:
            case 28:
            case 29:
            case 30:
            case 31:
            case 500:
            case 501:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                label = null;
                break;

            default:
                label = MapUtils.getShieldLabel(mp.name);
                break;
        }

        LayoutInflater li = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li == null) {
            return null;
        }

        ViewGroup vg = new LinearLayout(context);
        View view = li.inflate(R.layout.hwy_shield_turn, vg, false);

        TextView text = (TextView) view.findViewById(R.id.hwy_shield_text);

        if (label != null) {
            // The label is passed both as the text and as its single alternative. The limit handed
            // over is twice the text line height.
            text.setText(MapUtils.buildShieldText(this, label, new CharSequence[]{label}, mp, false,
                    Integer.valueOf(text.getLineHeight() * 2)));
        } else {
            text.setText(null);
        }

        if (null == label) {
            text.setCompoundDrawablePadding(0);
        } else {
            markerUniqueId = label;
        }

        // Each group fixes the key suffix, the arrow drawable and its side: left-bearing arrows go
        // before the text and right-bearing ones after. Keep each suffix distinct per drawable so
        // that cached icons are not mixed up.
        switch (mp.type) {
            case 1:
            case 24:
            case 28:
            case 105:
            case 240000: {
                markerUniqueId += "_turn_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_turn_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 2:
            case 25:
            case 29: {
                markerUniqueId += "_slight_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_slight_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 3:
            case 26:
            case 30:
            case 104:
            case 260000: {
                markerUniqueId += "_turn_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_turn_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 4:
            case 27:
            case 31: {
                markerUniqueId += "_slight_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_slight_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 6: {
                markerUniqueId += "_merge_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            // 18 and 23 also fall in the arrow-only group above, so they are cached under
            // "_continue_marker" alone, while 7, 15, 106 and 107 with a label are cached under
            // "<label>_continue_marker".
            case 7:
            case 15:
            case 18:
            case 23:
            case 106:
            case 107: {
                markerUniqueId += "_continue_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_continue,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 16: {
                markerUniqueId += "_ramp_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_exit_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 17: {
                markerUniqueId += "_ramp_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_exit_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 36: {
                markerUniqueId += "_merge_left_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_left,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 37: {
                markerUniqueId += "_merge_right_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_merge_right,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowTextDrawable, null);
                }
            }
            break;

            case 500: {
                markerUniqueId += "_tunnel_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_tunnel,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 501: {
                markerUniqueId += "_toll_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_toll,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1000: {
                markerUniqueId += "_continue_low_height_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_low_height,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1003: {
                markerUniqueId += "_continue_rr_xing_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_rr_xing,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1004: {
                markerUniqueId += "_continue_narrow_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_narrow,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            // 1005 and 1007 share one drawable and key, as do 1006 and 1008 below.
            case 1005:
            case 1007: {
                markerUniqueId += "_continue_incline_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_incline,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;

            case 1006:
            case 1008: {
                markerUniqueId += "_continue_decline_marker";

                Drawable arrowTextDrawable = MapUtils.getTintedDrawable(this,
                        R.drawable.vec_hwy_arrow_decline,
                        null);
                if (null != arrowTextDrawable) {
                    text.setCompoundDrawablesWithIntrinsicBounds(arrowTextDrawable, null, null, null);
                }
            }
            break;
        }

        IconGenerator mib = new IconGenerator(context);

        mib.setBackground(new ColorDrawable(0));
        mib.setContentView(view);

        // Icons are cached per key for the lifetime of the activity. The map is never cleared
        // here, so it grows with each distinct label.
        BitmapDescriptor iconBitmapDescriptor = markerIconCache.get(markerUniqueId);
        if (null == iconBitmapDescriptor) {
            iconBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mib.makeIcon());
            markerIconCache.put(markerUniqueId, iconBitmapDescriptor);
        }

        // The marker is added straight to the map. Removing it from the map is the caller's job,
        // through the returned Marker.
        return googleMap.addMarker(new MarkerOptions()
                .position(MapUtils.toLatLng(mp.point))
                .icon(iconBitmapDescriptor)
                .anchor(0.5F, 1.0F)
                .flat(false)
                .alpha(0.9F)
                .draggable(false)
                .zIndex(25.0F)
                .visible(true));
    }

}
