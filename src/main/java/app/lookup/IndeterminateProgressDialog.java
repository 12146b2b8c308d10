package app.lookup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A spinning progress dialog with a message and no title. The card color and text color can be
 * set before it is shown.
 */
public class IndeterminateProgressDialog extends ProgressDialog {
    /**
     * Boxed so that null can mean "leave the theme's color", which no int color could express.
     */
    public Integer cardBackgroundColor;
    public Integer textColor;

    public IndeterminateProgressDialog(Context context) {
        super(context);
        // Indeterminate from construction, so the spinner needs no maximum or progress value.
        setIndeterminate(true);
    }

    /**
     * show() creates the dialog before returning, so colors set afterwards are never applied. To
     * color the dialog, construct it, set the colors, then call show.
     */
    public static IndeterminateProgressDialog show(Context context, CharSequence title, CharSequence message,
                                                   boolean cancelable, DialogInterface.OnCancelListener listener) {
        final IndeterminateProgressDialog dialog = new IndeterminateProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(listener);
        dialog.show();
        return dialog;
    }

    public void setCardBackgroundColor(int color) {
        // Takes effect only if set before the dialog is first created.
        cardBackgroundColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colors are applied here because the dialog's views only exist after onCreate.
        final ViewGroup content = findViewById(android.R.id.content);
        // The card color goes to the first child of the content frame. With no child, nothing is
        // colored.
        if (cardBackgroundColor != null && content != null && content.getChildCount() > 0) {
            content.getChildAt(0).setBackgroundColor(cardBackgroundColor);
        }
        final View message = findViewById(android.R.id.message);
        if (textColor != null && message instanceof TextView) {
            ((TextView) message).setTextColor(textColor);
        }
    }
}
