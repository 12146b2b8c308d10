/*
 * Runnable that smoothly scrolls the holder's scroll view back to the top. It does nothing when
 * the activity is finishing or destroyed, or when the view reference returns null.
 */
package app.billing;

import android.widget.ScrollView;

public final class ScrollToTopTask implements Runnable {
    public final ScrollingActivity.ScrollToEndTask holder;

    public ScrollToTopTask(ScrollingActivity.ScrollToEndTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ScrollingActivity.ScrollToEndTask task = this.holder;
        if (!task.activity.isFinishingOrDestroyed()) {
            ScrollView scrollView = task.viewRef.get();
            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
            }
        }
    }
}
