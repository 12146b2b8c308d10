package com.albetia.smarttruckroute4.services;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the intents that JobIntentService.enqueueWork hands to the job scheduler (Robolectric's
 * own shadow drops them), so that a test can run the work the app enqueued.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> work = new ArrayList<>();

    @Resetter
    public static void clear() {
        work.clear();
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        // The intent is recorded, and the job is still passed on, so the scheduler keeps it as
        // pending.
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    /** Removes and returns the first queued intent with this action, or null. */
    public static Intent take(String action) {
        // Scans in enqueue order and removes only the first match, so repeated work of one action
        // is taken one at a time.
        for (int i = 0; i < work.size(); i++) {
            if (action.equals(work.get(i).getAction())) {
                return work.remove(i);
            }
        }
        return null;
    }
}
