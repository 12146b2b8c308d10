/*
 * Opens the app's forgot-password web page from the password dialog and then cancels the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;

/**
 * Implements the edit password dialog forgot PW click listener; allows user to access the app's website.
 */
public final class ForgotPasswordClickListener implements DialogInterface.OnClickListener {

    public final AccountFragment fragment;

    public ForgotPasswordClickListener(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // The page is opened only while the fragment's activity is still alive. If no app can
        // handle the URL, the given error string is used.
        if (!MapUtils.isActivityFinished(activity)) {
            MapUtils.openUrl(activity, fragment.getString(R.string.app_website_forgot), R.string.error_no_app_available);
        }
        // The dialog is cancelled whether or not the page was opened.
        dialog.cancel();
    }
}
