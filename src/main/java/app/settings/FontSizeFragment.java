/*
 * Shows a font-size choice list and goes back to the previous screen 300 ms after any item is
 * tapped. If the fragment manager's state is already saved when that pop comes due, the pop is
 * deferred through mPopPending and done at the next onResume instead. Otherwise onResume maps the
 * current font scale to a list row and scrolls to it one second later.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smartbusroute4.R;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;

public class FontSizeFragment
	extends PreferenceFragmentCompat {

	/**
	 * Set when a pop was due while the manager's state was saved. At that point popBackStack is
	 * not allowed, so onResume performs the pop instead.
	 */
	private boolean mPopPending;

	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		// Posted to the main thread with a delay, so the superclass handles the click before the
		// screen is left.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Go back to the previous screen
				if (!MapUtils.isActivityFinished(getActivity()) && isAdded()) {
					if (getParentFragmentManager().isStateSaved()) {
						mPopPending = true;
					} else {
						getParentFragmentManager().popBackStack();
					}
				}
			}
		}, 300L);

		return super.onPreferenceTreeClick(preference);
	}

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		addPreferencesFromResource(R.xml.pref_font_size);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle("Font Size");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPopPending) {
			mPopPending = false;
			getParentFragmentManager().popBackStack();
			return;
		}
		final Integer index;
		final Context context = getContext();
		if (context != null) {
			final float scale = AdvancedSettingsFragment.getFontSizeScale(context);
			// Exact float comparisons. For example, 1.15f maps to row 2, and any scale not listed,
			// 1.0 included, maps to row 1.
			if (scale == 0.85f) {
				index = 0;
			} else if (scale == 1.15f) {
				index = 2;
			} else if (scale == 1.30f) {
				index = 3;
			} else if (scale == 1.45f) {
				index = 4;
			} else {
				index = 1;
			}
		} else {
			index = null;
		}
		if (index != null) {
			// The scroll runs 1000 ms later, and only if the activity is still alive.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!MapUtils.isActivityFinished(getActivity())) {
						RecyclerView recyclerView = FontSizeFragment.this.getListView();
						if (recyclerView != null) {
							recyclerView.scrollToPosition(index);
						}
					}
				}
			}, 1000L);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
	}
}
