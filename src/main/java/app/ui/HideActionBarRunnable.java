/*
 * Task that hides the action bar and resets all map padding to zero. It is skipped when the
 * activity has already finished.
 */
package app.ui;

import app.route.map.MapUtils;
import androidx.appcompat.app.ActionBar;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class HideActionBarRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        if (!MapUtils.isActivityFinished(mainActivity)) {
            ActionBar supportActionBar = mainActivity.getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar. The hide is
            // guarded, and the padding reset still runs.
            if (supportActionBar != null) {
                supportActionBar.hide();
            }
            mainActivity.setMapPadding(0, 0, 0, 0);
        }
    }

    public HideActionBarRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
