/*
 * Reset button handler for the layover dialog. It removes layoverMins from the place's extra JSON,
 * stores a rebuilt TeltaVex at the same list position, refreshes the adapter and closes the
 * dialog.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.albetia.route_lib.model.TeltaVex;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViaLayoverResetListener implements View.OnClickListener {
    public final ViaLayoverShowListener showListener;

    public ViaLayoverResetListener(ViaLayoverShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View v) {
        if (!TextUtils.isEmpty(showListener.place.extra)) {
            try {
                JSONObject extra = new JSONObject(showListener.place.extra);
                extra.remove("layoverMins");

                List<TeltaVex> places = showListener.clickListener.adapter.places;
                // The place is rebuilt from the old one through a Builder, with only extra
                // replaced.
                TeltaVex.Builder builder = new TeltaVex.Builder(showListener.place);
                builder.extra = extra.toString();
                places.set(showListener.position, builder.build());
                showListener.clickListener.adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // Do nothing
            }
        }
        // Runs even when extra is empty or fails to parse, so the dialog always closes; in those
        // cases the list is left unchanged.
        showListener.dialogHelper.dialog.dismiss();
    }
}
