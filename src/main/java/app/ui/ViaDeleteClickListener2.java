/*
 * Click handler for a via row's delete control. It reads the row's title, asks for confirmation in
 * an AlertDialog, and on OK tells the ViaAdapter to remove the place at that row's position.
 * Cancel has no listener, so the dialog just closes and nothing is removed.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.ViaFragment;

public class ViaDeleteClickListener2 extends ViaFragment.HolderClickListener {
    public final ViaFragment.ViaAdapter adapter;

    public ViaDeleteClickListener2(ViaFragment.ViaAdapter adapter, ViaFragment.ViaViewHolder viewHolder) {
        super(viewHolder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        final int position = holder.getAdapterPosition();
        // NO_POSITION means the holder is no longer bound to an adapter row, so no dialog is
        // shown.
        if (position != RecyclerView.NO_POSITION) {
            String label = holder.titleText.getText().toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            CharSequence message = MapUtils.highlightText(adapter.viaFragment.getString(R.string.manage_via_delete, label), label, new StyleSpan(Typeface.BOLD));
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the position captured when the row was clicked, not one read again when
                    // OK is pressed.
                    ViaDeleteClickListener2.this.adapter.removePlace(position);
                }
            });
            builder.show();
        }
    }
}
