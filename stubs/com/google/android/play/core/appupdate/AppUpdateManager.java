// Stand-in for Play Core's AppUpdateManager (it needs the Play Store, not on this machine): no
// update is ever available, so no update flow starts. Results come as Play Core's own Task, as its callers take them.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateInfo.UPDATE_NOT_AVAILABLE, 0));
    }

    /** Starts nothing and answers false: there is no update and no store to take it from. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }
}
