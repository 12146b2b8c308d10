/*
 * A clickable text span whose tap is passed on as a click on the infocard fragment's favorite
 * icon, so it reuses that icon's own handler.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smarttruckroute4.InfocardFragment;

public class ActionLinkSpan extends ClickableSpan {

    public final InfocardFragment fragment;

    public ActionLinkSpan(final InfocardFragment frag) {
        super();
        fragment = frag;
    }

    @Override
    public void onClick(View widget) {
        fragment.favoriteIcon.performClick();
    }
}
