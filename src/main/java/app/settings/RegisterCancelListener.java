/*
 * Cancel handler for the registration dialog. It clears the fragment's registering flag so that a
 * later check result can open the dialog again.
 */
package app.settings;

import android.content.DialogInterface;

public class RegisterCancelListener implements DialogInterface.OnClickListener {
    public final AboutFragment fragment;

    public RegisterCancelListener(final AboutFragment f) {
        super();
        fragment = f;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // user canceled
        fragment.registering = false;
    }
}
