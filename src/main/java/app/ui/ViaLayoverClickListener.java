/*
 * Handles clicks on a via row's layover control. When the place's extra JSON holds a positive
 * layoverMins, it opens an edit dialog that splits that value into hours and minutes fields;
 * otherwise it hands the click on to the row's layover icon. The dialog's Reset and OK buttons get
 * their real handlers from ViaLayoverShowListener once the dialog is shown, and that listener
 * passes the place and its position on to ViaLayoverResetListener and ViaLayoverSaveListener.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.lookup.LabeledDoubleEditTextDialog;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ViaLayoverClickListener extends ViaFragment.HolderClickListener {
    public final ViaFragment.ViaAdapter adapter;

    public ViaLayoverClickListener(ViaFragment.ViaAdapter adapter, ViaFragment.ViaViewHolder viewHolder) {
        super(viewHolder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            TeltaVex place = adapter.places.get(position);
            if (place != null) {
                // Stays true on every path that opens no dialog: null or empty extra, JSON that
                // fails to parse, or a layoverMins that is missing or not above zero.
                boolean revertToParentHandler = true;
                if (!TextUtils.isEmpty(place.extra)) {
                    try {
                        JSONObject extra = new JSONObject(place.extra);
                        int layoverMins = extra.optInt("layoverMins", 0);
                        if (layoverMins > 0) {
                            revertToParentHandler = false;
                            Context context = v.getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.manage_via_layover_edit);
                            // Null listeners here only make the buttons appear; the Reset and OK
                            // handlers are attached in ViaLayoverShowListener.onShow, after the
                            // dialog has been shown.
                            builder.setNeutralButton(R.string.action_reset, null);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, null);
                            final AlertDialog dialog = builder.create();
                            final LabeledDoubleEditTextDialog dialogHelper = new LabeledDoubleEditTextDialog(dialog, null);
                            dialog.setOnShowListener(new ViaLayoverShowListener(this, dialogHelper, place, position));
                            // Example: a layoverMins of 135 puts 2 (135 / 60) in the hours field
                            // and 15 (135 % 60) in the minutes field.
                            dialogHelper.keyEditText.setText(String.format(Locale.getDefault(), "%d", layoverMins / 60));
                            dialogHelper.valueEditText.setText(String.format(Locale.getDefault(), "%d", layoverMins % 60));
                            dialogHelper.keyLabel.setText(R.string.label_symbol_hours);
                            dialogHelper.valueLabel.setText(R.string.label_symbol_minutes);
                            dialogHelper.dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (revertToParentHandler) {
                    holder.layoverIcon.performClick();
                }
            }
        }
    }
}
