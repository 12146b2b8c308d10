/*
 * Loader callbacks that give the odometer report fragment a cursor of per-region distances from
 * the trip-stats content provider. onCreateLoader builds the query URI, onLoadFinished hands the
 * new cursor to the fragment, and onLoaderReset clears it. Both of the latter clear the fragment's
 * totalOdometer and ask the list adapter to redraw.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.teltavex.TripStatsContract;

import java.util.Objects;

/**
 * Uses raw types, so the loaded result arrives as Object and is cast to Cursor.
 */
public class RegionDistanceCursorCallbacks implements LoaderManager.LoaderCallbacks {

    public final OdometerReportFragment host;

    public final Context context;

    public RegionDistanceCursorCallbacks(final OdometerReportFragment fr, final Context ctx) {
        host = fr;
        context = ctx;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The region query is chosen by appending a path segment to the trip-stats URI.
        // Projection, selection, arguments and sort order are all null, so the provider decides
        // them.
        final Uri queryTripStatsRegionUri = TripStatsContract.TripStats.TRIPSTAT_URI
                .buildUpon()
                .appendPath("PATH_QUERY_ALL_REGION_DISTANCES")
                .build();
        return new CursorLoader(context, queryTripStatsRegionUri,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final OdometerReportFragment frag = host;
        // Cleared so that no total from the previous cursor is kept alongside the new data.
        frag.totalOdometer = null;
        frag.cursor = (Cursor) data;
        RecyclerView recyclerView = frag.recyclerView;
        if (recyclerView != null) {
            try {
                // A list with no adapter yet raises a NullPointerException, which is logged
                // instead of crashing the app.
                Objects.requireNonNull(recyclerView.getAdapter())
                        .notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        final OdometerReportFragment frag = host;
        frag.totalOdometer = null;
        // The cursor reference is dropped because the loader is about to make that data
        // unavailable.
        frag.cursor = null;
        RecyclerView recyclerView = frag.recyclerView;
        if (recyclerView != null) {
            try {
                Objects.requireNonNull(recyclerView.getAdapter())
                        .notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
