/*
 * A link span in the along-route POI list that opens the phone dialer with the span's text as the
 * number. ACTION_DIAL only fills in the number and does not place the call.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.POIsAlongTheRouteFragment;

public class DialPhoneSpan extends POIsAlongTheRouteFragment.ClickableLinkSpan {

    public final POIsAlongTheRouteFragment.PoiAdapter owner;

    public DialPhoneSpan(POIsAlongTheRouteFragment.PoiAdapter adapter, String link) {
        super(link);
        owner = adapter;
    }

    @Override
    public void onClick(View widget) {
        // If no installed app handles the dial intent, the exception is logged and a long toast is
        // shown instead of a crash.
        try {
            owner.fragment.startActivity(new Intent(Intent.ACTION_DIAL)
                    .setData(Uri.parse("tel:" + text)));
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            Toast.makeText(widget.getContext(), R.string.error_no_app_available,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
