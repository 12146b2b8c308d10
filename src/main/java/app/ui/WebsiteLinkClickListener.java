/*
 * Dialog button handler that opens the app_website_forgot string as a URL through
 * MapUtils.openUrl. It passes error_no_app_available as the error message resource.
 */
package app.ui;

import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;

import app.route.map.MapUtils;
import com.albetia.smartbusroute4.R;

public final class WebsiteLinkClickListener implements DialogInterface.OnClickListener {
    public final AccountFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AccountFragment accountFragment = this.fragment;
        FragmentActivity activity = accountFragment.getActivity();
        // getActivity() can return null once the fragment is detached. The URL is opened only when
        // isActivityFinished reports false for the returned activity.
        if (!MapUtils.isActivityFinished(activity)) {
            MapUtils.openUrl(activity, accountFragment.getString(R.string.app_website_forgot), R.string.error_no_app_available);
        }
    }

    public WebsiteLinkClickListener(AccountFragment accountFragment) {
        this.fragment = accountFragment;
    }
}
