/*
 * Dialog button handler that passes the Placemark captured at construction to
 * MainActivity.onPlacemarkAction, whichever button index was clicked. Both references are fixed
 * when the dialog is built.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

import app.teltavex.Placemark;

public final class NavigateToPlaceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Placemark place;

    public NavigateToPlaceListener(MainActivity mainActivity, Placemark placemark) {
        this.activity = mainActivity;
        this.place = placemark;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.onPlacemarkAction(this.place);
    }
}
