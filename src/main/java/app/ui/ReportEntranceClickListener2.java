/*
 * Dialog button handler that sends a CorrectEntrance report for the captured TeltaVex through
 * ReportJobIntentService, unless the survey's activity is finished.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import app.util.IntentFactory;
import app.route.map.MapUtils;

public final class ReportEntranceClickListener2 implements DialogInterface.OnClickListener {
    public final MainActivity.EntranceSurvey activityHolder;
    public final TeltaVex place;

    public ReportEntranceClickListener2(MainActivity.EntranceSurvey entranceSurvey, TeltaVex teltaVex) {
        this.activityHolder = entranceSurvey;
        this.place = teltaVex;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.EntranceSurvey entranceSurvey = this.activityHolder;
        TeltaVex teltaVex = this.place;
        // When the activity is finished nothing is enqueued, so a late click after the screen
        // closes is dropped.
        if (!MapUtils.isActivityFinished(entranceSurvey.mainActivity)) {
            // The report text is NotApplicable| followed by the place's display name, and the
            // timestamp is taken at click time, not when the dialog was built.
            ReportJobIntentService.enqueueReport(entranceSurvey.mainActivity, teltaVex.position, "CorrectEntrance", IntentFactory.newBuilder("NotApplicable|").append(teltaVex.getDisplayName(true)).toString(), System.currentTimeMillis());
        }
    }
}
