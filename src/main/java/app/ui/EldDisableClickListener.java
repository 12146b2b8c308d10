package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.util.IntentFactory;

// Turns the ELD preference off.
public final class EldDisableClickListener implements DialogInterface.OnClickListener {
    public final MainActivity /* not null */ activity;

    public EldDisableClickListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        // Eld needs to be disabled.
        activity.isOverlayDialogShown = false;
        IntentFactory.putBoolean(activity, "PREFS_ELD", false);
    }
}
