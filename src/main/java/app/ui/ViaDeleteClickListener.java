/*
 * Handles a tap on a row's delete icon. It takes the row's displayed name and its _id from the
 * fragment's cursor at the holder's current position, and asks for confirmation in a dialog that
 * shows the name in bold. On OK it queues a delete job for that id with the geo-places job
 * service. Cancel only dismisses the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import app.util.IntentFactory;
import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public class ViaDeleteClickListener extends ItinerariesFragment.ViaClickListener {
    /**
     * Adapter that created this listener. It supplies the context for the dialog and the service
     * and, through owner, the fragment's cursor and string resources.
     */
    public final ItinerariesFragment.ViaAdapter viaAdapter;

    public ViaDeleteClickListener(final ItinerariesFragment.ViaAdapter viaAdapter, final ItinerariesFragment.ViaViewHolder holder) {
        super(holder);
        this.viaAdapter = viaAdapter;
    }

    @Override
    public void onClick(final View view) {
        // The position is read at click time, so it matches where the row sits now. NO_POSITION,
        // seen during removal or refresh, skips the click.
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // The name comes from the row's text view, which is empty if the row could not be read
            // from the cursor when it was bound.
            final String name = holder.viaText.getText().toString();

            // The id is read when the dialog opens, so it belongs to the row named in the dialog.
            Long rowId = null;
            final Cursor cursor = viaAdapter.owner.cursor;
            if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
                rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            final Long id = rowId;

            final AlertDialog.Builder builder = new AlertDialog.Builder(viaAdapter.context);
            // A new bold span is created for each dialog instead of sharing the fragment's span.
            final CharSequence message = MapUtils.highlightText(viaAdapter.owner.getString(R.string.manage_via_delete, name), name, new StyleSpan(Typeface.BOLD));
            builder.setMessage(message);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The id was captured when the dialog opened; if no row was found then,
                    // nothing is deleted.
                    if (id != null) {
                        final Context context = viaAdapter.context;
                        final long itemId = id;
                        // The application context is used for the intent and the job, so the
                        // queued work does not depend on the activity that showed the dialog.
                        final Context applicationContext = context.getApplicationContext();
                        final Intent intent = IntentFactory.createIntent(applicationContext, GeoPlacesJobIntentService.class,
                                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item");
                        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id",
                                itemId);
                        // JobIntentService requires every enqueueWork call for one service class
                        // to use the same job id, so this fixed id must match the service's other
                        // callers.
                        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
                    }
                }
            });
            builder.show();
        }
    }
}
