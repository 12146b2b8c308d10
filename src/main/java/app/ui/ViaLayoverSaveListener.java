/*
 * OK button handler for the layover dialog. It turns the hours and minutes fields into a total
 * count of minutes, writes that into the place's extra JSON under layoverMins, replaces the place
 * in the adapter's list and closes the dialog.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViaLayoverSaveListener implements View.OnClickListener {
    public final ViaLayoverShowListener showListener;

    public ViaLayoverSaveListener(ViaLayoverShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        // Fields that cannot be parsed count as zero
        int hoursValue = 0, minutesValue = 0;
        // Empty or non-numeric text makes parseInt throw, which leaves that field at 0.
        try {
            hoursValue = Integer.parseInt(showListener.dialogHelper.keyEditText.getText().toString());
        } catch (NumberFormatException ignore) {}
        try {
            minutesValue = Integer.parseInt(showListener.dialogHelper.valueEditText.getText().toString());
        } catch (NumberFormatException ignore) {}

        // Deserialize extra JSON
        JSONObject extra;
        // Existing JSON that fails to parse is replaced by an empty object, so any other keys it
        // held are dropped, but the layover is still saved.
        if (!TextUtils.isEmpty(showListener.place.extra)) {
            try {
                extra = new JSONObject(showListener.place.extra);
            } catch (JSONException e) {
                extra = new JSONObject();
            }
        } else {
            extra = new JSONObject();
        }

        // Update and serialize extra JSON
        try {
            // When both fields are zero the key is removed, as Reset does. Otherwise, for example,
            // 2 hours and 15 minutes store 2 * 60 + 15 = 135.
            if (hoursValue == 0 && minutesValue == 0) {
                extra.remove("layoverMins");
            } else {
                extra.put("layoverMins", (hoursValue * 60) + minutesValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Save updated place
        List<TeltaVex> places = showListener.clickListener.adapter.places;
        TeltaVex.Builder builder = new TeltaVex.Builder(showListener.place);
        builder.extra = extra.toString();
        places.set(showListener.position, builder.build());
        showListener.clickListener.adapter.notifyDataSetChanged();
        showListener.dialogHelper.dialog.dismiss();
    }
}
