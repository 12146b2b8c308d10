/*
 * Clickable text span that opens its stored link text with MapUtils.openUrl, giving an error
 * string resource for the case where no app can open it.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

import app.route.map.MapUtils;

public class ExternalLinkSpan extends ClickableSpan {

    /**
     * Passed unchanged to openUrl on every click.
     */
    public final String text;

    @Override
    public void onClick(View view) {
        MapUtils.openUrl(view.getContext(), text, R.string.error_no_app_available);
    }

    public ExternalLinkSpan(InfocardFragment fragment, String extText) {
        super();

        text = extText;
    }
}
