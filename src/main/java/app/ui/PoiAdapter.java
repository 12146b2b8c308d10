/*
 * RecyclerView adapter for POI results, where each item is a Bundle of result extras: place,
 * distance, heading, type and chain id. onCreateViewHolder inflates the row and builds the shared
 * background gradient and text colour from the nav panel settings. onBindViewHolder applies those,
 * so binding relies on a prior create. Each row shows a compass label, a formatted distance, a
 * tinted chain icon and the place name. Row clicks go from PoiViewHolder to the NavPanelFragment
 * listener, and PoiItemDecoration adds a gap after every item except the last.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.NavPanelFragment;

import java.util.List;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiViewHolder> {

    /**
     * A null list means no results: getItemCount reports 0 and binding does nothing.
     */
    @Nullable
    public List<Bundle> items;

    /**
     * Replaced with a new drawable on each onCreateViewHolder call from the current nav panel
     * colours, then set on every row bound after that.
     */
    public GradientDrawable background;

    /**
     * Read from the nav panel text colour setting in onCreateViewHolder and applied to all three
     * text views of each bound row.
     */
    @ColorInt
    public int        textColor;

    public final PoiClickListener listener;

    public PoiAdapter(final PoiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public void onBindViewHolder(final PoiViewHolder holder, final int position) {
        if (items != null) {
            // A null Bundle leaves the row's views as they were from any earlier bind.
            final Bundle item = items.get(position);
            if (item != null) {
                final Context context = holder.root.getContext();
                final boolean useMetric = SettingsPrefs.isUseMetric(context);

                final TeltaVex teltaVex = item.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                // Missing extras fall back to -1 (or -1.f for the heading), so an absent heading
                // can be detected below.
                final double distance = item.getDouble("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_distance", -1);
                final float bearing = item.getFloat("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_heading", -1.f);
                final int type = item.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_type", -1);
                final int chainId = item.getInt("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_chain_id", -1);
                int iconResId = MapUtils.getPoiIconRes(chainId, type);
                // When getPoiIconRes returns -1, the generic place icon is shown instead.
                if (iconResId == -1) {
                    iconResId = R.drawable.vec_ic_place;
                }

                holder.root.setBackground(background);
                holder.bearingText.setTextColor(textColor);
                holder.distanceText.setTextColor(textColor);
                holder.labelText.setTextColor(textColor);

                // bearing
                String bearingStr;
                // A heading of -1 means there is none, and the label is left empty. Otherwise the
                // circle is split into eight 45-degree sectors centred on the compass points. For
                // example, 90 falls in (67.5, 112.5] and shows east, while 10 and 350 both fall
                // through to north.
                if (bearing != -1.f) {
                    if (bearing > 22.5f && bearing <= 67.5f) {
                        bearingStr = context.getString(R.string.label_symbol_north_east);
                    } else if (bearing > 67.5f && bearing <= 112.5f) {
                        bearingStr = context.getString(R.string.label_symbol_east);
                    } else if (bearing > 112.5f && bearing <= 157.5f) {
                        bearingStr = context.getString(R.string.label_symbol_south_east);
                    } else if (bearing > 157.5f && bearing <= 202.5f) {
                        bearingStr = context.getString(R.string.label_symbol_south);
                    } else if (bearing > 202.5f && bearing <= 247.5f) {
                        bearingStr = context.getString(R.string.label_symbol_south_west);
                    } else if (bearing > 247.5f && bearing <= 292.5f) {
                        bearingStr = context.getString(R.string.label_symbol_west);
                    } else if (bearing > 292.5f && bearing <= 337.5f) {
                        bearingStr = context.getString(R.string.label_symbol_north_west);
                    } else {
                        bearingStr = context.getString(R.string.label_symbol_north);
                    }
                } else {
                    bearingStr = "";
                }
                holder.bearingText.setText(bearingStr);

                // distance
                holder.distanceText.setText(MapUtils.formatDistanceStyled(context, distance, useMetric, true));

                // chain Id
                holder.chainIcon.setImageDrawable(MapUtils.getTintedDrawable(context, iconResId, null));

                // A missing place shows an empty label rather than keeping an earlier row's name.
                holder.labelText.setText(teltaVex != null ? teltaVex.name : "");
            }
        }
    }

    @Override
    public PoiViewHolder /* not null */ onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final Context context = parent.getContext();

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches item views itself.
        final View view = layoutInflater.inflate(R.layout.adapter_poi_item, parent, false);

        // setup background
        final int bgTop = SettingsPrefs.getNavPanelColor1(context);
        final int bgBottom = SettingsPrefs.getNavPanelColor2(context);
        // Vertical gradient between the two nav panel colours, shared by every row bound until the
        // next create.
        background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{bgBottom, bgTop});

        // setup colors
        textColor = SettingsPrefs.getNavPanelTextColor(context);

        // The same click listener is handed to every holder.
        return new PoiViewHolder(view, listener);
    }

    // ----------------------------------------------------------------------------------------------------

    public static class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final PoiClickListener listener;
        public final View   root;
        public final TextView bearingText;
        public final TextView distanceText;
        public final ImageView chainIcon;
        public final TextView labelText;

        public PoiViewHolder(
                final View       itemView,
                final PoiClickListener listener) {
            super(itemView);
            this.listener  = listener;
            this.root      = itemView.findViewById(R.id.poi_item);
            // The holder is its own click listener for the whole row.
            this.root.setOnClickListener(this); // Attach the click event handler
            this.bearingText = itemView.findViewById(R.id.poi_item_bearing);
            this.distanceText = itemView.findViewById(R.id.poi_item_distance);
            this.chainIcon  = itemView.findViewById(R.id.poi_item_chain);
            this.labelText   = itemView.findViewById(R.id.poi_item_label);
        }

        @Override
        public void onClick(final View view) {
            // A non-null listener must be a NavPanelFragment, since it is cast to one below.
            if (listener != null) {
                // getAdapterPosition returns -1 while the position is unknown. The bounds check
                // below turns such clicks into no-ops.
                final int position = getAdapterPosition(); // Obtain the clicked position
                final NavPanelFragment fragment = (NavPanelFragment) listener;
                // Items are read from the fragment's poiAdapter, so the position must index that
                // adapter's list.
                final PoiAdapter adapter = fragment.poiAdapter;
                final Bundle item;
                if (adapter.items != null && position >= 0 && position < adapter.items.size()) {
                    item = adapter.items.get(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    final TeltaVex teltaVex = item.getParcelable("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                    // A place is forwarded only when it has details and the fragment has a
                    // navigation state to pass along.
                    if (teltaVex != null && teltaVex.details != null) {
                        if (fragment.navState != null) {
                            fragment.listener.onPlaceSelected(fragment.navState, teltaVex);
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public interface PoiClickListener {
    }

    // ----------------------------------------------------------------------------------------------------

    public static class PoiItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Right-hand gap in pixels after each item. The last item gets none.
         */
        public final int /* >= 0 */ endSpacing;

        // ------------------------------------------------------------------------

        public PoiItemDecoration(final int /* >= 0 */ startSpacing,
                                 final int /* >= 0 */ topSpacing,
                                 final int /* >= 0 */ endSpacing,
                                 final int /* >= 0 */ bottomSpacing) {
            this.endSpacing    = endSpacing;
        }

        @Override
        public void getItemOffsets(
                final Rect /* not null */ outRect,
                final View /* not null */ view,
                final RecyclerView /* not null */ parent,
                final RecyclerView.State /* not null */ state) {
            // Without an adapter the offsets are left untouched.
            final RecyclerView.Adapter<?> adapter = parent.getAdapter();
            if (adapter != null) {
                // For example, with 4 items, positions 0 to 2 get endSpacing on the right and
                // position 3 gets 0.
                final boolean isLast = (adapter.getItemCount() - 1) == parent.getChildAdapterPosition(view);
                outRect.left = 0;
                outRect.top  = 0;
                outRect.right = isLast ? 0 : endSpacing;
                outRect.bottom = 0;
            }
        }
    }
}
