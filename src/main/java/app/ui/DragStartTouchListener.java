package app.ui;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.albetia.smarttruckroute4.ViaFragment;

/**
 * Touch listener on a via row that starts an ItemTouchHelper drag as soon as the finger goes down.
 */
public class DragStartTouchListener extends ViaFragment.HolderTouchListener {
    public final ViaFragment.ViaPlacesAdapter holder2;

    public DragStartTouchListener(ViaFragment.ViaPlacesAdapter viaPlacesAdapter, ViaFragment.ViaItemListener viaItemListener) {
        super(viaItemListener);
        this.holder2 = viaPlacesAdapter;
    }

    // Starts dragging the row on touch down, as the touch helper's start-drag does.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is MotionEvent.ACTION_DOWN.
        if (motionEvent.getActionMasked() == 0) {
            c.u.c.k touchHelper = this.holder2.viaFragment.touchHelper;
            RecyclerView.ViewHolder viewHolder = this.holder;
            // The mask keeps the drag-direction bits of the movement flags; zero means the row
            // cannot be dragged.
            if ((touchHelper.m_2.d(touchHelper.r, viewHolder) & 16711680) == 0) {
                Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
            } else if (viewHolder.itemView.getParent() != touchHelper.r) {
                Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
            } else {
                // The old tracker is recycled before a new one is obtained, so no pooled tracker
                // is leaked.
                VelocityTracker velocityTracker = touchHelper.t;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                touchHelper.t = VelocityTracker.obtain();
                touchHelper.i = 0.0f;
                touchHelper.h = 0.0f;
                // State 2 is the drag state.
                touchHelper.r(viewHolder, 2);
            }
        }
        // Returns false so the row still gets its normal click handling.
        return false;
    }
}
