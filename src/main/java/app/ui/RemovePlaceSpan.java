/*
 * Clickable span in the info card that sends the card's current place to the listener as the new
 * start. Only the first place found is tried. When onSetStart returns true, the card's requestCode
 * is cleared and the listener is told to close. When it returns false, the card stays as it is.
 * With no load, teltaVex or placemark, the click does nothing.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smarttruckroute4.InfocardFragment;

public class RemovePlaceSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public RemovePlaceSpan(InfocardFragment infocardFragment) {
        this.fragment = infocardFragment;
    }

    @Override
    public void onClick(View view) {
        // The load origin takes precedence over teltaVex, which takes precedence over the
        // placemark.
        TrulosLoad trulosLoad = this.fragment.trulosLoad;
        if (trulosLoad != null) {
            if (this.fragment.listener.onSetStart(trulosLoad.origin)) {
                // requestCode is cleared before onClose, so the card no longer carries it while
                // closing.
                this.fragment.requestCode = null;
                this.fragment.listener.onClose();
            }
        } else if (this.fragment.teltaVex != null) {
            if (this.fragment.listener.onSetStart(this.fragment.teltaVex)) {
                this.fragment.requestCode = null;
                this.fragment.listener.onClose();
            }
        } else if (this.fragment.placemark != null) {
            // A placemark gets wrapped in a TeltaVex that carries only its position.
            TeltaVex.Builder builder = new TeltaVex.Builder();
            builder.position = this.fragment.placemark.position;
            if (this.fragment.listener.onSetStart(builder.build())) {
                this.fragment.requestCode = null;
                this.fragment.listener.onClose();
            }
        }
    }
}
