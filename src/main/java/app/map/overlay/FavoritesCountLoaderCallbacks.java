package app.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import c.q.b.c_2;

import app.teltavex.TeltaVexContract;

/**
 * Loader over the favorites count. It triggers a full marker reload whenever the favorites data
 * reports a result.
 */
public class FavoritesCountLoaderCallbacks implements c.q.a.a_2.a_3<Cursor>
{
    public final FavoritesMapFragment fragment;
    public final Context context;

    public FavoritesCountLoaderCallbacks(final FavoritesMapFragment fragment, final Context context)
    {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public c_2<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri uri = Uri.withAppendedPath(TeltaVexContract.FAVORITES_URI, "COUNT");
        String[] projection = null;
        String sortOrder = null;
        String selection = null;
        return new c.q.b.b_2(context, uri, projection, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(c_2<Cursor> loader, Cursor data)
    {
        // Markers are cleared first, so favorites that were edited or deleted are not kept. The
        // following query redraws the rest.
        fragment.favoriteMarkers.clear();
        FavoritesMapFragment.requestFavoritesInBounds(fragment);
    }

    @Override
    public void onLoaderReset(c_2<Cursor> loader) {
    }
}
