/*
 * Dialog click listener that erases app preferences, either all of them or only the named keys,
 * and then shows a restart dialog that cannot be cancelled. The keys come from a list given at
 * construction, and each entry may hold several comma-separated keys. The dialog's OK button is
 * handled by RestartAppClickListener.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FactoryResetListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    /**
     * Raw key entries; a null or empty list means wipe everything.
     */
    public final List keysToRemove;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ArrayList resetKeys = new ArrayList<>();

        // Were keys passed
        if (keysToRemove != null && keysToRemove.size() > 0) {
            // Each element is cast to String, so an entry of any other type throws
            // ClassCastException.
            for (Object obj : keysToRemove) {
                String items = ((String) obj);

                // This supports comma separated values
                resetKeys.addAll(Arrays.asList(items.split(",")));
            }
        }

        // A full clear happens only when splitting yields nothing. For example, the entries "a,b"
        // and "c" give keys a, b and c, and only those are removed. An entry that is an empty
        // string still yields one empty key, so it does not cause a full clear.
        if (resetKeys.size() == 0) {
            // Erase all settings
            MapUtils.getAppPreferences(activity).edit().clear().apply();
        } else {
            // Erase only designated list of settings
            SharedPreferences.Editor editor = MapUtils.getAppPreferences(activity).edit();

            for (String key : (ArrayList<String>) resetKeys) {
                editor.remove(key);
            }

            // A single apply commits all the removals together.
            editor.apply();
        }

        // Setup a restart dialog
        String message = activity.getString(R.string.warning_factory_reset_restart, activity.getString(android.R.string.ok));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(message);
        // Back press and outside touches are both blocked, so the OK restart button is the only
        // way out.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(android.R.string.ok,new RestartAppClickListener(activity));

        Dialog restartDialog = dialogBuilder.create();
        restartDialog.setCanceledOnTouchOutside(false);
        restartDialog.show();
    }

    public FactoryResetListener(MainActivity activity,List data) {
        super();

        this.activity = activity;
        keysToRemove = data;
    }
}
