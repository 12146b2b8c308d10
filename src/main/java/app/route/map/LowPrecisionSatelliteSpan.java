/*
 * A clickable text span that, when tapped, asks MapUtils to open a fixed page about low precision
 * satellites, passing an error string for the case where no app can open it.
 */
package app.route.map;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smartbusroute4.R;

/**
 * Low precision clickable span within TextView.
 */
public final class LowPrecisionSatelliteSpan extends ClickableSpan {

    public final Context context;

    public LowPrecisionSatelliteSpan(Context context_) {
        super();
        context = context_;
    }

    @Override
    public void onClick(View v) {
        MapUtils.openUrl(context, "https://www.vendor.example/info/index.php?page=LowPrecisionSatellites", R.string.error_no_app_available);
    }
}
