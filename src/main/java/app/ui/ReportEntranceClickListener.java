/*
 * Dialog button handler that confirms a place's entrance. It queues a report job with the place
 * position, a "CorrectEntrance" label and a "Yes|"-prefixed display name, stamped with the current
 * time in milliseconds.
 */
package app.ui;

import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;

public final class ReportEntranceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.EntranceSurvey owner;
    public final TeltaVex place;

    public ReportEntranceClickListener(MainActivity.EntranceSurvey owner, TeltaVex place) {
        this.owner = owner;
        this.place = place;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.EntranceSurvey owner = this.owner;
        TeltaVex place = this.place;
        // Nothing is queued when the owning activity is reported finished, because that activity
        // is the context the job is enqueued from.
        if (!MapUtils.isActivityFinished(owner.activity)) {
            ReportJobIntentService.enqueueReport(
                    owner.activity,
                    place.position,
                    "CorrectEntrance",
                    "Yes|" + place.getDisplayName(true),
                    System.currentTimeMillis());
        }
    }
}
