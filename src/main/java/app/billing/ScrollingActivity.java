/*
 * A base activity that applies a stored font-size override before super.onCreate. On resume it
 * recreates itself when changed settings could not be applied in place. scrollWhenLaidOut waits
 * until a ScrollView is laid out and for an optional delay. It then smooth-scrolls to the end of
 * the content and queues a follow-up task, or scrolls to the top when the content fits. Tasks run
 * on a main-looper handler that onDestroy clears, and each task first checks
 * isFinishingOrDestroyed.
 */
package app.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import app.route.map.MapUtils;
import app.settings.AdvancedSettingsFragment;

public class ScrollingActivity extends AppCompatActivity
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The last applied font settings, which onResume compares against the stored ones.
	 */
	public float overrideScale;
	public boolean overrideEnabled;
	public boolean overrideFlag;

	@SuppressWarnings("WeakerAccess")
	public boolean isFinishingOrDestroyed()
	{
		return isFinishing() || isDestroyed();
	}

	@SuppressWarnings("WeakerAccess")
	public void scrollWhenLaidOut(final ScrollView vw, long initialDelay, long postFixDelay)
	{
		if(isFinishingOrDestroyed())
			return;

		final ScrollToEndTask task = new ScrollToEndTask(vw, initialDelay, postFixDelay);
		// Before layout finishes, measured heights are not final, so the scroll waits for the next
		// global layout.
		if(!vw.isLaidOut() || vw.isInLayout())
		{
			vw.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The view may already have been collected; the listener can then only be left
					// in place.
					ScrollView vwl = task.viewRef.get();
					if(vwl != null)
					{
						ViewTreeObserver observer = vwl.getViewTreeObserver();
						observer.removeOnGlobalLayoutListener(this);
					}

					if(isFinishingOrDestroyed())
						return;

					// An initialDelay of 0 posts the task to run next; anything else is a delay in
					// milliseconds.
					if(task.initialDelay == 0)
						handler.post(task);
					else
						handler.postDelayed(task, task.initialDelay);
				}
			});
		}
		else if(task.initialDelay == 0)
			handler.post(task);
		else
			handler.postDelayed(task, task.initialDelay);
	}

public class ScrollToEndTask implements Runnable
{
	public final ScrollingActivity activity = ScrollingActivity.this;
	/**
	 * A weak reference so a pending task does not keep a discarded ScrollView alive.
	 */
	public final WeakReference<ScrollView> viewRef;
	public final long initialDelay;
	public final long postFixDelay;

	public ScrollToEndTask(final ScrollView vw, long initialDelay, long postFixDelay)
	{
		this.viewRef = new WeakReference<>(vw);
		this.initialDelay = initialDelay;
		this.postFixDelay = postFixDelay;
	}

	@Override
	public void run()
	{
		if(isFinishingOrDestroyed())
			return;

		ScrollView vw = viewRef.get();
		if(vw != null)
		{
			View content = vw.getChildAt(0);
			// Example: child 1200 px tall in an 800 px view; scrolling to 1200 is limited by
			// ScrollView to its maximum of 400.
			int destY = content.getMeasuredHeight();
			int height = vw.getMeasuredHeight();

			if(destY > height)
			{
				// Jumping to the top first makes the smooth scroll run the full distance every
				// time.
				vw.scrollTo(0, 0);
				vw.smoothScrollTo(0, destY);

				handler.postDelayed(new ScrollToTopTask(this), postFixDelay);
			}
			else
				vw.smoothScrollTo(0, 0);
		}
	}
}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Applied before super.onCreate so that views inflated afterwards use the scale.
		overrideEnabled = AdvancedSettingsFragment.isFontSizeOverridden(this);
		overrideScale = AdvancedSettingsFragment.getFontSizeScale(this);
		overrideFlag = AdvancedSettingsFragment.isFontSizeStayRelative(this);
		if(overrideEnabled)
			MapUtils.applyFontScale(this, overrideScale, overrideFlag);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		// Drops every pending task and the recreate message so none runs after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		// Recreate the activity when the font settings changed and could not be applied.
		boolean changed = false;
		boolean enable = AdvancedSettingsFragment.isFontSizeOverridden(this);
		float scale = AdvancedSettingsFragment.getFontSizeScale(this);
		boolean rel = AdvancedSettingsFragment.isFontSizeStayRelative(this);
		// changed is set only when the override is on and cannot be applied in place; turning the
		// override off never causes a recreate.
		if(enable && !MapUtils.applyFontScale(this, scale, rel))
			changed = enable != overrideEnabled || scale != overrideScale || rel != overrideFlag;

		if(changed && !isFinishingOrDestroyed())
			handler.postDelayed(new RecreateTask(this), 50);

		// Saved even when a recreate is pending, so the same settings do not trigger another one.
		overrideEnabled = enable;
		overrideScale = scale;
		overrideFlag = rel;

		super.onResume();
	}
}
