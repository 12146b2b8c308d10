/*
 * A clickable text span that opens the app's online manual when tapped; FavoritesFragment attaches
 * it to its empty-list message.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;

/**
 * Span that opens the app's online manual.
 */
public class ManualLinkSpan extends ClickableSpan {

    public final FavoritesFragment.FavoritesLoaderCallbacks callbacks;

    public ManualLinkSpan(FavoritesFragment.FavoritesLoaderCallbacks callbacks) {
        super();
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View textView) {
        // The context comes from the tapped view, while the manual URL string is resolved through
        // the fragment that owns the callbacks.
        MapUtils.openUrl(
                textView.getContext(),
                callbacks.getFragment().getString(R.string.flavors_app_website_manual_pdf),
                R.string.error_no_app_available);
    }
}
