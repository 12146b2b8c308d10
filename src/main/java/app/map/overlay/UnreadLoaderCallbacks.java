package app.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;

import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;

public class UnreadLoaderCallbacks
    implements LoaderManager.LoaderCallbacks
{
    @NonNull
    public final UnreadMessagesFragment owner;

    @NonNull
    public final Context context;

    public UnreadLoaderCallbacks(@NonNull final UnreadMessagesFragment owner, @NonNull final Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(
        final int id, final Bundle args)
    {
        final Uri uri = FirebaseMessagingColumns.CONTENT_URI
            .buildUpon()
            .appendPath("query_unread")
            .build();
        return new CursorLoader(
            context,
            uri,
            new String[] { "_id" },
            null,
            null,
            "_data93");
    }

    @Override
    public void onLoadFinished(@NonNull final Loader loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        owner.unreadCursor = cursor;
        final UnreadMessagesFragment.UnreadListener listener = owner.listener2;
        if (listener != null && cursor != null) {
            listener.onUnreadCountChanged(cursor.getCount());
        }
    }

    @Override
    public void onLoaderReset(@NonNull final Loader loader) {
        owner.unreadCursor = null;
    }
}
