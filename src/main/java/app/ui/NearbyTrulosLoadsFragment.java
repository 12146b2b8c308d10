/*
 * Lists loads near a searched location, read from a content provider through the base fragment's
 * cursor. searchAt builds a bounding box around the point, stores a query URI limited to 50 rows,
 * and asks TrulosJobIntentService to refresh the remote load boards. When a local broadcast from
 * that service carries result bounds, reloadLoads runs the query again, filtered by the saved
 * equipment keyword unless it is empty or "all". The adapter builds a TrulosLoad from each cursor
 * row, and tapping a row hands the load and an icon id to the hosting activity through
 * OnNearbyTrulosLoadsListener.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.geo.math.GeoMath;
import app.teltavex.RouteRepository;
import app.teltavex.TrulosContract;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.settings.TrulosPrefsFragment;
import app.util.IntentFactory;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.SettingsActivity;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

import java.text.DateFormat;
import java.util.Date;

public class NearbyTrulosLoadsFragment extends CursorRecyclerFragment {

  /**
   * The hosting activity must implement this interface, which onAttach enforces. placemarkImage is
   * a drawable resource id, or 0 when no icon was chosen.
   */
  public interface OnNearbyTrulosLoadsListener {
    void onTrulosLoadSelected(TrulosLoad trulosLoad, int placemarkImage);
  }

  /**
   * Returns null when there is no cursor, when the position is outside 0 to count-1 (such as -1
   * for a holder without a position), or when the move fails. Otherwise it moves the shared cursor
   * to that row and builds the load from it. As a side effect, the cursor is left on that row.
   */
  public static TrulosLoad getLoadAt(@NonNull NearbyTrulosLoadsFragment fragment, int position) {
    TrulosLoad trulosLoad = null;
    Cursor cursor = fragment.cursor;
    if (cursor != null && position >= 0 && position < cursor.getCount()
        && cursor.moveToPosition(position)) {
      trulosLoad = new TrulosLoad.Builder(cursor).build();
    }
    return trulosLoad;
  }

  /**
   * Reacts only to the trulos service action, and only when the intent has the result_bounds
   * extra. Broadcasts with no action, with other extras, or that arrive after the activity is
   * finishing are ignored.
   */
  @NonNull public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (MapUtils.isActivityFinished(getActivity())) return;
      String action = intent.getAction();
      if (action == null) return;
      switch (action) {
        case "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service":
          if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_bounds")) {
            reloadLoads();  // refresh results
          }
          break;
      }
    }
  };

  /**
   * Set by searchAt and read in onBindViewHolder for the distance, so it must be non-null before
   * any row is bound.
   */
  @Nullable public LatLng lastLocation;
  @Nullable public OnNearbyTrulosLoadsListener listener;
  /**
   * Equipment type read from preferences. An empty value or "all" means that reloadLoads queries
   * without a filter.
   */
  @Nullable public String filterKeyword;
  /**
   * Refreshed in onCreateView and onResume, so a units change made in settings applies to the rows
   * bound after returning.
   */
  public boolean metricUnits;
  /**
   * Stays null until the first searchAt. While it is null, reloadLoads returns early and onResume
   * never reloads.
   */
  @Nullable public Uri queryUri;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The cast failure is rethrown with a message that names the context, so a wrong host fails
      // at attach time rather than on the first row tap.
      listener = (OnNearbyTrulosLoadsListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement NearbyTrulosLoadsFragment.OnNearbyTrulosLoadsListener");
    }
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getContext();
    if (context != null) {
      filterKeyword = TrulosPrefsFragment.getEquipmentType(context);
      IntentFilter intentFilter = IntentFactory.createFilter(
          "com.albetia.smartbusroute4.services.broadcast.trulos_intent_service");
      // Registered in onCreate and unregistered in onDestroy rather than with the view, so
      // broadcasts still arrive while the view is destroyed. onReceive guards against a finishing
      // activity.
      LocalBroadcastManager.getInstance(context)
          .registerReceiver(resultReceiver, intentFilter);
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_nearby_trulos_loads, menu);
  }

  @Override @NonNull public View onCreateView(@NonNull LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // The adapter has no data of its own. It reads the fragment's cursor directly, so a new cursor
    // from the loader is what changes the rows.
    getRecyclerView().setAdapter(new TrulosLoadAdapter());
    metricUnits = SettingsPrefs.isUseMetric(inflater.getContext());
    setHasOptionsMenu(true);
    return v;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    Context context = getContext();
    if (context != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_trulos_loads_settings:
        Activity activity = getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
          // Opens settings on the trulos preference header, passed under the extra key made of the
          // package name plus ".prefs".
          String extra = activity.getPackageName() + ".prefs";
          String pref = "pref_header_trulos";
          startActivity(new Intent(activity, SettingsActivity.class).putExtra(extra, pref));
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onResume() {
    super.onResume();
    Context context = getContext();
    if (context != null) {
      metricUnits = SettingsPrefs.isUseMetric(context);

      // check for change in equipment filter preference to reload results
      String prefFilterKeyword = TrulosPrefsFragment.getEquipmentType(context);
      // Any change in the preference updates filterKeyword, and nothing reloads before a search has
      // set queryUri.
      if (!TextUtils.equals(filterKeyword, prefFilterKeyword)) {
        // The new value is stored before reloadLoads reads it, so the reload uses the changed
        // filter.
        filterKeyword = prefFilterKeyword;
        if (queryUri != null) {
          reloadLoads();
        }
      }
    }
  }

  @Override public void searchAt(int origin, @Nullable Integer accuracy, @NonNull LatLng search,
      float radius) {
    // Stored first so that rows bound after this search measure their distance from the new point.
    lastLocation = search;

    // search for loads near the search location
    double lat = search.latitude;
    double lon = search.longitude;
    double[] northeast = new double[2];
    double[] southwest = new double[2];
    // The north-east and south-west corners lie radius away along the 45 and 225 degree diagonals.
    // Each side of the box is therefore about radius divided by the square root of 2 from the
    // center; for example, 10000 m gives roughly 7071 m.
    GeoMath.destinationPoint(lat, lon, 45f, radius, null, northeast);
    GeoMath.destinationPoint(search.latitude, search.longitude, 225f, radius, null, southwest);
    LatLonBounds bounds = new LatLonBounds(new LatLon(southwest[0], southwest[1]),
        new LatLon(northeast[0], northeast[1]));
    // The box edges and the center go into the URI as text parameters, and the provider receives a
    // fixed row limit of 50.
    queryUri = TrulosContract.TrulosColumns.CONTENT_URI.buildUpon()
        .appendPath("query_loads_in_bounds")
        .appendQueryParameter("PARAM_LIMIT", "50")
        .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
        .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
        .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
        .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
        .appendQueryParameter("PARAM_LAT", Double.toString(lat))
        .appendQueryParameter("PARAM_LON", Double.toString(lon))
        .build();

    // fetch remote search update
    Context context = getContext();
    if (context != null) {
      // Meters to whole miles. For example, 16093 m times 0.000621371 is about 10.0, which gives
      // 10, and any radius under about 805 m gives 0.
      int radiusMiles = Double.valueOf(Math.round(radius * 0.000621371)).intValue(); // meters to miles
      Float rating = MapUtils.savedZoom;
      // The remote refresh is not awaited here. New rows appear only when resultReceiver later
      // gets a broadcast with result bounds and calls reloadLoads.
      TrulosJobIntentService.refreshLoadboards(context, new LatLon(search.latitude, search.longitude),
          filterKeyword, radiusMiles, null);
    }
  }

  public final void reloadLoads() {
    // The running loader is stopped before the activity and queryUri checks, so it stops even when
    // no new query is started.
    stopLoader();
    FragmentActivity activity = getActivity();
    if (MapUtils.isActivityFinished(activity)) return;
    if (queryUri == null) return;

    // query all loads if no filter
    if (TextUtils.isEmpty(filterKeyword) || "all".equals(filterKeyword)) {
      startLoader(activity, queryUri, null, null, null, null);
      return;
    }

    // restrict results to filtered loads only
    String filter = String.format("`%s` LIKE ?", "_data302");
    // Wraps the keyword in % wildcards, e.g. "van" becomes "%van%", so _data302 matches it
    // anywhere; the keyword is bound as an argument, not spliced into the SQL.
    String term = String.format("%%%s%%", filterKeyword);
    startLoader(activity, queryUri, null, filter, new String[] { term }, null);
  }

  public abstract static class StringClickableSpan extends ClickableSpan {
    @NonNull public final String text;
    public StringClickableSpan(@NonNull String text) { this.text = text; }
  }

  /**
   * Holds the views of one row. Clicks are taken by the whole result view, not by the phone text.
   */
  public class TrulosLoadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final View resultView;
    public final ImageView chainIcon;
    public final TextView dateView;
    public final TextView originView;
    public final TextView destinationView;
    public final TextView infoView;
    public final TextView phoneView;
    public final TextView distanceView;

    public TrulosLoadViewHolder(View view) {
      super(view);
      this.resultView = view.findViewById(R.id.trulos_load_result);
      this.resultView.setOnClickListener(this);
      this.chainIcon = view.findViewById(R.id.trulos_load_result_chain);
      this.dateView = view.findViewById(R.id.trulos_load_result_date);
      this.originView = view.findViewById(R.id.trulos_load_result_address_origin);
      this.destinationView = view.findViewById(R.id.trulos_load_result_address_destination);
      this.infoView = view.findViewById(R.id.trulos_load_result_info);
      this.phoneView = view.findViewById(R.id.trulos_load_result_phone);
      this.distanceView = view.findViewById(R.id.trulos_load_result_distance);
    }

    @Override
    public void onClick(View view) {
      // The position can be -1 while a layout is pending. In that case getLoadAt returns null and
      // the listener receives a null load with icon 0.
      int position = getAdapterPosition();
      TrulosLoad trulosLoad = getLoadAt(NearbyTrulosLoadsFragment.this, position);
      int imageResId = 0;

      try {
        // The pickup icon is chosen only if column _data27 parses to exactly 100 or the repository
        // has a route. A missing value or a non-numeric one is caught and leaves the icon id at 0.
        String placemarkTypePercent = getColumnValue(position, "_data27");
        double placemarkTypePercentNum = Double.parseDouble(placemarkTypePercent);
        if (placemarkTypePercentNum == 100.0 || RouteRepository.getInstance2().hasRoute()) {
          String equipment = getColumnValue(position, "_data300");
          if (equipment != null) {
            equipment.contains("specific equipment");
          }
          Float rating = MapUtils.savedZoom;
          imageResId = R.drawable.poi_load_pickup;
        }
      } catch (NumberFormatException | NullPointerException e) {
        e.printStackTrace();
      }

      // listener was set in onAttach.
      listener.onTrulosLoadSelected(trulosLoad, imageResId);
    }
  }

  public class TrulosLoadAdapter extends RecyclerView.Adapter<TrulosLoadViewHolder> {
    /**
     * Output array reused by Location.distanceBetween. Only index 0, the distance in meters, is
     * read.
     */
    @NonNull public final float[] distances = new float[1];
    /**
     * The single StyleSpan instance is passed to formatDistanceStyled for every bound row.
     */
    @NonNull public final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
    // enclosing fragment, used by PhoneDialSpan to start the dialer
    final NearbyTrulosLoadsFragment fragment = NearbyTrulosLoadsFragment.this;

    public TrulosLoadAdapter() {
    }

    @Override
    public int getItemCount() {
      return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(TrulosLoadViewHolder holder, final int position) {
      TrulosLoad trulosLoad = getLoadAt(NearbyTrulosLoadsFragment.this, position);
      // Each field, including the icon, is cleared, so a recycled holder never keeps text from an
      // earlier load.
      if (trulosLoad == null) {
        holder.dateView.setText(null);
        holder.originView.setText(null);
        holder.destinationView.setText(null);
        holder.infoView.setText(null);
        holder.phoneView.setText(null);
        holder.chainIcon.setImageDrawable(null);
        holder.distanceView.setText(null);
        return;
      }

      // display load details
      DateFormat formatter = DateFormat.getDateInstance();
      holder.dateView.setText(formatter.format(new Date(trulosLoad.date)));
      holder.originView.setText(getString(R.string.infocard_address_origin,
          trulosLoad.origin.getDisplayAddress()));
      holder.destinationView.setText(getString(R.string.infocard_address_destination,
          trulosLoad.destination.getDisplayAddress()));
      holder.infoView.setText(getString(R.string.infocard_trulos_load_info, trulosLoad.id, trulosLoad.extra1,
          trulosLoad.extra2, trulosLoad.extra3, trulosLoad.extra7));

      // display distance from source location
      LatLon origin = trulosLoad.origin.position;
      // The distance is measured from the last search point to the load's origin, not from the
      // device.
      Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, origin.latitude, origin.longitude,
          distances);
      Context context = getContext();
      if (context != null) {
        CharSequence distance = MapUtils.formatDistanceStyled(context, distances[0],
            metricUnits, true, boldStyle);
        holder.distanceView.setText(distance);
      }
      // Even when the distance text has been set, the view ends up hidden every time.
      holder.distanceView.setVisibility(View.GONE);

      // display placemark icon
      String equipment = getColumnValue(position, "_data300");
      if (equipment != null) {
        equipment.contains("specific equipment");
      }
      Float rating = MapUtils.savedZoom;
      if (context != null) {
        // The icon is always the tinted pickup drawable, whatever the equipment column holds.
        Drawable d = MapUtils.getTintedDrawable(context, R.drawable.poi_load_pickup, null);
        holder.chainIcon.setImageDrawable(d);
      }

      // display contact details with phone dialing action
      if (TextUtils.isEmpty(trulosLoad.extra6)) {
        holder.phoneView.setVisibility(View.GONE);
        holder.phoneView.setText(null);
        holder.phoneView.setMovementMethod(null);
      } else {
        String text = getString(R.string.infocard_trulos_contact, trulosLoad.extra4, trulosLoad.extra5,
            trulosLoad.extra6);
        // The span covers the first place the phone string occurs in the formatted text. For
        // example, in "Call Ann 555-1234" the number starts at 9 and the span ends at 17.
        int start = text.indexOf(trulosLoad.extra6);
        Spannable spannable = new SpannableString(text);
        StringClickableSpan span = new PhoneDialSpan(TrulosLoadAdapter.this, trulosLoad.extra6);
        spannable.setSpan(span, start, start + trulosLoad.extra6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.phoneView.setText(spannable);
        // Without LinkMovementMethod, the TextView would not send taps to the ClickableSpan.
        holder.phoneView.setMovementMethod(LinkMovementMethod.getInstance());
        holder.phoneView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public TrulosLoadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater li = LayoutInflater.from(parent.getContext());
      // attachToRoot is false because the RecyclerView adds the row view itself.
      View v = li.inflate(R.layout.adapter_trulos_load_result, parent, false);
      return new TrulosLoadViewHolder(v);
    }
  }
}
