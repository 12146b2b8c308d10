package app.ui;

import android.content.IntentSender;

import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

/**
 * Listens for the result of an update-info request on behalf of the main activity; only one status
 * value starts an update flow.
 */
public final class UpdateSuccessListener implements d.b.a.d.a.h.b_2 {
    public final MainActivity activity;

    @Override
    public final void onSuccess(Object obj) {
        MainActivity mainActivity = this.activity;
        d.b.a.d.a.a.a_2 appUpdateInfo = (d.b.a.d.a.a.a_2) obj;
        Objects.requireNonNull(mainActivity);
        // Only status 3 leads to a call; every other status is ignored.
        if (appUpdateInfo.o() == 3) {
            try {
                // A failure to send the intent is swallowed, so the app keeps running without the
                // update flow.
                mainActivity.appUpdateManager.b(appUpdateInfo, 1, mainActivity, 263);
            } catch (IntentSender.SendIntentException unused) {
            }
        }
    }

    public UpdateSuccessListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
