/*
 * A WebView that, after a page has loaded, asks the hosting activity once to scroll a fragment's
 * ScrollView. Callers set oneTimeListener, every invalidate checks it, and both casts require the
 * listener to be a WebPageFragment whose own listener is an AccountFragment.
 */
package app.billing;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import app.ui.AccountFragment;
import app.route.map.MapUtils;

public class CustomWebView extends WebView {
	public LoadListener oneTimeListener;

	@Override
	public void invalidate() {
		super.invalidate();
		if (oneTimeListener != null
		  && getProgress() == 100
		  && getContentHeight() > 0) {
			// Runs once, on the first invalidation after the page has loaded and has content.
			final WebPageFragment.Listener l = ((WebPageFragment)oneTimeListener).listener;
			if (l!= null) {
				final AccountFragment fragment = (AccountFragment)l;
				final FragmentActivity activity = fragment.getActivity();
				if (!MapUtils.isActivityFinished(activity) && activity instanceof ScrollingActivity) {
					final ScrollView scrollView = fragment.scrollView;
					if (scrollView != null)
						((ScrollingActivity)activity).scrollWhenLaidOut(scrollView, 500L, 1000L);
				}
			}

			// Cleared even when no scroll was requested, so the block never runs twice for one
			// listener.
			oneTimeListener = null;
		}
	}

	public interface LoadListener {}

	public void setOneTimeListener(LoadListener listener) {
		this.oneTimeListener = listener;
	}

	public CustomWebView(Context context) {
		super(context);
	}
}
