/*
 * Shows up to five recent search history rows plus an "explore more" row, filled from a Cursor
 * that a loader provides. onStart starts loader 0 with SearchHistoryLoaderCallbacks, which receive
 * this fragment, and onStop destroys it. The row and divider arrays, the progress bar and the
 * cursor are public fields; resetItems clears the rows and the static bindHistoryItem fills one
 * row per position. Tapping a row rebuilds the place from its cursor row and hands it to the host
 * activity, which must implement OnHistoryItemClickListener. Long-pressing a row asks before
 * deleting it. The more row opens MoreHistoryActivity and relays its result through the same
 * listener.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.ui.SearchHistoryLoaderCallbacks;
import app.route.map.Favorite;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

public class SearchHistoryFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * A single bold span is shared by every row text and by the delete dialog message.
     */
    public final StyleSpan boldSpan;
    public TextView[] historyItemViews;
    public View[] dividerViews;
    public ProgressBar progressBar;
    /**
     * Positions 0–4 of this cursor back the five history rows; while it is null, rows are not
     * filled and taps do nothing.
     */
    public Cursor cursor;
    /**
     * Assigned in onAttach; selection and activity results call it without a null check.
     */
    public OnHistoryItemClickListener listener;

    public interface OnHistoryItemClickListener {
        void onHistoryItemSelected(@NonNull TeltaVex teltaVex, @Nullable Favorite favorite);
    }

    public SearchHistoryFragment() {
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    /**
     * Valid positions are 0–5, and any other value is ignored. Position 5 is the more row, while
     * 0–4 need a matching cursor row to get text and an icon.
     */
    public static void bindHistoryItem(@NonNull SearchHistoryFragment fragment, @NonNull Context context, int position) {
        if (position < 0 || position >= 6) {
            return;
        }
        final TextView view = fragment.historyItemViews[position];
        view.setVisibility(View.VISIBLE);
        // setOnClickListener also makes the view clickable again after resetItems set it
        // non-clickable.
        view.setOnClickListener(fragment);
        view.setEnabled(true);
        if (position == 5) {
            view.setText(R.string.explore_more);
            fragment.dividerViews[3].setVisibility(View.VISIBLE);
        } else {
            view.setOnLongClickListener(fragment);
            Cursor cursor = fragment.cursor;
            // If the cursor is null or shorter than the position, the row stays visible and
            // enabled but gets no text or icon.
            if (cursor != null && cursor.moveToPosition(position)) {
                final TeltaVex place = new TeltaVex.Builder(fragment.cursor).build();
                final Favorite favorite = Favorite.fromCursor(fragment.cursor);
                view.setText(MapUtils.highlightText(place.getDescription(true), place.getName(), fragment.boldSpan));
                Drawable compoundDrawable = null;
                // A row with a Favorite gets the favorite icon, and any other row gets the history
                // icon.
                if (favorite == null) {
                    compoundDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_history, null);
                } else {
                    compoundDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_favorite, null);
                }
                if (compoundDrawable != null) {
                    // The enable/disable selector tint makes the icon follow the view's enabled
                    // state.
                    compoundDrawable = MapUtils.tintDrawable(context, compoundDrawable, R.color.selector_enable_disable);
                    view.setCompoundDrawablesWithIntrinsicBounds(compoundDrawable, null, null, null);
                }
                // Divider i-1 sits above row i. For example, position 2 shows dividerViews[1],
                // position 0 shows none, and the more row uses dividerViews[3].
                if (position == 1 || position == 2 || position == 3 || position == 4) {
                    fragment.dividerViews[position - 1].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Positions past the cursor's end are ignored. The listener must already be set by onAttach.
     */
    public final void selectHistoryItem(int position) {
        Cursor cursor = this.cursor;
        if (cursor != null && cursor.moveToPosition(position)) {
            final TeltaVex place = new TeltaVex.Builder(this.cursor).build();
            final Favorite favorite = Favorite.fromCursor(this.cursor);
            this.listener.onHistoryItemSelected(place, favorite);
        }
    }

    /**
     * Puts all six rows and all four dividers back to hidden and empty, with no listeners and the
     * history icon.
     */
    public final void resetItems(@NonNull Context context) {
        for (TextView item : this.historyItemViews) {
            item.setVisibility(View.GONE);
            item.setText(null);
            item.setOnClickListener(null);
            item.setOnLongClickListener(null);
            item.setClickable(false);
            Drawable compoundDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_history, null);
            if (compoundDrawable != null) {
                compoundDrawable = MapUtils.tintDrawable(context, compoundDrawable, R.color.selector_enable_disable);
                item.setCompoundDrawablesWithIntrinsicBounds(compoundDrawable, null, null, null);
            }
        }
        for (View view : this.dividerViews) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the row's _id by scanning the column names, skipping null columns, and stops at the
     * first match. The id is captured now, so the Yes button does not depend on the cursor later.
     */
    public final void confirmDeleteItem(int position) {
        if (this.cursor != null && this.cursor.moveToPosition(position)) {
            final TeltaVex place = new TeltaVex.Builder(this.cursor).build();
            for (int i = 0, len = cursor.getColumnNames().length; i < len; i++) {
                if (!cursor.isNull(i)) {
                    final String columnName = cursor.getColumnNames()[i];
                    if ("_id".equals(columnName)) {
                        final long itemId = cursor.getLong(i);
                        final FragmentActivity context = this.getActivity();
                        // No dialog is shown when the activity is gone or finishing.
                        if (!MapUtils.isActivityFinished(context)) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.explore_history_item_ask_title);
                            builder.setMessage(MapUtils.highlightText(place.getDescription(true), place.getName(), this.boldSpan));
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the fragment's context at click time; if the fragment
                                    // has been detached by then, nothing is deleted.
                                    final Context context = getContext();
                                    if (context != null) {
                                        GeoPlacesJobIntentService.deleteHistoryItem(context, itemId);
                                    }
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, null);
                            builder.show();
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4352 matches the request code used in onClick for the more row. The favorite extra may
        // be absent and is passed on as null.
        if (requestCode == 4352 && resultCode == AppCompatActivity.RESULT_OK && data != null && data.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT")) {
            TeltaVex teltaVex = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
            Favorite teltaVexFavorite = data.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT");
            this.listener.onHistoryItemSelected(teltaVex, teltaVexFavorite);
        }
    }

    /**
     * The host must implement OnHistoryItemClickListener. Otherwise the cast fails and is rethrown
     * with a message naming the required interface.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.listener = (OnHistoryItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + SearchHistoryFragment.class.getSimpleName() + "." + OnHistoryItemClickListener.class.getSimpleName());
        }
    }

    /**
     * The five history ids map to cursor positions 0–4. The more row starts MoreHistoryActivity,
     * whose result arrives in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.history_item1:
                selectHistoryItem(0);
                break;
            case R.id.history_item2:
                selectHistoryItem(1);
                break;
            case R.id.history_item3:
                selectHistoryItem(2);
                break;
            case R.id.history_item4:
                selectHistoryItem(3);
                break;
            case R.id.history_item5:
                selectHistoryItem(4);
                break;
            case R.id.history_more:
                final FragmentActivity context = getActivity();
                if (!MapUtils.isActivityFinished(context)) {
                    startActivityForResult(new Intent(context, MoreHistoryActivity.class), 4352);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search_history, container, false);
        // Index 5 is the more row, which keeps the expand icon set below; indices 0–4 are the
        // history rows.
        this.historyItemViews = new TextView[6];
        this.historyItemViews[0] = (TextView) view.findViewById(R.id.history_item1);
        this.historyItemViews[1] = (TextView) view.findViewById(R.id.history_item2);
        this.historyItemViews[2] = (TextView) view.findViewById(R.id.history_item3);
        this.historyItemViews[3] = (TextView) view.findViewById(R.id.history_item4);
        this.historyItemViews[4] = (TextView) view.findViewById(R.id.history_item5);
        this.historyItemViews[5] = (TextView) view.findViewById(R.id.history_more);
        final Context context = view.getContext();
        Drawable compoundDrawable = MapUtils.getTintedDrawable(context, R.drawable.vec_ic_expand_more, null);
        if (compoundDrawable != null) {
            compoundDrawable = MapUtils.tintDrawable(context, compoundDrawable, R.color.selector_enable_disable);
            this.historyItemViews[5].setCompoundDrawablesWithIntrinsicBounds(compoundDrawable, null, null, null);
        }
        // Four dividers: three between history rows and one above the more row.
        this.dividerViews = new View[4];
        this.dividerViews[0] = view.findViewById(R.id.history_divider1);
        this.dividerViews[1] = view.findViewById(R.id.history_divider2);
        this.dividerViews[2] = view.findViewById(R.id.history_divider3);
        this.dividerViews[3] = view.findViewById(R.id.history_divider4);
        this.progressBar = (ProgressBar) view.findViewById(R.id.history_progress);
        return view;
    }

    /**
     * Only history rows get this listener from bindHistoryItem. The method returns true for any
     * view, so no click follows a long press.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.history_item1:
                confirmDeleteItem(0);
                break;
            case R.id.history_item2:
                confirmDeleteItem(1);
                break;
            case R.id.history_item3:
                confirmDeleteItem(2);
                break;
            case R.id.history_item4:
                confirmDeleteItem(3);
                break;
            case R.id.history_item5:
                confirmDeleteItem(4);
                break;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // forceLoad makes every start run a fresh query, even when the loader already holds data.
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        final LoaderManager.LoaderCallbacks<Cursor> listener = new SearchHistoryLoaderCallbacks(this, context);
        loaderManager.initLoader(0, null, listener).forceLoad();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying loader 0 here means the next onStart creates it anew through initLoader.
        LoaderManager.getInstance(this).destroyLoader(0);
    }
}
