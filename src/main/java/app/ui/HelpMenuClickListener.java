package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import app.route.map.MapUtils;
import app.settings.AboutFragment;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * Handles the help list: 0 feedback by SMS, 1 by email, 2 the feedback dialog, 3 video tutorials,
 * 4 the manual.
 */
public final class HelpMenuClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public HelpMenuClickListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    /***
     * this method is invoked when the user selects one of the listed help options
     * @param dialog dialog invoking this listener
     * @param which index of the selected option; 3 opens the video tutorials, 4 opens the manual
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Indexes must follow the order of the listed options; any other index does nothing.
        switch (which) {
            case 0:
                AboutFragment.sendFeedbackSms(activity);
                break;
            case 1:
                AboutFragment.sendFeedbackEmail(activity);
                break;
            case 2:
                AboutFragment.showFeedbackDialog(activity);
                break;
            case 3:
                MapUtils.openUrl(activity, "https://www.youtube.com/user/SampleChannel/videos", R.string.error_no_app_available);
                break;
            case 4:
                MapUtils.openUrl(activity, activity.getString(R.string.flavors_app_website_manual_pdf), R.string.error_no_app_available);
                break;
        }
    }
}
