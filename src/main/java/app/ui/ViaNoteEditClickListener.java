/*
 * Opens a note editor for the tapped via stop. The current note is read from the stop's JSON extra
 * under "viaNotes" and placed in the first text field, and the second field is hidden. Once the
 * dialog is shown, ViaNoteDialogShowListener wires up Clear and Save, and Save writes the note
 * back to the same list position.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

import org.json.JSONException;
import org.json.JSONObject;

import app.lookup.DoubleEditTextDialogHelper;

public class ViaNoteEditClickListener extends ViaFragment.HolderClickListener {

	public final ViaFragment.ViaAdapter adapter;

	public ViaNoteEditClickListener(ViaFragment.ViaAdapter adapter, ViaFragment.ViaViewHolder holder) {
		super(holder);
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		// The position is read at click time, and a row being removed (NO_POSITION) is ignored.
		int position = holder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION) {
			return;
		}
		TeltaVex place = adapter.places.get(position);
		if (place == null) {
			return;
		}
		String note = null;
		if (!TextUtils.isEmpty(place.extra)) {
			try {
				// optString returns an empty string when the key is missing, so the prefill below
				// is skipped. An extra that is not valid JSON is treated as having no note.
				note = new JSONObject(place.extra).optString("viaNotes");
			} catch (JSONException e) {
				note = null;
			}
		}
		Context context = view.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add/Remove Notes");
		// The null listeners on Clear and Save are replaced in onShow, so those two buttons do not
		// close the dialog; Cancel keeps its default closing.
		builder.setNeutralButton(R.string.action_clear, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.action_save, null);
		AlertDialog dialog = builder.create();
		DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
		dialog.setOnShowListener(new ViaNoteDialogShowListener(this, helper, place, position));
		if (!TextUtils.isEmpty(note)) {
			helper.keyEditText.setText(note);
		}
		// A note needs only the first field, so the second field is hidden rather than removed.
		helper.valueEditText.setVisibility(View.GONE);
		helper.dialog.show();
	}
}
