/*
 * Lists saved itineraries from a content provider in a RecyclerView, optionally filtered by a
 * search phrase that is shown in bold. loadItineraries restarts a loader, and its callbacks put
 * the result into the shared cursor field and refresh the adapter. The adapter and view holders
 * read rows from that cursor by position. Tapping a row parses the row's JSON list of places and
 * passes it with the name to the hosting activity, which must implement OnItineraryListener. The
 * delete icon opens a confirmation through ViaDeleteClickListener. Loading starts in onStart, and
 * the loader is destroyed in onStop.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.teltavex.TeltaVexContract;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItinerariesFragment extends Fragment {
    /**
     * A single bold span object is reused for every highlighted row name.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Single-element array holding the current search phrase, or null when no filter is set.
     * Because it outlives onStop, onStart reloads with the same filter.
     */
    public final String[] searchPhrase = new String[1];
    public RecyclerView recyclerView;
    /**
     * Cursor delivered by the loader and shared by the adapter, the view holders and getNameAt. It
     * is null before the first load and after a reset. Rows are reached by moving this one cursor,
     * so every read moves it first.
     */
    public Cursor cursor;
    /**
     * Hosting activity, cast and stored in onAttach.
     */
    public OnItineraryListener listener;

    /**
     * Every item gets the bottom offset, and only the item at adapter position 0 also gets the top
     * offset. The top padding therefore appears once, above the first row.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        public final int bottomOffset;
        public final int topOffset;

        public SpacingItemDecoration(final int leftOffset, final int topOffset, final int rightOffset, final int bottomOffset) {
            this.topOffset = topOffset;
            this.bottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            outRect.left = 0;
            outRect.top = parent.getChildAdapterPosition(view) == 0 ? topOffset : 0;
            outRect.right = 0;
            outRect.bottom = bottomOffset;
        }
    }

    /**
     * Base for row-level click listeners that need the view holder they were created for.
     */
    public abstract static class ViaClickListener implements View.OnClickListener {
        public final ViaViewHolder holder;

        public ViaClickListener(final ViaViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * geoPlaces is null when the row could not be read from the cursor. After a JSON error it
     * holds only the places parsed before that error.
     */
    public interface OnItineraryListener {
        void onItinerarySelected(final String name, final List<TeltaVex> geoPlaces);
    }

    /**
     * Row count and row contents come straight from the fragment's cursor field, so the list shows
     * zero rows until a load has finished.
     */
    public class ViaAdapter extends RecyclerView.Adapter {
        public final Context context;
        // Enclosing fragment, read by ViaDeleteClickListener
        final ItinerariesFragment owner = ItinerariesFragment.this;

        public ViaAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            final Cursor cursor = ItinerariesFragment.this.cursor;
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final ViaViewHolder holder = (ViaViewHolder) viewHolder;
            // The name is null when the cursor is gone or the position is out of its range.
            String name = getNameAt(ItinerariesFragment.this, position);
            if (name == null) {
                holder.viaText.setText(null);
            } else {
                // The highlight path follows searchPhrase[0], which loadItineraries sets before
                // each load, so rows bound after a new search use the new phrase.
                if (searchPhrase[0] == null) {
                    holder.viaText.setText(MapUtils.highlightText(name, name, ItinerariesFragment.this.boldSpan));
                } else {
                    holder.viaText.setText(MapUtils.highlightIgnoringSpans(name, searchPhrase, 0,
                            name.length(), boldSpan));
                }
            }

            // A new listener is attached on every bind. When clicked, it reads the holder's
            // current adapter position rather than the position at bind time.
            holder.viaDelete.setOnClickListener(new ViaDeleteClickListener(this, holder));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_via, parent, false);
            return new ViaViewHolder(view);
        }
    }

    /**
     * The whole row reacts to taps, and the place icon is tinted once when the holder is created
     * rather than on every bind.
     */
    public class ViaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View viaItem;
        public final ImageView viaImage;
        public final TextView viaText;
        public final ImageView viaDelete;

        public ViaViewHolder(final View view) {
            super(view);

            viaItem = view.findViewById(R.id.via_item);
            viaItem.setOnClickListener(this);

            viaImage = view.findViewById(R.id.via_image);
            viaImage.setImageDrawable(MapUtils.getTintedDrawable(view.getContext(), R.drawable.vec_ic_places,
                    ContextCompat.getColor(view.getContext(), R.color.colorOnSurface)));

            viaText = view.findViewById(R.id.via_text);

            viaDelete = view.findViewById(R.id.via_delete);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition returns NO_POSITION while a row is being removed or the data is
            // pending a refresh, so such taps are ignored.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                ArrayList<TeltaVex> geoPlacesLoaded = null;
                // getNameAt moves the shared cursor, and the check below moves it again to the
                // same position before reading the places column.
                final String name = getNameAt(ItinerariesFragment.this, position);

                Cursor cursor = ItinerariesFragment.this.cursor;
                // This uses the same bounds rule as getNameAt: the position must lie in 0..count-1
                // and the move must succeed, otherwise the listener gets a null list.
                if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
                    // Column _idata1 holds a JSON array of place objects, and each one is turned
                    // into a TeltaVex through its Builder.
                    final String geoPlaces = cursor.getString(cursor.getColumnIndexOrThrow("_idata1"));
                    geoPlacesLoaded = new ArrayList<>();
                    try {
                        final JSONArray jsonArray = new JSONArray(geoPlaces);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            geoPlacesLoaded.add(new TeltaVex.Builder(jsonArray.getJSONObject(i)).build());
                        }
                    } catch (JSONException e) {
                        // A malformed array stops the parsing. Places read before the error stay
                        // in the list and are still passed on.
                        e.printStackTrace();
                    }
                }
                // The listener is called even when the name or the list is null, so it must handle
                // both.
                listener.onItinerarySelected(name, geoPlacesLoaded);
            }
        }
    }

    /**
     * Returns column _data3 of the row at position, or null when there is no cursor, the position
     * is out of range, or the move fails. It leaves the cursor positioned on that row. Being
     * static and taking the fragment lets the adapter and the holders share one lookup.
     */
    public static String getNameAt(final ItinerariesFragment itinerariesFragment, final int position) {
        String name = null;
        Cursor cursor = itinerariesFragment.cursor;
        if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("_data3"));
        }
        return name;
    }

    /**
     * Loader 7 is destroyed first because initLoader would otherwise reuse the existing loader and
     * ignore the new arguments. forceLoad then starts the query at once. A null or empty phrase
     * clears the filter.
     */
    public void loadItineraries(final Context context, final String phrase) {
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.destroyLoader(7);
        Bundle args = null;
        if (TextUtils.isEmpty(phrase)) {
            searchPhrase[0] = null;
        } else {
            searchPhrase[0] = phrase;
            args = new Bundle(1);
            args.putString("search_phrase", searchPhrase[0]);
        }
        loaderManager.initLoader(7, args, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(final int id, final Bundle arg) {
                String selection = null;
                String[] args;
                // A missing bundle, a missing key or an empty phrase all lead to a query for every
                // itinerary.
                if (arg == null || !arg.containsKey("search_phrase")) {
                    args = null;
                } else {
                    final String phrase = arg.getString("search_phrase");
                    if (phrase == null || TextUtils.isEmpty(phrase)) {
                        args = null;
                    } else if (phrase.length() == 1) {
                        selection = String.format("(`%s` LIKE ?)", "_data3");
                        args = new String[]{String.format("%s%%", phrase)};
                    } else {
                        selection = String.format("(`%s` LIKE ?) OR (`%s` LIKE ?)", "_data3", "_data3");
                        final String sqlPattern = String.format("%%%s%%", phrase);
                        args = new String[]{sqlPattern, sqlPattern};
                    }
                }
                // The phrase travels as a bind argument, not as SQL text. Each row returns its id,
                // name and places JSON, sorted by name without regard to case.
                return new CursorLoader(context, TeltaVexContract.TeltaVexColumns.ITINERARY_URI, new String[]{"_id", "_data3", "_idata1"}, selection, args, "_data3 COLLATE NOCASE ASC");
            }

            @Override
            public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
                // The new cursor replaces the old one. CursorLoader manages the cursors it
                // delivers, so the fragment does not close them itself.
                cursor = data;
                final RecyclerView recyclerView = ItinerariesFragment.this.recyclerView;
                if (recyclerView != null) {
                    try {
                        //noinspection ConstantConditions
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } catch (final NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // An empty result, including one narrowed by a phrase, shows a long toast, but
                // only while MapUtils reports the activity as not finished.
                if (ItinerariesFragment.this.cursor == null || ItinerariesFragment.this.cursor.getCount() == 0) {
                    final Activity activity = getActivity();
                    if (!MapUtils.isActivityFinished(activity)) {
                        Toast.makeText(activity, R.string.warning_no_itineraries, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onLoaderReset(final Loader<Cursor> loader) {
                // The cursor is cleared before the refresh so the adapter reports zero rows and
                // never reads the reset cursor.
                cursor = null;
                final RecyclerView recyclerView = ItinerariesFragment.this.recyclerView;
                if (recyclerView != null) {
                    try {
                        //noinspection ConstantConditions
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } catch (final NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).forceLoad();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        //noinspection ConstantConditions
        if (activity != null) {
            activity.setTitle(R.string.app_itineraries);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time if the context does not implement OnItineraryListener, because
            // row taps call the listener directly.
            listener = (OnItineraryListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ItinerariesFragment.OnItineraryListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        final Context context = view.getContext();

        final Resources res = context.getResources();
        // The same padding is used above the first row and below each row.
        final int padding = res.getDimensionPixelOffset(R.dimen.padding_margin);

        recyclerView = view.findViewById(R.id.recycler_view);
        final RecyclerView recyclerView = this.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new SpacingItemDecoration(0, padding, 0, padding));
        // The adapter starts with no rows; they appear once onLoadFinished sets the cursor and
        // notifies the adapter.
        recyclerView.setAdapter(new ViaAdapter(context));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context context = getContext();
        //noinspection ConstantConditions
        if (context != null) {
            // The list reloads on every start with the last search phrase, so returning to the
            // screen keeps the filter.
            loadItineraries(context, searchPhrase[0]);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Destroying the loader runs onLoaderReset if it had delivered data, which drops the
        // cursor. onStart builds a new loader later.
        loaderManager.destroyLoader(7);
    }
}
