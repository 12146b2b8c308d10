/*
 * A Runnable, posted after a report is saved, that scrolls the InfocardFragment's scroll view
 * (reached through the given listener) to its top.
 */
package com.albetia.smarttruckroute4;

import android.widget.ScrollView;

public class ScrollToTopRunnable implements Runnable {

    public final ReportSaveListener listener;

    public ScrollToTopRunnable(ReportSaveListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // scroll to top
        listener.fragment.scrollView.fullScroll(ScrollView.FOCUS_UP);
    }
}
