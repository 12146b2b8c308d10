/*
 * Runs when the via-note dialog is shown and takes over its Clear and Save buttons, passing itself
 * to both handlers. The handlers read helper, place and position from it. Because the click
 * handlers are replaced, Clear leaves the dialog open, and Save has to close it itself.
 */
package app.ui;

import android.content.DialogInterface;

import app.lookup.DoubleEditTextDialogHelper;
import com.albetia.route_lib.model.TeltaVex;

public class ViaNoteDialogShowListener implements DialogInterface.OnShowListener {

	public final ViaNoteEditClickListener editListener;
	public final DoubleEditTextDialogHelper helper;
	public final TeltaVex place;
	public final int position;

	public ViaNoteDialogShowListener(ViaNoteEditClickListener editListener, DoubleEditTextDialogHelper helper, TeltaVex place, int position) {
		this.editListener = editListener;
		this.helper = helper;
		this.place = place;
		this.position = position;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		helper.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ClearNoteClickListener(this));
		helper.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveNoteClickListener(this));
	}
}
