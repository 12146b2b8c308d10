/*
 * Dialog button handler that finishes the MainActivity it was built with, closing that screen
 * whatever button index is reported.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class FinishActivityOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public FinishActivityOnClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
