/*
 * Shows a list of past place lookups loaded through a loader. A tap passes the place to the
 * hosting activity, and a long press asks whether to delete the entry. onStart starts loader 1
 * with HistoryLoaderCallbacks, which stores the resulting cursor in this fragment and refreshes
 * the adapter; onStop destroys that loader. The adapter and view holders never copy rows: each
 * bind or click moves the shared cursor to the row's position and builds a TeltaVex and a Favorite
 * from it. The host context must implement OnMoreHistoryListener, which onAttach checks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.route.map.Favorite;
import app.route.map.MapUtils;

public class MoreHistoryFragment extends Fragment {
    /**
     * Style 1 is Typeface.BOLD; the same span is reused for every highlighted label.
     */
    public final StyleSpan boldSpan = new StyleSpan(1);
    /**
     * Set by HistoryLoaderCallbacks; null before the first load and after a reset. Every lookup
     * moves its position, so a row must be read right after moving to it.
     */
    public Cursor cursor;
    public OnMoreHistoryListener listener;
    public RecyclerView recyclerView;

    /**
     * Returns null for a missing cursor, a position outside 0 to count-1 (for example -1 from a
     * holder that is no longer bound) or a failed move; otherwise reads the current row into a
     * TeltaVex.
     */
    public static TeltaVex getPlaceAt(MoreHistoryFragment moreHistoryFragment, int position) {
        Cursor cursor = moreHistoryFragment.cursor;
        if (cursor == null || position < 0 || position >= cursor.getCount() || !moreHistoryFragment.cursor.moveToPosition(position)) {
            return null;
        }
        return new TeltaVex.Builder(moreHistoryFragment.cursor).build();
    }

    /**
     * Same bounds checks as getPlaceAt, then converts the current row with Favorite.fromCursor;
     * onBindViewHolder shows the favorite icon whenever this returns non-null.
     */
    public static Favorite getHistoryItemAt(MoreHistoryFragment moreHistoryFragment, int position) {
        Cursor cursor = moreHistoryFragment.cursor;
        if (cursor == null || position < 0 || position >= cursor.getCount() || !moreHistoryFragment.cursor.moveToPosition(position)) {
            return null;
        }
        return Favorite.fromCursor(moreHistoryFragment.cursor);
    }

    public interface OnMoreHistoryListener {
        void onHistoryItemSelected(TeltaVex teltaVex, Favorite favorite);
    }

    /**
     * Row count and contents come straight from the fragment's cursor, so the adapter holds no
     * data of its own.
     */
    public class HistoryAdapter extends RecyclerView.Adapter {
        public HistoryAdapter(HistoryLoaderCallbacks historyLoaderCallbacks) {
        }

        @Override
        public int getItemCount() {
            // No cursor means an empty list, which is what shows before the first load and after a
            // reset.
            Cursor cursor = MoreHistoryFragment.this.cursor;
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new HistoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_address_result, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            HistoryViewHolder historyViewHolder = (HistoryViewHolder) viewHolder;
            TeltaVex placeAt = MoreHistoryFragment.getPlaceAt(MoreHistoryFragment.this, position);
            if (placeAt == null) {
                // A row that cannot be read gets an empty label rather than keeping stale text
                // from a recycled holder.
                historyViewHolder.labelView.setText(null);
            } else {
                // The display name, subtitle and bold span are passed to MapUtils.highlightText to
                // build the label.
                historyViewHolder.labelView.setText(MapUtils.highlightText(placeAt.getDisplayName(true), placeAt.getSubtitle(), MoreHistoryFragment.this.boldSpan));
            }
            // Both branches set the icon because holders are recycled and may carry the other icon
            // from an earlier row.
            if (MoreHistoryFragment.getHistoryItemAt(MoreHistoryFragment.this, position) == null) {
                historyViewHolder.iconView.setImageResource(R.drawable.vec_ic_history);
            } else {
                historyViewHolder.iconView.setImageResource(R.drawable.vec_ic_favorite);
            }
        }
    }

    /**
     * The click and long-click listeners are on the address_result child view, not on the whole
     * item view.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final View addressRow;
        public final ImageView iconView;
        public final TextView labelView;

        public HistoryViewHolder(View view) {
            super(view);
            this.addressRow = view.findViewById(R.id.address_result);
            this.addressRow.setOnClickListener(this);
            this.addressRow.setOnLongClickListener(this);
            this.iconView = (ImageView) view.findViewById(R.id.address_result_image);
            // Default icon until the first bind chooses between history and favorite.
            this.iconView.setImageResource(R.drawable.vec_ic_history);
            this.labelView = (TextView) view.findViewById(R.id.address_result_text);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the list is updating; both lookups then return
            // null and the listener receives two nulls.
            int adapterPosition = getAdapterPosition();
            Favorite historyItem = MoreHistoryFragment.getHistoryItemAt(MoreHistoryFragment.this, adapterPosition);
            TeltaVex place = MoreHistoryFragment.getPlaceAt(MoreHistoryFragment.this, adapterPosition);
            MoreHistoryFragment.this.listener.onHistoryItemSelected(place, historyItem);
        }

        @Override
        public boolean onLongClick(View view) {
            final int adapterPosition = getAdapterPosition();
            TeltaVex placeAt = MoreHistoryFragment.getPlaceAt(MoreHistoryFragment.this, adapterPosition);
            // A long press on a row that cannot be read shows no dialog but is still reported as
            // handled.
            if (placeAt != null) {
                MoreHistoryFragment moreHistoryFragment = MoreHistoryFragment.this;
                int position = adapterPosition;
                // The row id is read when the dialog opens, so it belongs to the row named in the
                // dialog. Stays -1 when the row can't be found; that value is still passed to
                // the service.
                long rowId = -1;
                Cursor cursor = moreHistoryFragment.cursor;
                if (cursor != null && position >= 0 && position < cursor.getCount() && moreHistoryFragment.cursor.moveToPosition(position)) {
                    // Look up the row id of the selected history entry
                    String[] columnNames = moreHistoryFragment.cursor.getColumnNames();
                    for (int column = 0; column < columnNames.length; column++) {
                        if (!moreHistoryFragment.cursor.isNull(column) && "_id".equals(columnNames[column])) {
                            rowId = moreHistoryFragment.cursor.getLong(column);
                            break;
                        }
                    }
                }
                final long itemRowId = rowId;
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.explore_history_item_ask_title);
                CharSequence highlightText = MapUtils.highlightText(placeAt.getDisplayName(true), placeAt.getSubtitle(), MoreHistoryFragment.this.boldSpan);
                builder.setMessage(highlightText);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The fragment may be detached by the time the button is pressed; with no
                        // context the deletion is skipped.
                        Context context = MoreHistoryFragment.this.getContext();
                        if (context != null) {
                            GeoPlacesJobIntentService.deleteHistoryItem(context, itemRowId);
                        }
                    }
                });
                // No listener on the negative button: the dialog just closes and nothing is
                // deleted.
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
            // Returns true so the long press is consumed and no click follows it.
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is checked once here; a host that does not implement the interface fails
            // attachment with a message naming the host.
            this.listener = (OnMoreHistoryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MoreHistoryFragment.OnMoreHistoryListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            // forceLoad starts the query right away, so each start shows the current history.
            LoaderManager.getInstance(this).initLoader(1, null, new HistoryLoaderCallbacks(this, context)).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.app_more_history);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_recycler_view, viewGroup, false);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(inflate.getContext()));
        // The adapter is set before any data exists; it shows zero rows until
        // HistoryLoaderCallbacks stores a cursor and notifies it.
        this.recyclerView.setAdapter(new HistoryAdapter(null));
        return inflate;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying loader 1 resets it, so onLoaderReset clears the cursor and the list empties
        // while the fragment is stopped.
        LoaderManager.getInstance(this).destroyLoader(1);
    }
}
