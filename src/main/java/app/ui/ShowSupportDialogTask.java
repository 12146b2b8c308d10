package app.ui;

import c.b.c.k.a_2;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

import app.route.map.MapUtils;

public final class ShowSupportDialogTask implements Runnable {

	public final MainActivity activity;

	@Override
	public final void run() {
		// The task may run after the activity has finished; in that case no dialog is built.
		boolean finished = MapUtils.isActivityFinished(activity);

		if (!finished) {
			a_2 dialogBuilder = new a_2(activity);
			dialogBuilder.k(R.string.pref_contact_ask);
			dialogBuilder.c(R.array.support_via,new MainMenuDialogListener(activity));
			dialogBuilder.l();
		}
	}

    public ShowSupportDialogTask(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
