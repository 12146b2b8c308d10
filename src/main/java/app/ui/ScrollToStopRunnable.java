/*
 * Runnable that scrolls the route details list to the stop before the navigation state's current
 * placemark. It does nothing once the activity is finished, and nothing when the list, navigation
 * state, placemark or layout manager is missing.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

import app.route.map.MapUtils;

/**
 * Scrolls the RouteDetailsFragment recyclerview to [index - 1].
 */
public class ScrollToStopRunnable implements Runnable {
    public final RouteDetailsFragment fragment;

    public ScrollToStopRunnable(RouteDetailsFragment /* not null */ fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!MapUtils.isActivityFinished(fragment.getActivity()) && (fragment.recyclerView != null)) {
            if ((fragment.navigationState != null) && (fragment.navigationState.placemark != null)) {
                RecyclerView.LayoutManager /* nullable */ lm = fragment.recyclerView.getLayoutManager();
                if (lm != null) {
                    // The list must use a LinearLayoutManager, or this cast throws.
                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                    final int index = fragment.navigationState.placemark.index;
                    // For example, index 4 scrolls to position 3. Index 0 stays at 0, since -1 is
                    // not a valid position.
                    final int pos = index == 0 ? 0 : index - 1;
                    // An offset of 0 puts that row flush with the top of the list.
                    llm.scrollToPositionWithOffset( pos, 0);
                }
            }
        }
    }
}
