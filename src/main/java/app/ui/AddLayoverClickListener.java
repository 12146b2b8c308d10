/*
 * Opens a dialog where the user enters a layover, in hours and minutes, for the via stop whose row
 * was tapped. The row position is read when the click happens, and the stop is looked up in the
 * adapter's list. The stop, its position and this listener are handed to
 * AddLayoverDialogShowListener, which takes over the OK button once the dialog is shown.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.lookup.LabeledDoubleEditTextDialog;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

public class AddLayoverClickListener extends ViaFragment.HolderClickListener {

	public final ViaFragment.ViaAdapter adapter;

	public AddLayoverClickListener(ViaFragment.ViaAdapter adapter, ViaFragment.ViaViewHolder holder) {
		super(holder);
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		// The position is read at click time, not bind time, so a row that has moved is still
		// found, and a row being removed (NO_POSITION) does nothing.
		int position = holder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		TeltaVex place = adapter.places.get(position);
		if (place == null) {
			return;
		}
		Context context = view.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.manage_via_layover_add);
		builder.setNegativeButton(android.R.string.cancel, null);
		// The null listener is only a placeholder; onShow replaces the button's click handler so
		// the dialog stays open until SaveLayoverClickListener dismisses it.
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		LabeledDoubleEditTextDialog labeled = new LabeledDoubleEditTextDialog(dialog, null);
		// The show listener has to be set before show(), because the buttons can only be rewired
		// once the dialog is on screen.
		dialog.setOnShowListener(new AddLayoverDialogShowListener(this, labeled, place, position));
		labeled.keyLabel.setText(R.string.label_symbol_hours);
		labeled.valueLabel.setText(R.string.label_symbol_minutes);
		labeled.dialog.show();
	}
}
