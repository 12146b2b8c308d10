/*
 * Runs when the layover dialog appears and replaces the OK button's handler with
 * SaveLayoverClickListener. That handler reads this object's helper, place, position and
 * editListener to write the result back into the adapter's list.
 */
package app.ui;

import android.content.DialogInterface;

import app.lookup.LabeledDoubleEditTextDialog;
import com.albetia.route_lib.model.TeltaVex;

public class AddLayoverDialogShowListener implements DialogInterface.OnShowListener {

	public final AddLayoverClickListener editListener;
	public final LabeledDoubleEditTextDialog helper;
	public final TeltaVex place;
	public final int position;

	public AddLayoverDialogShowListener(AddLayoverClickListener editListener, LabeledDoubleEditTextDialog helper, TeltaVex place, int position) {
		this.editListener = editListener;
		this.helper = helper;
		this.place = place;
		this.position = position;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The button is looked up here, once the dialog is showing, rather than when the dialog is
		// built.
		helper.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveLayoverClickListener(this));
	}
}
