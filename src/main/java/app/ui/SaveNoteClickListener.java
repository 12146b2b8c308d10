/*
 * Save handler of the via-note dialog. It reads the note text, then either stores it trimmed in
 * the stop's JSON extra under "viaNotes" or removes that key when the field is empty. The stop at
 * its list position is replaced with a rebuilt copy, the list is redrawn and the dialog is closed.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveNoteClickListener implements View.OnClickListener {

	public final ViaNoteDialogShowListener showListener;

	public SaveNoteClickListener(ViaNoteDialogShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public void onClick(View view) {
		String note = showListener.helper.keyEditText.getText().toString();
		JSONObject object;
		if (!TextUtils.isEmpty(showListener.place.extra)) {
			try {
				// An extra that is not valid JSON is replaced by an empty object, which drops its
				// other keys.
				object = new JSONObject(showListener.place.extra);
			} catch (JSONException e) {
				object = new JSONObject();
			}
		} else {
			object = new JSONObject();
		}
		try {
			// A field holding only spaces passes this check and is stored as an empty string after
			// trimming.
			if (TextUtils.isEmpty(note)) {
				object.remove("viaNotes");
			} else {
				object.put("viaNotes", note.trim());
			}
		} catch (JSONException e) {
		}
		List<TeltaVex> places = showListener.editListener.adapter.places;
		int position = showListener.position;
		TeltaVex.Builder builder = new TeltaVex.Builder(showListener.place);
		builder.extra = object.toString();
		places.set(position, builder.build());
		showListener.editListener.adapter.notifyDataSetChanged();
		showListener.helper.dialog.dismiss();
	}
}
