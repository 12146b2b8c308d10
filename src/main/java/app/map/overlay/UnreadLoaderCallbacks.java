package app.map.overlay;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import c.q.b.c_2;

import app.teltavex.FirebaseMessagingContract.FirebaseMessagingColumns;

public class UnreadLoaderCallbacks
    implements c.q.a.a_2.a_3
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
    public c_2<Cursor> onCreateLoader(
        final int id, final Bundle args)
    {
        final Uri uri = FirebaseMessagingColumns.CONTENT_URI
            .buildUpon()
            .appendPath("query_unread")
            .build();
        return new c.q.b.b_2(
            context,
            uri,
            new String[] { "_id" },
            null,
            null,
            "_data93");
    }

    @Override
    public void onLoadFinished(@NonNull final c_2 loader, final Object data) {
        final Cursor cursor = (Cursor) data;
        owner.unreadCursor = cursor;
        final UnreadMessagesFragment.UnreadListener listener = owner.listener2;
        if (listener != null && cursor != null) {
            listener.onUnreadCountChanged(cursor.getCount());
        }
    }

    @Override
    public void onLoaderReset(@NonNull final c_2 loader) {
        owner.unreadCursor = null;
    }
}
