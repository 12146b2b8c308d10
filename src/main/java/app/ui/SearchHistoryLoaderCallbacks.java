/*
 * Loader callbacks that feed the search history fragment. They create a cursor loader over the
 * history URI, bind the returned rows into the fragment's item views, and clear those views on
 * reset. The fragment's cursor field holds the current result between calls: onLoadFinished swaps
 * it in and onLoaderReset nulls it. When the first finished check fails, the new cursor is stored
 * without touching any views.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SearchHistoryFragment;

import app.teltavex.TeltaVexContract.TeltaVexColumns;
import app.route.map.MapUtils;

public class SearchHistoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    public final SearchHistoryFragment fragment;
    /**
     * Used to build the loader and for the first reset; it may differ from the fragment's activity
     * used later.
     */
    public final Context context;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        boolean activityFinished = MapUtils.isActivityFinished(fragment.getActivity());

        if (!activityFinished) {
            // Shows progress and clears old items while the query runs; the loader is still
            // created when the activity is finished.
            fragment.progressBar.setVisibility(View.VISIBLE);

            fragment.resetItems(context);
        }
        Uri baseUri = TeltaVexColumns.HISTORY_URI;
        // The history URI gets PARAM_LIMIT=6, asking for at most six rows.
        Uri queryUri = baseUri.buildUpon().appendQueryParameter("PARAM_LIMIT", "6").build();

        // No projection or filter is given, and rows are sorted by _data21 descending.
        return new CursorLoader(context, queryUri, null, null, null, "_data21 DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        boolean finished = MapUtils.isActivityFinished(fragment.getActivity());

        if (!finished) {
            FragmentActivity activity = fragment.getActivity();

            finished = MapUtils.isActivityFinished(activity);

            if (!finished) {
                fragment.progressBar.setVisibility(View.GONE);

                // Items are cleared only when an earlier cursor exists, before the new one
                // replaces it.
                if (fragment.cursor != null) {
                    fragment.resetItems(activity);
                }
                fragment.cursor = data;

                // A null or empty result shows the no-history text in the first view, disabled so
                // it cannot be clicked.
                if ((data == null) || (data.getCount() == 0)) {
                    fragment.historyItemViews[0].setText(R.string.explore_no_history);
                    fragment.historyItemViews[0].setVisibility(View.VISIBLE);
                    fragment.historyItemViews[0].setEnabled(false);
                } else {
                    int length = fragment.cursor.getCount();

                    // Bind one item per row, falling through from the highest index.
                    switch (length) {
                        case 5:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 4);

                        case 4:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 3);

                        case 3:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 2);

                        case 2:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 1);

                        case 1:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 0);
                            break;

                        default:
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 0);
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 1);
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 2);
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 3);
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 4);
                            SearchHistoryFragment.bindHistoryItem(fragment,activity, 5);
                            break;
                    }
                }
            }
        } else {
            // When the activity is finished, the cursor is kept for onLoaderReset to drop later,
            // and no views are touched.
            fragment.cursor = data;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing happens if no cursor was ever stored.
        if (fragment.cursor != null) {
            FragmentActivity activity = fragment.getActivity();
            boolean finished = MapUtils.isActivityFinished(activity);

            if (!finished) {
                fragment.resetItems(activity);
            }
            // The reference is dropped even when the activity is finished and the views are left
            // alone.
            fragment.cursor = null;
        }
    }

    public SearchHistoryLoaderCallbacks(SearchHistoryFragment fragment, Context context)  {
        super();

        this.fragment = fragment;
        this.context = context;
    }
}
