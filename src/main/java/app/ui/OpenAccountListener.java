/*
 * Dialog button handler that starts AccountActivity from the given MainActivity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.AccountActivity;
import com.albetia.smarttruckroute4.MainActivity;

// OpenAccount listener.
public final class OpenAccountListener implements DialogInterface.OnClickListener {
    public final MainActivity /* not null */ activity;

    public OpenAccountListener(final MainActivity /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        // This is an explicit intent for an activity in the app, so no chooser or resolution
        // failure handling is used here.
        final Intent intent = new Intent(activity, AccountActivity.class);
        activity.startActivity(intent);
    }
}
