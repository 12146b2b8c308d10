/*
 * Base fragment that runs a content-provider query in the background through a CursorLoader and
 * shows the result in a RecyclerView. onCreateView must run first to create the list and the
 * progress bar. startLoader then shows the progress bar and runs the query. When the load
 * finishes, it stores the cursor in the shared field, shows a toast if there are no rows, and
 * tells the list's adapter to redraw. Adapters read rows back through getColumnValue, and the
 * loader is destroyed in onDestroyView.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smartbusroute4.R;

import app.route.map.MapUtils;

import java.util.Objects;

public abstract class CursorRecyclerFragment extends Fragment {

	public RecyclerView recyclerView;
	public ProgressBar progressBar;

	/**
	 * Holds the latest cursor from the loader. It is null before the first load and after a reset,
	 * and each finished load replaces it.
	 */
	public Cursor cursor;

	/**
	 * Subclasses decide how a search is run for the given category, optional chain id, optional
	 * location and radius in meters.
	 */
	public abstract void searchAt(int poiCategory, @Nullable Integer chainId, @Nullable LatLng location, float radiusMeters);

	/**
	 * Throws a RuntimeException if it is called before onCreateView has set the field.
	 */
	public RecyclerView getRecyclerView() {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			throw new RuntimeException("onCreateView() not called yet");
		}
		return recyclerView;
	}

	@Nullable
	public String getColumnValue(int position, @NonNull String columnName) {
		Cursor cursor = this.cursor;
		// This guard returns null for a missing cursor, an out-of-range position such as -1 or
		// getCount(), and a failed move.
		if (cursor != null && position >= 0 && position < cursor.getCount() && cursor.moveToPosition(position)) {
			try {
				// An unknown column name throws IllegalArgumentException, which is caught and
				// logged below, so the caller gets null instead of a crash. A SQL NULL value also
				// gives null.
				int index = cursor.getColumnIndexOrThrow(columnName);
				if (!cursor.isNull(index)) {
					return cursor.getString(index);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void startLoader(final Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		// Loader id 4 is shared with stopLoader; restartLoader replaces an existing loader with that
		// id, and forceLoad starts a fresh query either way.
		LoaderManager.getInstance(this).restartLoader(4, null, new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
				// The progress bar is shown only while the activity is still running.
				if (!MapUtils.isActivityFinished(getActivity())) {
					ProgressBar progressBar = CursorRecyclerFragment.this.progressBar;
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				// The uri, projection, selection, its arguments and the sort order all reach the
				// query.
				return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				Cursor cursor = data;
				ProgressBar progressBar = CursorRecyclerFragment.this.progressBar;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				// The cursor is stored before the adapter is notified, so rows read through
				// getColumnValue during the redraw come from the new result.
				CursorRecyclerFragment.this.cursor = cursor;
				// A null or empty result shows a short warning, and the list is still refreshed
				// below so that old rows disappear.
				if (cursor == null || cursor.getCount() == 0) {
					FragmentActivity activity = getActivity();
					if (!MapUtils.isActivityFinished(activity)) {
						Toast.makeText(activity, R.string.warning_no_pois_found, Toast.LENGTH_SHORT).show();
					}
				}
				RecyclerView recyclerView = CursorRecyclerFragment.this.recyclerView;
				if (recyclerView != null) {
					try {
						// requireNonNull turns a missing adapter into a NullPointerException,
						// which is caught and logged instead of propagating.
						Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				ProgressBar progressBar = CursorRecyclerFragment.this.progressBar;
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				// The cursor is dropped because the loader is resetting its data; keeping it would
				// let the adapter read a cursor that is no longer valid.
				CursorRecyclerFragment.this.cursor = null;
				RecyclerView recyclerView = CursorRecyclerFragment.this.recyclerView;
				if (recyclerView != null) {
					try {
						Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}).forceLoad();
	}

	public void stopLoader() {
		LoaderManager.getInstance(this).destroyLoader(4);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
		RecyclerView recyclerView = this.recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		this.progressBar = rootView.findViewById(R.id.recycler_view_progress);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Destroying loader 4 after the views are torn down stops further load callbacks from
		// touching this fragment's views.
		stopLoader();
	}
}
