package app.map.overlay;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;

import app.route.map.MapUtils;

public class LoaderStartRunnable
    implements Runnable
{
    @NonNull
    public final FavoritesMapFragment owner;

    public LoaderStartRunnable(@NonNull FavoritesMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.active = true;
        final Context context = owner.getContext();
        if (context != null && owner.map2 != null && !MapUtils.isActivityFinished(owner.getActivity())) {
            LoaderManager.getInstance(owner).initLoader(
                5, null,
                new FavoritesCountLoaderCallbacks(owner, context)).forceLoad();
        }
    }
}
