/*
 * Lists the user's saved favorite places in a RecyclerView, fed by a CursorLoader over the
 * favorites content URI and optionally filtered by a search phrase. startSearch restarts loader 2
 * with the phrase, FavoritesLoaderCallbacks builds the query and stores the resulting cursor in
 * the shared field, and FavoritesAdapter reads rows from that cursor to bind each item. When the
 * result is empty, a help message with inline icons and a manual link is shown instead. Taps and
 * long taps on a row turn that row back into a place and a Favorite and pass both to the hosting
 * activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.teltavex.TeltaVexContract;
import app.route.map.Favorite;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

/**
 * The Favorites fragment. Displays the user's bookmarked locations in a list.
 */
public class FavoritesFragment extends Fragment {

    /**
     * One bold span instance is reused to highlight text in every bound row.
     */
    public final StyleSpan boldSpan;
    /**
     * The single-element array holds the current search phrase, or null when there is none. It is
     * kept as an array so it can be passed straight to the highlighting helper, and onStart reuses
     * it to restore the search after the fragment is stopped.
     */
    public final String[] searchPhrase;
    /**
     * This cursor is owned by the loader. It is replaced in onLoadFinished and set to null in
     * onLoaderReset, and the adapter and the row lookups all read from it.
     */
    public Cursor cursor;        // The loaded records.
    /**
     * Created in onCreateView, so startSearch does not start a loader before a view exists.
     */
    public FavoritesLoaderCallbacks loaderCallbacks;
    /**
     * Set in onAttach to the host context. It receives row clicks and long clicks.
     */
    public OnFavoritesListener listener;

    public RecyclerView recyclerView;
    public TextView blankView;

    /**
     * Creates the shared bold span and an empty phrase slot, so a first onStart runs the search
     * with a null phrase and loads all favorites.
     */
    public FavoritesFragment() {
        boldSpan = new StyleSpan(Typeface.BOLD);
        searchPhrase = new String[1];
    }

    /**
     * The position is checked against the cursor's row count before moving, so an out-of-range or
     * negative position such as -1 returns null instead of throwing.
     */
    private TeltaVex getPlaceAt(int position) {
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            if (cursor.moveToPosition(position)) {
                return new TeltaVex.Builder(cursor).build();
            }
        }
        return null;
    }

    /**
     * Uses the same guard as getPlaceAt, but builds a Favorite from the row instead of a place.
     */
    private Favorite getFavoriteAt(int position) {
        if (cursor != null && position >= 0 && position < cursor.getCount()) {
            if (cursor.moveToPosition(position)) {
                return Favorite.fromCursor(cursor);
            }
        }
        return null;
    }

    /**
     * Returns 0 when the view is not yet created or no adapter is set. A missing adapter shows up
     * as the caught NullPointerException.
     */
    public int getAdapterItemCount() {
        if (recyclerView != null) {
            try {
                //noinspection ConstantConditions
                return recyclerView.getAdapter().getItemCount();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Initializes the search loader that filters the list of items by a search phrase.
     * @param phrase The search phrase to filter the loaded data against.
     */
    public void startSearch(String phrase) {

        // Kills the old search, if any
        LoaderManager.getInstance(this).destroyLoader(2);

        // Null args make onCreateLoader run an unfiltered query that returns every favorite.
        Bundle args = null;

        // An empty or null phrase clears the stored phrase. This also switches row highlighting
        // back from search matches to the place name.
        if (TextUtils.isEmpty(phrase)) {
            searchPhrase[0] = null;
        }
        else {
            args = new Bundle(1);
            searchPhrase[0] = phrase;
            args.putString("search_phrase", searchPhrase[0]);
        }

        // forceLoad makes the loader start querying right away rather than waiting for it to be
        // started.
        if (loaderCallbacks != null) {
            LoaderManager.getInstance(this).initLoader(2, args, loaderCallbacks).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.app_favorites);
        }
    }

    /**
     * The host must implement OnFavoritesListener. Otherwise attaching fails with a
     * ClassCastException that names the missing interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFavoritesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FavoritesFragment.OnFavoritesListener");
        }
    }

    /**
     * The adapter is installed before any data arrives and reports zero rows until the loader
     * delivers a cursor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        blankView = fragmentView.findViewById(R.id.recycler_view_blank);

        recyclerView = fragmentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FavoritesAdapter());

        // The callbacks hold the view's context, which they use for the query and for tinting
        // icons in the empty-state message.
        loaderCallbacks = new FavoritesLoaderCallbacks(fragmentView.getContext());

        return fragmentView;
    }

    /**
     * Each start reruns the last phrase, so the list is requeried and keeps its filter when the
     * fragment returns to view.
     */
    @Override
    public void onStart() {
        super.onStart();
        startSearch(searchPhrase[0]);
    }

    /**
     * Destroying the loader here pairs with startSearch in onStart, which creates it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        LoaderManager.getInstance(this).destroyLoader(2);
    }

    /**
     * Handles taps on a single row. Each handler reads the current adapter position and rebuilds
     * the place and the Favorite from the cursor at that position.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final View resultView;
        public final ImageView icon;
        public final TextView text;

        public FavoriteViewHolder(View favoriteView) {
            super(favoriteView);

            Context context = favoriteView.getContext();

            resultView = favoriteView.findViewById(R.id.address_result);
            resultView.setOnClickListener(this);
            resultView.setOnLongClickListener(this);

            icon = favoriteView.findViewById(R.id.address_result_image);

            // Every row gets the same favorite icon, tinted to the surface text color. Only the
            // text changes per row.
            icon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_favorite, ContextCompat.getColor(context, R.color.colorOnSurface)));

            text = favoriteView.findViewById(R.id.address_result_text);
        }

        @Override
        public void onClick(View view) {
            // If the row is no longer bound, the position is -1, and both lookups return null,
            // which is passed to the listener as is.
            int position = getAdapterPosition();
            Favorite favorite = getFavoriteAt(position);
            TeltaVex teltaVex = getPlaceAt(position);
            listener.onFavoriteClick(teltaVex, favorite);
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            Favorite favorite = getFavoriteAt(position);
            TeltaVex teltaVex = getPlaceAt(position);
            listener.onFavoriteLongClick(teltaVex, favorite);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * Loader callbacks for a search query
     */
    public class FavoritesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Context used for the CursorLoader and for the drawables in the empty-state message.
         */
        public final Context context;
        public FavoritesLoaderCallbacks(Context context) {
            this.context = context;
        }

        /**
         * @return The fragment that owns these callbacks.
         */
        FavoritesFragment getFragment() {
            return FavoritesFragment.this;
        }

        /**
         * A one-character phrase matches names in _data3 that start with it, for example "a"
         * becomes "a%". A longer phrase matches anywhere in _data3 or _data4, for example "ma"
         * becomes "%ma%". The phrase is passed as a bound argument, not put into the SQL text.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = null;
            String[] selectionArgs = null;

            // Use the argument's search term if it's valid
            if (args != null && args.containsKey("search_phrase")) {
                String searchQuery = args.getString("search_phrase");
                if (searchQuery != null && !TextUtils.isEmpty(searchQuery)) {
                    if (searchQuery.length() == 1) {
                        selection = String.format("(`%s` LIKE ?)", "_data3");
                        selectionArgs = new String[] { String.format("%s%%", searchQuery) };
                    }
                    else {
                        selection = String.format("(`%s` LIKE ?) OR (`%s` LIKE ?)", "_data3", "_data4");
                        searchQuery = String.format("%%%s%%", searchQuery);
                        selectionArgs = new String[] { searchQuery, searchQuery };
                    }
                }
            }
            // Rows are sorted by _data3 without regard to case.
            return new CursorLoader(context,
                    TeltaVexContract.TeltaVexColumns.FAVORITES_URI,  // The favorites content URI
                    null,                           // The columns to return for each row, null will return all columns
                    selection,                      // The selection criteria
                    selectionArgs,                  // The selection args
                    "_data3 COLLATE NOCASE ASC");   // The sort order for the returned rows
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // The new cursor is stored before the adapter is notified, so getItemCount and
            // onBindViewHolder read the fresh rows.
            cursor = data;
            try {
                //noinspection ConstantConditions
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // A null or empty result shows the help message in place of the list.
            if (cursor == null || cursor.getCount() == 0) {

                // The two placeholder strings are put into the formatted message and then covered
                // with icons below.
                String linkText = getString(R.string.warning_no_favorites_pdf_manual);

                // Format a "no favorites" message with a link to the online manual
                String message = getString(R.string.warning_no_favorites, "!@PLACEHOLDER1@!", "!@PLACEHOLDER2@!", linkText);

                // Create a SpannableString with images in place of the placeholders
                SpannableString span = new SpannableString(message);
                // Each placeholder is exactly 16 characters long, which is why the image spans
                // below run from its index to index + 16.
                int placeholder1Pos = TextUtils.indexOf(message, "!@PLACEHOLDER1@!");

                Drawable cloudDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_cloud_queue, ContextCompat.getColor(context, R.color.colorOnSurface));
                // An ImageSpan needs drawable bounds to measure itself, so the intrinsic size is
                // set first.
                cloudDrawable.setBounds(0, 0, cloudDrawable.getIntrinsicWidth(), cloudDrawable.getIntrinsicHeight());
                ImageSpan imgSpan1 = new ImageSpan(cloudDrawable, ImageSpan.ALIGN_BOTTOM);

                int placeholder2Pos = TextUtils.indexOf(message, "!@PLACEHOLDER2@!");

                Drawable starDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_favorite_border, ContextCompat.getColor(context, R.color.colorOnSurface));
                starDrawable.setBounds(0, 0, starDrawable.getIntrinsicWidth(), starDrawable.getIntrinsicHeight());
                ImageSpan imgSpan2 = new ImageSpan(starDrawable, ImageSpan.ALIGN_BOTTOM);

                span.setSpan(imgSpan1, placeholder1Pos, placeholder1Pos + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(imgSpan2, placeholder2Pos, placeholder2Pos + 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Create a ClickableSpan to respond to clicks on the manual link
                int linkTextPos = TextUtils.indexOf(message, linkText);
                // Only the link text is made clickable. ManualLinkSpan receives these callbacks so
                // it can reach the fragment for the manual URL.
                span.setSpan(new ManualLinkSpan(this), linkTextPos, linkTextPos + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                blankView.setText(span);
                blankView.setVisibility(View.VISIBLE);
                // Without LinkMovementMethod the TextView would not send taps to the clickable
                // span.
                blankView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                // The text is cleared when the list has rows, so the spans and the link stop being
                // held while the view is hidden.
                blankView.setVisibility(View.GONE);
                blankView.setText(null);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Dropping the cursor on reset stops the adapter from reading one the loader is about
            // to release. The list then reports zero rows.
            cursor = null;
            if (recyclerView != null) {
                try {
                    //noinspection ConstantConditions
                    recyclerView.getAdapter().notifyDataSetChanged();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The favorites recyclerView adapter.
     */
    public class FavoritesAdapter extends RecyclerView.Adapter
    {
        @Override
        public int getItemCount() {
            // With no cursor loaded, the list is empty.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FavoriteViewHolder itemHolder = (FavoriteViewHolder)holder;

            // A row that cannot be read from the cursor is bound with empty text instead of
            // failing.
            TeltaVex item = getPlaceAt(position);

            if (item == null) {
                itemHolder.text.setText(null);
            }
            else {
                String name = item.getName();
                String multiLineText;
                StringBuilder sb = new StringBuilder();
                // The name is left out when the address already begins with it, so "Depot" with
                // address "Depot, 5 Main St" shows a single line instead of repeating the name.
                if (item.hasText(item.name)) {
                    if (item.address == null || !item.address.startsWith(item.name)) {
                        sb.append(item.name);
                    }
                }
                String desc;
                // Line breaks inside the address are joined with ", " so the address fits on the
                // second line of the row.
                if (item.hasText(item.address)) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    desc = item.address;
                    sb.append(desc.replace("\n", ", ").trim());
                }
                else {
                    // When there is no address, the display address is used and is added only if
                    // it still has text after trimming.
                    desc = item.getDisplayAddress();
                    desc = desc.replace("\n", ", ").trim();
                    if (item.hasText(desc)) {
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(desc);
                    }
                }
                multiLineText = sb.toString();

                // With no search active, the place name is bolded within the row text. During a
                // search, every match of the phrase is bolded instead.
                if (searchPhrase[0] == null) {
                    if (TextUtils.isEmpty(name)) {
                        itemHolder.text.setText(multiLineText);
                    } else {
                        itemHolder.text.setText(MapUtils.highlightText(multiLineText, name, boldSpan));
                    }
                }
                else {
                    itemHolder.text.setText(MapUtils.highlightIgnoringSpans(multiLineText, searchPhrase, 0, multiLineText.length(), boldSpan));
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows use the shared address result layout, and the holder wires up the click
            // handlers.
            View favoriteView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_address_result, parent, false);
            return new FavoriteViewHolder(favoriteView);
        }
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction
     * in this fragment to be communicated to the activity and potentially other fragments contained in
     * that activity.
     */
    public interface OnFavoritesListener {

        /**
         * Respond to the favorite's OnClick event.
         * @param teltaVex The Address that there was a click on.
         * @param favorite The Favorite that there was a click on.
         */
        void onFavoriteClick(TeltaVex teltaVex, Favorite favorite);

        /**
         * Respond to the favorite's OnLongClick event.
         * @param teltaVex The Address that there was a long click on.
         * @param favorite The Favorite that there was a long click on.
         */
        void onFavoriteLongClick(TeltaVex teltaVex, Favorite favorite);
    }
}
