/*
 * Attaches to a via-list row holder and hands that holder to the fragment's ItemTouchHelper, so
 * the row can be reordered by dragging; the adapter field gives the path to the fragment.
 */
package app.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.albetia.smarttruckroute4.ViaFragment;

public class DragStartTouchListener extends ViaFragment.HolderTouchListener {
    public final ViaFragment.ViaAdapter holder2;

    public DragStartTouchListener(ViaFragment.ViaAdapter viaPlacesAdapter, ViaFragment.ViaViewHolder viaItemListener) {
        super(viaItemListener);
        this.holder2 = viaPlacesAdapter;
    }

    // Starts dragging the row on touch down, as the touch helper's start-drag does.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN; move and up events are ignored.
        if (motionEvent.getActionMasked() == 0) {
            ItemTouchHelper touchHelper = this.holder2.viaFragment.touchHelper;
            RecyclerView.ViewHolder viewHolder = this.holder;
            touchHelper.startDrag(viewHolder);
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false;
    }
}
