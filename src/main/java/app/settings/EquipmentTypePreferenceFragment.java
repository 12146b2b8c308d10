/*
 * Shows the equipment-type choice list from a preference resource and closes itself shortly after
 * any item in it is clicked. A click schedules a back-stack pop 300 ms later; if the fragment
 * manager has already saved its state by then, the pop is deferred through mPopPending to the next
 * onResume. On resume, the stored equipment type is mapped to a list position, and the list is
 * scrolled there after a one-second delay.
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

public class EquipmentTypePreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Set when a delayed pop fires after state was saved; onResume consumes and clears it, so at
     * most one deferred pop is replayed.
     */
    private boolean mPopPending;

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The pop runs 300 ms after the click, once super below has handled it. By then the
        // fragment may be detached or its activity finished, so both are checked first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MapUtils.isActivityFinished(getActivity()) || !isAdded()) return;
                // Popping after state has been saved throws IllegalStateException, so the pop is
                // recorded and replayed in onResume instead.
                if (getParentFragmentManager().isStateSaved()) {
                    mPopPending = true;
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        }, 300);
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_trulos_equipment_type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) activity.setTitle(R.string.pref_trulos_equipment_type_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deferred pop takes priority: the screen is leaving, so the scroll below is skipped.
        if (mPopPending) {
            mPopPending = false;
            getParentFragmentManager().popBackStack();
            return;
        }
        Context context = getContext();
        if (context == null) return;
        // Scroll to current equipment type position:
        Integer equipmentTypeUIPosition = null;
        // Positions are indexes into the RecyclerView, so they follow the order of entries the
        // resource produces; for example, a stored "reefer" gives 2. A value matching no case
        // leaves the position null, and no scroll is scheduled.
        switch (TrulosPrefsFragment.getEquipmentType(context)) {
            case "auto carrier":
                equipmentTypeUIPosition = 6;
                break;
            case "power only":
                equipmentTypeUIPosition = 9;
                break;
            case "rem gooseneck":
                equipmentTypeUIPosition = 10;
                break;
            case "tanker":
                equipmentTypeUIPosition = 11;
                break;
            case "all":
                equipmentTypeUIPosition = 0;
                break;
            case "flatbed":
                equipmentTypeUIPosition = 3;
                break;
            case "hopper":
                equipmentTypeUIPosition = 8;
                break;
            case "double drop":
                equipmentTypeUIPosition = 7;
                break;
            case "lowboy":
                equipmentTypeUIPosition = 4;
                break;
            case "reefer":
                equipmentTypeUIPosition = 2;
                break;
            case "step deck":
                equipmentTypeUIPosition = 5;
                break;
            case "van":
                equipmentTypeUIPosition = 1;
                break;
        }
        if (equipmentTypeUIPosition != null) {
            int position = equipmentTypeUIPosition;
            // Scrolling waits one second after resume. The runnable re-checks the activity because
            // it may have finished meanwhile, and skips a null list view.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MapUtils.isActivityFinished(getActivity())) return;
                    RecyclerView list = getListView();
                    if (list != null) list.scrollToPosition(position);
                }
            }, 1000);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The divider is added here because the list view only exists once the fragment's view has
        // been created.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }
}
