/*
 * A success callback for an in-app update check. When the returned info has availability code 2
 * and the update type the code calls immediate is allowed, it decides whether to start the update
 * flow. It prompts at most once every three days for the same version. The last prompt is stored
 * in PREFS_LAST_UPDATE_NOTICE as versionCode|timeInMillis.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;
import app.util.IntentFactory;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class UpdateAvailableListener implements OnSuccessListener {
    public final MainActivity activity;

    public UpdateAvailableListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onSuccess(Object o) {
        final AppUpdateInfo appUpdateInfo = (AppUpdateInfo) o;
        final MainActivity a = Objects.requireNonNull(activity);
        if (appUpdateInfo.updateAvailability() == 2) {
            final boolean immediateUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(1);
            if (immediateUpdateAllowed) {
                final SharedPreferences prefs = MapUtils.getAppPreferences(a);
                boolean requestUpdate;
                // A missing record means the user has not been prompted before, so the flow
                // starts.
                final String updateRequest = prefs.getString("PREFS_LAST_UPDATE_NOTICE", null);
                if (updateRequest != null) {
                    String appNotice = IntentFactory.newBuilder("").append(appUpdateInfo.availableVersionCode()).toString();
                    // Example: with the stored value 57|1000 and available version 57, the prompt
                    // appears again only once now - 1000 reaches 259200000 ms. A different
                    // version, a record with no "|", or a time that cannot be parsed prompts at
                    // once.
                    String[] parts = updateRequest.split("\\|");
                    if (parts.length > 1 &&
                            appNotice.equals(parts[0])) {
                        // Do not prompt for the same app notice within 3 days
                        requestUpdate = false;
                        try {
                            long lastRequest = Long.parseLong(parts[1]);
                            if ((System.currentTimeMillis() - lastRequest) >=
                                    TimeUnit.DAYS.toMillis(3L)) {
                                requestUpdate = true;
                            }
                        } catch (NumberFormatException ignored) {
                            requestUpdate = true;
                        }
                    } else {
                        requestUpdate = true;
                    }
                } else {
                    requestUpdate = true;
                }
                if (requestUpdate) {
                    try {
                        // Starts the flow with request code 263, which the activity can match in
                        // its result handling. The record is written only after this call returns
                        // without throwing, so a failed start leaves the old record in place.
                        a.appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                                1, a,
                                263);
                        prefs.edit()
                                .putString("PREFS_LAST_UPDATE_NOTICE",
                                        appUpdateInfo.availableVersionCode() + "|" + System.currentTimeMillis())
                                .apply();
                    } catch (IntentSender.SendIntentException intentEx) {
                    }
                }
            }
        }
    }
}
