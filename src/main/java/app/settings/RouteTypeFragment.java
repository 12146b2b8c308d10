/*
 * Shows the route type choices from R.xml.pref_route_type as a screen on the back stack and leaves
 * it shortly after a row is tapped. The tap goes to the library first. A delayed runnable then
 * pops back, and if the fragment manager has already saved state, the pop is recorded in
 * mPopPending and done at the next onResume. On resume, the list scrolls to the row that matches
 * RouteSettingsFragment.getRouteType.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;
import com.albetia.smartbusroute4.R;

public class RouteTypeFragment extends PreferenceFragmentCompat {

    /**
     * Set when the pop came due while the fragment manager had saved its state, when popBackStack
     * would throw IllegalStateException; cleared and acted on in onResume.
     */
    private boolean mPopPending;

    /**
     * Returns the library's result at once and pops back 300 ms later. The pop is skipped if
     * MapUtils.isActivityFinished reports the activity finished or the fragment is no longer
     * added.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!MapUtils.isActivityFinished(getActivity()) && isAdded()) {
                    final FragmentManager manager = getParentFragmentManager();
                    if (manager.isStateSaved()) {
                        mPopPending = true;
                    } else {
                        manager.popBackStack();
                    }
                }
            }
        }, 300);

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_route_type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        if (activity != null) {
            activity.setTitle(R.string.pref_route_type_title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deferred pop comes first, and returning here means no scroll is scheduled for a screen
        // that is leaving.
        if (mPopPending) {
            mPopPending = false;
            getParentFragmentManager().popBackStack();
            return;
        }
        Context context = getContext();
        Integer position = null;

        if (context != null) {
            // Maps the seven codes that have rows here to list positions, for example 23 to 3 and
            // 21 to 6; any other code leaves position null, and no scroll happens.
            switch (RouteSettingsFragment.getRouteType(context)) {
                case 16:
                    position = 0;
                    break;
                case 17:
                    position = 1;
                    break;
                case 18:
                    position = 2;
                    break;
                case 23:
                    position = 3;
                    break;
                case 1:
                    position = 4;
                    break;
                case 2:
                    position = 5;
                    break;
                case 21:
                    position = 6;
                    break;
            }
        }

        if (position != null) {
            final int select = position;
            // Scrolls after a one-second delay, skipped if MapUtils.isActivityFinished reports the
            // activity finished.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (!MapUtils.isActivityFinished(getActivity())) {
                        final RecyclerView view = getListView();
                        if (view != null) {
                            view.scrollToPosition(select);
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a DividerItemDecoration to the RecyclerView that lists the rows.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

}
