/*
 * Clickable span on the info card that asks for confirmation before acting on the shown via
 * placemark. The message names the placemark in bold. On OK the placemark goes to the listener's
 * onPlacemarkAction, and a true result clears the fragment's request code and closes the card.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

import java.util.Locale;

import app.route.map.MapUtils;

public class RemoveViaSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public RemoveViaSpan(final InfocardFragment /* not null */ fragment) {
        super();

        this.fragment = fragment;
    }

    @Override
    public void onClick(final View /* not null */ widget) {
        final String viaName;
        // The name is the place's display name. A placemark with no place is named by its
        // coordinates, written compactly for the default locale.
        if (fragment.placemark./* nullable */ teltaVex == null) {
            LatLon ll = fragment.placemark./* not null */ position;
            viaName = ll.toCompactString(Locale.getDefault());
        } else {
            viaName = fragment.placemark.teltaVex.getDisplayName();
        }

        final android.content.Context context = widget.getContext();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // highlightText applies the fragment's bold span to the name within the formatted warning
        // text.
        final CharSequence /* not null */ cs = MapUtils.highlightText(fragment.getString(R.string.warning_remove_via, viaName), viaName, fragment.boldSpan);
        builder.setMessage(cs);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The placemark is read again when OK is pressed, so the one current at that time
                // is used. A placemark cleared meanwhile makes OK a no-op.
                if (fragment.placemark != null) {
                    // A false result leaves the card open and its request code unchanged.
                    if (fragment.listener.onPlacemarkAction(fragment.placemark)) {
                        fragment.requestCode = null;
                        fragment.listener.onClose();
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }
}
