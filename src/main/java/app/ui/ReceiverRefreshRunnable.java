/*
 * Task that updates MainActivity's navigation mode with the arguments true and false through the
 * receiver's activity. It does nothing if MapUtils reports that the activity is finished, since
 * the task may run after the activity has closed.
 */
package app.ui;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

public final class ReceiverRefreshRunnable implements Runnable {

	public final MainActivityReceiver receiver;

	public ReceiverRefreshRunnable(MainActivityReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		MainActivityReceiver receiver = this.receiver;
		if (MapUtils.isActivityFinished(receiver.activity)) {
			return;
		}
		MainActivity activity = receiver.activity;
		activity.updateNavigationMode(true, false);
	}
}
