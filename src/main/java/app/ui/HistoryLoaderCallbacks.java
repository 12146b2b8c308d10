/*
 * Loader callbacks that feed history rows to MoreHistoryFragment. The CursorLoader created here
 * queries the history URI. Each finished or reset load swaps the fragment's cursor field and then
 * asks the list adapter to redraw. The adapter reads that field directly, so the cursor must be
 * stored before notifyDataSetChanged.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import androidx.loader.app.LoaderManager;

import java.util.Objects;

import app.teltavex.TeltaVexContract;

public class HistoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public final Context context;
    public final MoreHistoryFragment fragment;

    public HistoryLoaderCallbacks(MoreHistoryFragment moreHistoryFragment, Context context) {
        this.fragment = moreHistoryFragment;
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Asks for at most 30 rows through the PARAM_LIMIT query parameter, sorted by _data21
        // descending; the id and bundle are not used.
        return new CursorLoader(this.context, TeltaVexContract.TeltaVexColumns.HISTORY_URI.buildUpon().appendQueryParameter("PARAM_LIMIT", "30").build(), null, null, null, "_data21 DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.fragment.cursor = data;
        RecyclerView recyclerView = this.fragment.recyclerView;
        if (recyclerView != null) {
            try {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // With no adapter set, requireNonNull throws and the catch below only logs the
                // stack trace, while the new cursor stays stored.
                Objects.requireNonNull(adapter);
                adapter.notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor on reset makes the adapter report zero items, so the list stops
        // reading a cursor the loader is about to close.
        this.fragment.cursor = null;
        RecyclerView recyclerView = this.fragment.recyclerView;
        if (recyclerView != null) {
            try {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                Objects.requireNonNull(adapter);
                adapter.notifyDataSetChanged();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
