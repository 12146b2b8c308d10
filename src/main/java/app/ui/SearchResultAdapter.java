/*
 * Backs the search screen's result list and turns taps on its rows into search actions. Rows come
 * from either a list of route pairs or a list of places; updateResults installs places and clears
 * the pairs, and getItemCount and onBindViewHolder prefer pairs whenever they are set. Each view
 * holder reaches the owning SearchActivity through the handler objects given to the adapter and
 * reads its row back from activity.resultsAdapter by adapter position. It then returns the row to
 * the caller, starts a lookup, or writes a from/to query into the search field.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import app.route.map.MapUtils;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SearchActivity;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import java.util.Arrays;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    /**
     * One result row. The address view sends both click and long-click events to this holder,
     * which keeps the two handlers passed in by the adapter.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public final TextView addressText;
        public final ImageView primaryIcon;
        public final ImageView secondaryIcon;
        public final ItemClickListener itemClickListener;
        public final ItemLongClickListener itemLongClickListener;

        public SearchResultViewHolder(
                final View itemView,
                final ItemClickListener clickListener,
                final ItemLongClickListener longListener) {
            super(itemView);
            itemClickListener = clickListener;
            itemLongClickListener = longListener;

            final View addressResult = itemView.findViewById(R.id.address_result);
            addressResult.setOnClickListener(this);
            addressResult.setOnLongClickListener(this);

            primaryIcon = itemView.findViewById(R.id.address_result_image);
            secondaryIcon = itemView.findViewById(R.id.address_result_image2);
            addressText = itemView.findViewById(R.id.address_result_text);
        }

        @Override
        public void onClick(final View v) {
            // Without a handler, taps are ignored; the handler must be a
            // SearchActivity.SearchResultClickHandler, since it is cast to reach its activity.
            if (itemClickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the list is changing; the range
                // checks in getRoutePair and getPlace turn that into null, so such a tap does
                // nothing.
                final int clickedPosition = getAdapterPosition();
                final SearchActivity activity =
                        ((SearchActivity.SearchResultClickHandler) itemClickListener).activity;
                final Pair<TeltaVex, TeltaVex> routePair = activity.resultsAdapter.getRoutePair(clickedPosition);
                // A route pair wins over a single place at the same position, matching the order
                // used when binding.
                if (routePair != null) {
                    MapUtils.hideKeyboard(activity, activity.searchInput);
                    final TeltaVex fromPlace = routePair.first;
                    final TeltaVex toPlace = routePair.second;
                    // Both ends are recorded in history before the pair goes back to the calling
                    // screen in the result intent.
                    GeoPlacesJobIntentService.updateHistory(activity, fromPlace, null);
                    GeoPlacesJobIntentService.updateHistory(activity, toPlace, null);
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_FROM_RESULT", fromPlace);
                    resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_TO_RESULT", toPlace);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                } else {
                    // The lookup result is stored even when it is null, which also clears any
                    // earlier selection.
                    activity.currentPlace = activity.resultsAdapter.getPlace(clickedPosition);
                    if (activity.currentPlace != null) {
                        MapUtils.hideKeyboard(activity, activity.searchInput);
                        final TeltaVex selectedPlace = activity.currentPlace;
                        // Places from a remote source finish the search here; the suggestion row
                        // (its query in extra) opens Places autocomplete (4099), and other places
                        // are first refined by the geocoder (4100).
                        if (selectedPlace.placeInfo.fromRemoteSource) {
                            activity.returnPlace(selectedPlace, null);
                            activity.finish();
                        } else if (selectedPlace.extra != null) {
                            activity.startActivityForResult(new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG,
                                    Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI, Place.Field.ATTRIBUTIONS, Place.Field.VIEWPORT)).setInitialQuery(selectedPlace.extra).build(activity), 4099);
                        } else {
                            // The activity is marked busy before the geocoder job is queued for
                            // the place's address.
                            SearchActivity.setSearchInProgress(activity, true);
                            GeocoderJobIntentService.enqueueGetFromLocationName(activity, selectedPlace.address, 1, 4100L, false, false);
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(final View v) {
            // Without a handler the long click is not consumed; the handler must be a
            // SearchActivity.SearchResultLongClickHandler for the cast.
            if (itemLongClickListener != null) {
                final int longClickedPosition = getAdapterPosition();
                final SearchActivity activity =
                        ((SearchActivity.SearchResultLongClickHandler) itemLongClickListener).activity;
                final Pair<TeltaVex, TeltaVex> routePair = activity.resultsAdapter.getRoutePair(longClickedPosition);
                // Fill the search field with a "from ... to ..." query built from the result
                if (routePair != null && routePair.first != null && routePair.second != null) {
                    // The pair's first place goes after "from" and the second after "to", so the
                    // query follows the pair order.
                    final String routeQuery = "from " + routePair.first.getDisplayName(true)
                            + " to " + routePair.second.getDisplayName(true);
                    // Clearing the field and then appending puts the query in with the cursor at
                    // its end, ready for more typing.
                    activity.searchInput.setText(null);
                    activity.searchInput.append(routeQuery);
                } else {
                    // Without a complete pair, the single place starts an open query, for example
                    // "from Main St to ", waiting for the destination.
                    final TeltaVex place = activity.resultsAdapter.getPlace(longClickedPosition);
                    if (place == null) {
                        // Returning false leaves the event unconsumed when there is nothing at
                        // this position.
                        return false;
                    }
                    final String routeQuery = "from " + place.getDisplayName(true) + " to ";
                    activity.searchInput.setText(null);
                    activity.searchInput.append(routeQuery);
                }
                // Returning true consumes the long click, so the normal click handler does not
                // also run.
                return true;
            }
            return false;
        }
    }

    /**
     * The span objects are created once per adapter and passed to every highlight call; the 0.9
     * size span shrinks the route labels.
     */
    public final StyleSpan boldItalicSpan = new StyleSpan(Typeface.BOLD_ITALIC);
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.9f);

    public final ItemClickListener clickListener;
    public final ItemLongClickListener longClickListener;

    /**
     * Query words highlighted in place names and in the start of route rows; updateResults
     * rebuilds them from the query text.
     */
    public String[] queryWords;
    /**
     * Words highlighted in the destination of a route row; updateResults resets this to null.
     */
    public String[] routeQueryWords;
    /**
     * Rows used when no route pairs are set; a holder's adapter position indexes into whichever
     * list is active.
     */
    public List<TeltaVex> places;
    public List<Pair<TeltaVex, TeltaVex>> routePairs;

    /**
     * Holds the raw user input as one highlight word for places not from a remote source, so the
     * typed text is passed whole instead of split into words.
     */
    public final String[] fallbackWords;

    /**
     * fallbackWords is fixed here from the constructor input; later updateResults calls do not
     * change it.
     */
    public SearchResultAdapter(String userInput,
                               ItemClickListener clickListener,
                               ItemLongClickListener longClickListener) {
        this.fallbackWords = new String[]{userInput};
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Returns null for a missing list or any position outside it, including -1, instead of
     * throwing.
     */
    public TeltaVex getPlace(int position) {
        return places != null && position >= 0 && position < places.size() ? places.get(position)
                : null;
    }

    public Pair<TeltaVex, TeltaVex> getRoutePair(int position) {
        return routePairs != null && position >= 0 && position < routePairs.size() ? routePairs.get(position)
                : null;
    }

    /**
     * Replaces the rows with places and drops any route pairs, then rebuilds the query words and
     * redraws every row.
     */
    public void updateResults(List<TeltaVex> places, final String queryText) {
        this.places = places;
        this.routePairs = null;
        if (queryText != null) {
            // Splits on single spaces after trimming: "  main st " gives ["main", "st"], while
            // "main  st" gives ["main", "", "st"] because of the double space.
            queryWords = queryText.trim().split(" ");
        } else {
            queryWords = null;
        }
        this.routeQueryWords = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Route pairs take precedence over places; with neither set, the list is empty.
        List list = routePairs != null ? routePairs : places;
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SearchResultViewHolder viewHolder = (SearchResultViewHolder) holder;

        if (routePairs != null) {
            Pair<TeltaVex, TeltaVex> pair = routePairs.get(position);
            final TeltaVex fromPlace = pair.first;
            final TeltaVex toPlace = pair.second;
            // If either end is missing, the holder is left as it was, so a recycled row keeps its
            // previous text and icons.
            if (fromPlace == null || toPlace == null) {
                return;
            }

            final String fromName = fromPlace.getDisplayName(true);
            final String toName = toPlace.getDisplayName(true);

            viewHolder.primaryIcon.setVisibility(View.VISIBLE);
            viewHolder.secondaryIcon.setVisibility(View.GONE);

            // The start name is highlighted with the main query words and the destination with
            // routeQueryWords, each across its whole length.
            CharSequence fromSpan = MapUtils.highlightIgnoringSpans(fromName, queryWords,
                    0, fromName.length(), boldItalicSpan);
            CharSequence toSpan = MapUtils.highlightIgnoringSpans(toName, routeQueryWords,
                    0, toName.length(), boldItalicSpan);
            // Each label is passed as its own only word over its full length, together with the
            // italic and 0.9 size spans.
            final String[] routePrefixes = {"from: ", "to: "};
            final CharSequence fromPrefix = MapUtils.highlightIgnoringSpans(routePrefixes[0],
                    new String[]{routePrefixes[0]}, 0, routePrefixes[0].length(),
                    italicSpan, smallSizeSpan);
            final CharSequence toPrefix = MapUtils.highlightIgnoringSpans(routePrefixes[1],
                    new String[]{routePrefixes[1]}, 0, routePrefixes[1].length(),
                    italicSpan, smallSizeSpan);

            // The row reads "from: <start>" on one line and "to: <destination>" on the next;
            // TextUtils.concat keeps the spans of each part.
            viewHolder.addressText.setText(TextUtils.concat(fromPrefix, fromSpan, "\n", toPrefix, toSpan));
        } else if (places != null) {
            final TeltaVex place = places.get(position);
            final String originalPlaceName = place.getDisplayName(true);
            // Remote places show the primary icon with the query words highlighted; other places
            // show the secondary icon with the raw input from fallbackWords highlighted.
            if (place.placeInfo.fromRemoteSource) {
                viewHolder.primaryIcon.setVisibility(View.VISIBLE);
                viewHolder.secondaryIcon.setVisibility(View.GONE);
                viewHolder.addressText.setText(MapUtils.highlightIgnoringSpans(
                        originalPlaceName, queryWords, 0, originalPlaceName.length(), boldItalicSpan));
            } else {
                viewHolder.secondaryIcon.setVisibility(View.VISIBLE);
                viewHolder.primaryIcon.setVisibility(View.GONE);
                viewHolder.addressText.setText(MapUtils.highlightIgnoringSpans(originalPlaceName, fallbackWords,
                        0, originalPlaceName.length(), boldItalicSpan));
            }

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent,
            final int viewType) {

        // Inflating against the parent without attaching lets the RecyclerView add the row itself,
        // while the layout parameters still come from the parent.
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View itemView = layoutInflater.inflate(
                R.layout.adapter_address_result,
                parent, false);

        return new SearchResultViewHolder(itemView, clickListener, longClickListener);
    }

    public interface ItemClickListener {
        void onItemClick(int itemPosition);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int itemPosition);
    }

}
