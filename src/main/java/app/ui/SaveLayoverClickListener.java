/*
 * Save handler of the layover dialog. It reads hours and minutes and merges the total in minutes
 * into the stop's JSON extra under "layoverMins". It then builds a new stop with that extra, puts
 * it back at the same list position, and redraws the list before closing the dialog.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveLayoverClickListener implements View.OnClickListener {

	public final AddLayoverDialogShowListener showListener;

	public SaveLayoverClickListener(AddLayoverDialogShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public void onClick(View view) {
		int hours = 0;
		try {
			// Empty or non-numeric input leaves the field at 0 instead of failing.
			hours = Integer.parseInt(showListener.helper.keyEditText.getText().toString());
		} catch (NumberFormatException e) {
			// ignored
		}
		int minutes = 0;
		try {
			minutes = Integer.parseInt(showListener.helper.valueEditText.getText().toString());
		} catch (NumberFormatException e) {
			// ignored
		}
		JSONObject object;
		if (!TextUtils.isEmpty(showListener.place.extra)) {
			try {
				// An extra that is not valid JSON is replaced by an empty object, and whatever it
				// held is dropped.
				object = new JSONObject(showListener.place.extra);
			} catch (JSONException e) {
				object = new JSONObject();
			}
		} else {
			object = new JSONObject();
		}
		try {
			// A zero duration removes the key, so clearing both fields removes the layover.
			if (hours == 0 && minutes == 0) {
				object.remove("layoverMins");
			} else {
				// The value is stored as total minutes; for example, 1 hour and 30 minutes gives
				// 1*60+30 = 90.
				object.put("layoverMins", hours * 60 + minutes);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<TeltaVex> places = showListener.editListener.adapter.places;
		int position = showListener.position;
		// The stop is rebuilt through its builder, and the rebuilt copy overwrites the list slot
		// at the position captured when the dialog opened.
		TeltaVex.Builder builder = new TeltaVex.Builder(showListener.place);
		builder.extra = object.toString();
		places.set(position, builder.build());
		showListener.editListener.adapter.notifyDataSetChanged();
		// The dialog is closed here because its OK button no longer closes it by default.
		showListener.helper.dialog.dismiss();
	}
}
