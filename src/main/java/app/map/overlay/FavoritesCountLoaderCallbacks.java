/*
 * Watches a count query on the favorites content URI and, on each delivered result, clears the
 * fragment's favorite markers and asks again for the favorites in the visible map bounds. The
 * cursor's contents are never read; only the arrival of a result matters, so any change reported
 * for that URI leads to the markers being rebuilt.
 */
package app.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import androidx.loader.app.LoaderManager;

import app.teltavex.TeltaVexContract;

public class FavoritesCountLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
{
    public final FavoritesMapFragment fragment;
    public final Context context;

    public FavoritesCountLoaderCallbacks(final FavoritesMapFragment fragment, final Context context)
    {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri uri = Uri.withAppendedPath(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, "COUNT");
        String[] projection = null;
        String sortOrder = null;
        String selection = null;
        return new CursorLoader(context, uri, projection, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // Clearing first makes the following request rebuild every marker, including icons and
        // avoid circles of edited favorites, instead of matching and keeping the old ones.
        fragment.favoriteMarkers.clear();
        FavoritesMapFragment.requestFavoritesInBounds(fragment);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
