/*
 * A clickable span on the infocard that shares the shown item's position as plain text through the
 * system share chooser. The subject carries the current date and time. The body repeats the
 * subject, followed by two location strings built from the position.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareLocationSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public ShareLocationSpan(final InfocardFragment frag) {
        super();
        fragment = frag;
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onClick(View widget) {
        final InfocardFragment frag = fragment;
        final LatLon llatlon;
        // The position source is chosen in a fixed order: the load's origin, then the placemark,
        // then teltaVex. If none is set, the tap does nothing.
        if (null != frag.trulosLoad) {
            llatlon = frag.trulosLoad.origin.position;
        } else if (null != frag.placemark) {
            llatlon = frag.placemark.position;
        } else if (null != frag.teltaVex) {
            llatlon = frag.teltaVex.position;
        } else {
            return;
        }
        final Date now = new Date();
        now.setTime(System.currentTimeMillis());
        // The timestamp uses the default date-time style in the device's default locale.
        final String subject = fragment.getString(R.string.infocard_share_subject,
                SimpleDateFormat.getDateTimeInstance().format(now));
        // Both strings are built from llatlon.toString(). The body becomes the subject, a blank
        // line, the first string, a blank line, and the second string.
        final String shareLocationAsText = fragment.getString(R.string.app_website_share_location_str,
                llatlon.toString()) + "\n\n" + fragment.getString(R.string.app_website_share_location_google,
                llatlon.toString());
        Intent shareLocationIntent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + shareLocationAsText)
                .setType("text/plain");
        try {
            // A chooser is shown each time. If no activity can handle it, the error is logged and
            // a long toast is shown.
            fragment.startActivity(Intent.createChooser(shareLocationIntent,
                    fragment.getString(R.string.infocard_share_chooser)));
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            Toast.makeText(widget.getContext(), R.string.error_no_app_available,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
