/*
 * Shows a progress-style message dialog on an activity through one static factory. It returns null
 * if the activity has already finished. Otherwise it clears the title and sets the message,
 * cancelability and cancel listener. In tracking mode it also applies resource colours to the card
 * and text and makes the window background transparent.
 */
package app.billing;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;

import app.lookup.IndeterminateProgressDialog;
import app.route.map.MapUtils;

public class MessageDialog extends IndeterminateProgressDialog
{
	public MessageDialog(Context cx)
	{
		super(cx);
	}

	public static MessageDialog showDialog(Activity activity, CharSequence hTitle, CharSequence hMsg, boolean cancelable, DialogInterface.OnCancelListener listener)
	{
		// Callers must handle null, which means no dialog was created.
		if(MapUtils.isActivityFinished(activity))
			return null;

		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(null);
		dialog.setMessage(hMsg);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(listener);
	// if tracking mode, add custom colors to dialog
		if(Application.isTrackingEnabled())
		{
			int bgColor = ContextCompat.getColor(activity, R.color.colorNavPanel1);
			dialog.setCardBackgroundColor(bgColor);
			int colorWhite = ContextCompat.getColor(activity, R.color.colorWhite);
			dialog.setTextColor(colorWhite);
			Window w = dialog.getWindow();
			// getWindow can be null; without a transparent window background, the window's own
			// background would show around the coloured card.
			if(w != null)
				w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// The finished state is checked again just before show, so the returned dialog may be
		// configured but never shown.
		if(!MapUtils.isActivityFinished(activity))
			dialog.show();
		return dialog;
	}
}
