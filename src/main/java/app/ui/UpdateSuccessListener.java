/*
 * Success callback for an in-app update info request from the Play Core library. When
 * updateAvailability() returns 3, it starts the update flow with type 1 from the main activity,
 * using request code 263.
 */
package app.ui;

import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class UpdateSuccessListener implements OnSuccessListener {
    public final MainActivity activity;

    @Override
    public final void onSuccess(Object obj) {
        MainActivity mainActivity = this.activity;
        AppUpdateInfo appUpdateInfo = (AppUpdateInfo) obj;
        Objects.requireNonNull(mainActivity);
        // For any other availability value the callback does nothing.
        if (appUpdateInfo.updateAvailability() == 3) {
            try {
                mainActivity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, mainActivity, 263);
            } catch (IntentSender.SendIntentException unused) {
            }
        }
    }

    public UpdateSuccessListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
