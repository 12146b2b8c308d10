/*
 * Shows the current route's stops in a reorderable list and lets the user save that list as a
 * named itinerary. The stops live in ViaAdapter.places, loaded from the route repository or from
 * saved state, with the final entry treated as the destination and the earlier ones as via points.
 * Saving enqueues work on GeoPlacesJobIntentService, and the service answers through a local
 * broadcast that geoPlacesReceiver handles between onStart and onStop. Row drag-and-drop goes
 * through SwipeCallback, which swaps entries in the same places list that buildResultIntent later
 * splits into destination and via extras.
 */
package com.albetia.smarttruckroute4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import androidx.core.app.JobIntentService;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;

import app.util.IntentFactory;
import app.billing.IconSpan;
import app.lookup.DoubleEditTextDialogHelper;
import app.teltavex.RouteRepository;
import app.ui.AddLayoverClickListener;
import app.ui.DragStartTouchListener;
import app.ui.ReverseGeocodeClickListener;
import app.ui.ViaDeleteClickListener2;
import app.ui.ViaLayoverClickListener;
import app.ui.ViaNoteEditClickListener;
import app.ui.ViaSaveDialogShowListenerAlt;
import app.route.map.MapUtils;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ViaFragment
    extends Fragment
{
    /**
     * Matches a bare "latitude, longitude" pair with optional signs and surrounding spaces,
     * limited to -90..90 and -180..180, so "45.5, -122.6" matches while "91,0" does not. Rows
     * whose title matches get a link style and a reverse-geocode click handler.
     */
    public static final Pattern COORDINATE_PATTERN = Pattern.compile(
        "^\\s*([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))\\s*,\\s*([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))\\s*$",
        Pattern.DOTALL);


    /**
     * Created in onCreate before any view exists, so onCreateView and the receiver can rely on it
     * being non-null.
     */
    public ViaAdapter adapter;

    /**
     * Name of the itinerary these places were last saved under, or null if none. It decides
     * whether saveItinerary updates or inserts, and it survives recreation through
     * onSaveInstanceState.
     */
    public String itineraryLabel;

    /**
     * The overwrite prompt currently shown, kept so a new prompt or onDestroyView can cancel it
     * first.
     */
    public DoubleEditTextDialogHelper saveDialog;

    public ItemTouchHelper touchHelper;


    /**
     * Receives the service's results only while the fragment is started, because onStart registers
     * it and onStop unregisters it. A broadcast that arrives outside that window is never seen
     * here.
     */
    public final BroadcastReceiver geoPlacesReceiver =
            new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final Activity activity = getActivity();
            // A result that arrives while the activity is finishing is dropped, since toasts,
            // dialogs and title updates all need a live activity.
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            @Nullable final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service".equals(action)) {
                // One action carries two kinds of result, told apart by which extra is present. An
                // itinerary code answers a save request, and a geoplaces list replaces the stops.
                if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code")) {

                    // Falls back to HTTP 500 when the extra holds no int, which sends it into the
                    // error toast below.
                    final int code = intent.getIntExtra(
                        "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);

                    switch (code) {
                        case HttpURLConnection.HTTP_OK: {
                            // The label from the service becomes the fragment's own label, so a
                            // later save under the same name takes the update path.
                            itineraryLabel = intent.getStringExtra(
                                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label");
                            updateTitle(itineraryLabel);
                            Toast.makeText(activity, R.string.
                                manage_via_save_success, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // HTTP 409 means an itinerary with that name already exists. The user is
                        // asked whether to overwrite it rather than getting an error.
                        case HttpURLConnection.HTTP_CONFLICT: {
                            final String label = intent.getStringExtra(
                                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label");
                            promptOverwriteItinerary(label);
                            break;
                        }
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        default: {
                            Toast.makeText(activity, R.
                                string.manage_via_save_error, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }

                } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces")) {

                    // The received list replaces the current stops entirely through loadPlaces.
                    // notifyDataSetChanged then rebinds every row, which also refreshes
                    // destination styling and delete availability.
                    final ArrayList<TeltaVex> geoPlaces = intent
                        .getParcelableArrayListExtra(
                            "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces");

                    adapter.loadPlaces(geoPlaces);
                    adapter.notifyDataSetChanged();

                    Toast.makeText(activity, R.string.
                        manage_optimize_success, Toast.LENGTH_SHORT).show();

                }
            }
        }
    };


    public ViaFragment() {
        // Required empty public constructor
    }


    /**
     * Splits the places list for the caller. The last entry goes into the destination extra, and
     * any earlier entries go into the via-list extra in order. For three places A, B, C, the
     * destination is C and the via list is [A, B]. With only one place, no via list is added. The
     * list must hold at least one entry.
     */
    public Intent buildResultIntent()
    {
        final int count = adapter.places.size();

        Intent data = new Intent();

        data.putExtra("com.albetia.smartbusroute4.viaactivity.extra_via_destination",
            adapter.places.get(adapter.places.size() - 1));

        if (count > 1) {
            // The via list is built as an ArrayList because putParcelableArrayListExtra takes only
            // that type.
            ArrayList<TeltaVex> list = new ArrayList<>(count - 1);
            list.addAll(adapter.places.subList(0, count - 1));
            data.putParcelableArrayListExtra("com.albetia.smartbusroute4.viaactivity.extra_via_list", list);
        }

        return data;
    }


    /**
     * Asks the user to confirm overwriting an existing itinerary with the given name, showing the
     * name in a disabled field so it cannot be edited at this step.
     */
    private void promptOverwriteItinerary(@Nullable String label)
    {
        if (saveDialog != null) {
            // Any dialog already open is cancelled first, so at most one prompt is tracked in
            // saveDialog.
            saveDialog.dialog.cancel();
        }

        final Activity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.manage_via_overwrite);
        // Both buttons are registered with null listeners. The show listener, given this fragment,
        // is attached below.
        builder.setPositiveButton(R.string.action_overwrite, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        saveDialog = new DoubleEditTextDialogHelper(dialog);

        dialog.setOnShowListener(new ViaSaveDialogShowListenerAlt(ViaFragment.this));

        saveDialog.keyEditText.setHint(R.string.manage_via_save_hint);
        saveDialog.valueEditText.setVisibility(View.GONE);
        // Clearing the text before appending the label, instead of calling setText(label), leaves
        // the cursor at the end of the name.
        saveDialog.keyEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        saveDialog.keyEditText.setText(null);
        if (label != null) {
            saveDialog.keyEditText.append(label);
        }
        // The second field of the helper is hidden and this one disabled, so the dialog only
        // displays the name it is confirming.
        saveDialog.keyEditText.setEnabled(false);

        saveDialog.dialog.setCanceledOnTouchOutside(false);
        // The keyboard is kept hidden because the only text field is disabled.
        saveDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        saveDialog.dialog.show();
    }


    /**
     * Static, taking the fragment explicitly, so callers holding only the fragment can start a
     * save. A name that equals the current itineraryLabel, ignoring case, sends an update action
     * without the overwrite flag. Any other name sends an insert action that carries the overwrite
     * flag, so a name clash can be answered with 409 and re-sent with overwrite true.
     */
    public static void saveItinerary(ViaFragment fragment, String label, boolean overwrite)
    {
        final Context context = fragment.getContext();
        // A detached fragment has no context, and the save is skipped silently.
        if (context == null) {
            return;
        }
        if (fragment.itineraryLabel != null &&
                fragment.itineraryLabel.compareToIgnoreCase(label) == 0)
        {

            // The service gets a snapshot of the stops, so edits made after this call do not
            // change what is being saved.
            final ArrayList<TeltaVex> places = new ArrayList<>(
                fragment.adapter.places);

            // The application context is used because the work may outlive this fragment and its
            // activity.
            final Context appContext = context.getApplicationContext();
            Intent intent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class,
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_itinerary",
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite",
                label);
            intent.putParcelableArrayListExtra(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex",
                places);
            // Both branches enqueue under the same job id, so the two actions share one queue in
            // the service.
            JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, intent);

        } else {

            final ArrayList<TeltaVex> places = new ArrayList<>(
                fragment.adapter.places);

            final Context appContext = context.getApplicationContext();
            Intent intent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class,
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.insert_itinerary",
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite",
                label);
            intent.putParcelableArrayListExtra(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex",
                places);
            intent.putExtra(
                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_overwrite",
                overwrite);
            JobIntentService.enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, intent);
        }
    }


    public final void updateTitle(String title)
    {
        final Activity activity = getActivity();
        if (activity == null || MapUtils.isActivityFinished(activity)) {
            return;
        }

        CharSequence name = MapUtils.highlightText(title, title,
            new StyleSpan(Typeface.ITALIC));

        final String template = getString(R.string.manage_via_title, "!@PLACEHOLDER@!");
        final int start = TextUtils.indexOf(template, "!@PLACEHOLDER@!");
        // 15 is the length of the placeholder text, so start..end covers exactly that text.
        final int end = start + 15;

        SpannableStringBuilder builder = new SpannableStringBuilder(template);
        builder.replace(start, end, name);

        activity.setTitle(builder);
    }


    /**
     * Picks the title once the activity exists. With no saved itinerary name the generic via title
     * is used, otherwise the styled itinerary title.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (TextUtils.isEmpty(itineraryLabel)) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.setTitle(R.string.app_via);
            }
        } else {
            updateTitle(itineraryLabel);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reads back the full list that onSaveInstanceState stores under this key. A missing or
        // empty list falls back to the default constructor, which loads from the current route.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("com.albetia.smartbusroute4.viaactivity.extra_via_destination"))
        {
            ArrayList<TeltaVex> list = savedInstanceState
                .getParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_destination");
            if (list != null && list.size() > 0) {
                adapter = new ViaAdapter(list);
            } else {
                adapter = new ViaAdapter();
            }
        } else {
            adapter = new ViaAdapter();
        }

        // The label is restored separately, so it is null unless a saved state carried it.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label"))
        {
            itineraryLabel = savedInstanceState
                .getString("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View view = inflater.inflate(
            R.layout.fragment_recycler_view, container, false);

        final Context context = view.getContext();

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        final int decorSpace = context.getResources().getDimensionPixelOffset(R.
            dimen.padding_margin);
        // Left and right spacing are passed as 0. Each row gets bottom spacing, and only the first
        // row also gets top spacing.
        recyclerView.addItemDecoration(new SpacingDecoration(0, decorSpace, 0, decorSpace));
        recyclerView.setAdapter(adapter);

        final ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(adapter));
        // Kept in a field so code outside this method can reach the helper attached to this list.
        touchHelper = helper;

        // attach the touch helper to the list, detaching it from any previous one
        helper.attachToRecyclerView(recyclerView);

        return view;
    }


    /**
     * Cancels any open overwrite prompt along with the view, so the dialog does not outlive the UI
     * it belongs to.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (saveDialog != null) {
            saveDialog.dialog.cancel();
            saveDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Copied into an ArrayList because Bundle.putParcelableArrayList accepts only that type.
        // The whole list, destination included, goes under the destination key that onCreate
        // reads.
        ArrayList<TeltaVex> list = new ArrayList<>(adapter.places.size());
        list.addAll(adapter.places);

        outState.putParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_destination", list);
        outState.putString("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label", itineraryLabel);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        Context context = getContext();
        if (context != null) {
            final IntentFilter intentFilter = IntentFactory
                .createFilter("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");

            // Registration here is paired with unregistration in onStop, which keeps each register
            // and unregister balanced across start/stop cycles.
            LocalBroadcastManager.getInstance(context).registerReceiver(geoPlacesReceiver, intentFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(geoPlacesReceiver);
        }
    }




    /**
     * Base for row click handlers. The holder is kept so a handler can find its row's current
     * adapter position when clicked.
     */
    public abstract static class HolderClickListener implements View.OnClickListener
    {
        public final ViaViewHolder holder;

        public HolderClickListener(ViaViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Touch counterpart of HolderClickListener, used for the drag handle.
     */
    public abstract static class HolderTouchListener implements View.OnTouchListener
    {
        public final ViaViewHolder holder;

        public HolderTouchListener(ViaViewHolder holder) {
            this.holder = holder;
        }
    }


    /**
     * Caches the views of one row of the adapter_via layout. The drag handle starts visible and
     * the spacer is removed. onBindViewHolder may later hide the handle when only one place
     * remains.
     */
    public static class ViaViewHolder extends RecyclerView.ViewHolder
    {
        public final View viaItem;
        public final ImageView dragHandle;
        public final ImageView viaImage;
        public final TextView titleText;
        public final TextView notesText;
        public final TextView layoverText;
        public final ImageView layoverIcon;
        public final ImageView deleteButton;
        public final ImageView editNotesButton;

        @SuppressLint("ClickableViewAccessibility")
        public ViaViewHolder(View view)
        {
            super(view);

            viaItem = view.findViewById(R.id.via_item);

            dragHandle = view.findViewById(R.id.via_drag);
            viaImage = view.findViewById(R.id.via_image);

            titleText = view.findViewById(R.id.via_text);
            notesText = view.findViewById(R.id.via_notes);
            deleteButton = view.findViewById(R.id.via_delete);

            dragHandle.setVisibility(View.VISIBLE);
            view.findViewById(R.id.via_space).setVisibility(View.GONE);

            editNotesButton = view.findViewById(R.id.via_edit_notes);
            layoverIcon = view.findViewById(R.id.via_layover);
            layoverText = view.findViewById(R.id.via_text_layover);
        }
    }


    /**
     * Adds vertical gaps between rows. Only adapter position 0 gets top space, and every row gets
     * bottom space, so each gap equals bottomSpace and the list has one leading gap.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        public final int topSpace;
        public final int bottomSpace;

        public SpacingDecoration(int leftSpace, int topSpace, int rightSpace, int bottomSpace)
        {
            this.topSpace = topSpace;
            this.bottomSpace = bottomSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            outRect.left = 0;
            // getChildAdapterPosition returns NO_POSITION (-1) for a view that is being removed,
            // so such a view gets no top space.
            outRect.top = parent.getChildAdapterPosition(view) == 0 ? topSpace : 0;
            outRect.right = 0;
            outRect.bottom = bottomSpace;
        }
    }


    /**
     * Holds the ordered stops that the fragment, the row listeners and SwipeCallback all read and
     * change. The last entry is treated as the destination.
     */
    public class ViaAdapter
        extends RecyclerView.Adapter
    {
        public final ViaFragment viaFragment = ViaFragment.this;
        /**
         * Replaced on every onCreateViewHolder so the icon is built with the current parent
         * context. All rows then share the latest instance.
         */
        public IconSpan noteIcon;
        public final List<TeltaVex> places = new ArrayList<>();
        /**
         * These two spans are shared by every coordinate-style title, since highlightText applies
         * them to fresh text each bind.
         */
        public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        public final UnderlineSpan underlineSpan = new UnderlineSpan();


        /**
         * With no list given, the stops are taken from the current route through loadPlaces(null).
         */
        public ViaAdapter() {
            loadPlaces(null);
        }

        public ViaAdapter(List<TeltaVex> geoPlaces) {
            places.addAll(geoPlaces);
        }


        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            final Context context = parent.getContext();

            noteIcon = new IconSpan(context, 1,
                R.drawable.vec_ic_via_note, ContextCompat.getColor(context, R.color.colorOnSurface));

            View view = LayoutInflater.from(context)
                .inflate(R.layout.adapter_via, parent, false);

            return new ViaViewHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder irHolder, int position)
        {
            final ViaViewHolder holder = (ViaViewHolder) irHolder;

            final Activity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }

            // The drag listener is set on every bind because it wraps this particular holder.
            holder.dragHandle.setOnTouchListener(new DragStartTouchListener(this, holder));

            final TeltaVex place = places.get(position);

            // A null entry can appear when the route has no end place. Its row shows no title or
            // notes, but the button and layover setup below still runs.
            if (place == null) {
                holder.titleText.setText(null);
                holder.titleText.setOnClickListener(null);
                holder.notesText.setText(null);
                holder.notesText.setVisibility(View.GONE);

            } else {

                final String title = place.getDisplayName(true);
                if (COORDINATE_PATTERN.matcher(title).matches()) {
                    holder.titleText.setText(MapUtils.highlightText(title, title,
                        italicSpan, underlineSpan,
                        new ForegroundColorSpan(
                            holder.titleText.getLinkTextColors().getDefaultColor())));
                    holder.titleText.setOnClickListener(new ReverseGeocodeClickListener(
                        this, holder));
                } else {
                    holder.titleText.setText(title);
                    holder.titleText.setOnClickListener(null);
                }

                // Notes are read from the "viaNotes" key of the place's JSON extra. Text that is
                // not valid JSON is treated like having no notes.
                if (!TextUtils.isEmpty(place.extra)) {
                    try {

                        JSONObject json = new JSONObject(place.extra);
                        String notes = json.optString("viaNotes");

                        if (TextUtils.isEmpty(notes)) {
                            holder.notesText.setText(null);
                            holder.notesText.setVisibility(View.GONE);
                        } else {
                            // For notes "Gate 4" the text becomes "!@PLACEHOLDER@! Gate 4", and
                            // the note icon span is placed over the first 15 characters, where the
                            // placeholder is.
                            final String template = String.format("%s %s",
                                "!@PLACEHOLDER@!", notes);
                            final int start = TextUtils.indexOf(template, "!@PLACEHOLDER@!");
                            SpannableString value = new SpannableString(template);
                            value.setSpan(noteIcon, start, start + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            holder.notesText.setText(value);
                            holder.notesText.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        holder.notesText.setText(null);
                        holder.notesText.setVisibility(View.GONE);
                    }
                } else {
                    holder.notesText.setText(null);
                    holder.notesText.setVisibility(View.GONE);
                }
            }

            final int tint = ContextCompat.getColor(activity, R.color.colorOnSurface);

            holder.editNotesButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            holder.editNotesButton.setOnClickListener(new ViaNoteEditClickListener(this, holder));

            // The last position is the destination, so it gets the end arrow and hides the layover
            // controls. INVISIBLE rather than GONE keeps the row's layout the same as the other
            // rows.
            if (position == getItemCount() - 1) {
                // last item in list, render differently
                holder.viaImage.setImageDrawable(MapUtils.getTintedDrawable(activity,
                    R.drawable.vec_turn_arrow_end, null));

                holder.layoverIcon.setVisibility(View.INVISIBLE);
                holder.layoverText.setVisibility(View.INVISIBLE);
            } else {
                final boolean scale = true;
                IntentFactory.setTintedImage(tint, activity, R.drawable.vec_ic_via, holder.viaImage);

                // Layover defaults to 0 minutes when the extra is missing, is not valid JSON, or
                // has no "layoverMins" key. In that case only the tinted add-layover icon is
                // shown.
                int layoverMinutes = 0;

                holder.layoverIcon.setVisibility(View.VISIBLE);
                if (place != null && !TextUtils.isEmpty(place.extra)) {
                    try {
                        JSONObject json = new JSONObject(place.extra);
                        layoverMinutes = json.optInt("layoverMins", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (layoverMinutes > 0) {
                    holder.layoverIcon.setColorFilter(ContextCompat.getColor(
                            activity, R.color.colorOnSurfaceDisabled), PorterDuff.Mode.SRC_IN);
                    holder.layoverText.setVisibility(View.VISIBLE);
                    // The formatted duration has its double spaces replaced by line breaks so each
                    // unit part sits on its own line in the narrow layover text.
                    holder.layoverText.setText(MapUtils.formatDuration(activity,
                        layoverMinutes, scale).toString().replace("  ", "\n"));
                } else {
                    holder.layoverIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    holder.layoverText.setVisibility(View.GONE);
                    holder.layoverText.setText(null);
                }

                holder.layoverIcon.setOnClickListener(new AddLayoverClickListener(this, holder));
                holder.layoverText.setOnClickListener(new ViaLayoverClickListener(this, holder));
            }

            // This condition and SwipeCallback.getMovementFlags both use getItemCount() > 1, so a
            // single remaining place can be neither deleted nor dragged.
            if (getItemCount() > 1) {
                // make delete button n/a if only 1 item is in the list
                holder.deleteButton.setOnClickListener(new ViaDeleteClickListener2(this, holder));
                holder.deleteButton.setColorFilter(tint);
                holder.deleteButton.setEnabled(true);
                holder.dragHandle.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setOnClickListener(null);
                holder.deleteButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorOnSurfaceDisabled));
                holder.deleteButton.setEnabled(false);
                holder.dragHandle.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return places.size();
        }

        /**
         * Returns false and leaves the list untouched when only one place remains, so this method
         * never empties the list. Otherwise it returns true, and an out-of-range index is ignored
         * without changing the list.
         */
        public boolean removePlace(int position)
        {
            if (getItemCount() > 1) {

                try {
                    places.remove(position);
                } catch (IndexOutOfBoundsException e) {
                }

                notifyItemRemoved(position);
                // The full refresh after the removal notice also rebinds the remaining rows, so a
                // new last row picks up destination styling and a lone row loses its delete
                // button.
                notifyDataSetChanged();

                return true;
            } else {
                return false;
            }
        }

        /**
         * Clears the list before refilling it. A given list is copied in. With null, the route's
         * via places are added first and its end place last, which keeps the destination at the
         * final index that buildResultIntent reads. If the repository has no route, the list is
         * left empty.
         */
        public void loadPlaces(@Nullable List<TeltaVex> geoPlaces)
        {
            places.clear();

            if (geoPlaces != null) {

                places.addAll(geoPlaces);
            } else {

                final Route route = RouteRepository.getInstance2().getRoute();
                if (route != null) {

                    if (route.hasViaPlaces()) {
                        places.addAll(route.getViaPlaces());
                    }

                    places.add(route.endPlace);
                }
            }
        }
    }


    /**
     * Runnable base that carries a place together with an Address, for work that applies a
     * geocoding result to that place.
     */
    public abstract static class GeocodeTask implements Runnable
    {
        public final TeltaVex place;
        public final Address address;

        public GeocodeTask(TeltaVex place, Address address) {
            this.place = place;
            this.address = address;
        }
    }


    /**
     * Runnable base that carries a place with a latitude, a longitude and a label, for work that
     * sets a place from coordinates.
     */
    public abstract static class CoordinateTask implements Runnable
    {
        public final TeltaVex place;
        public final double latitude;
        public final double longitude;
        public final String label;

        public CoordinateTask(TeltaVex place, double lat, double lng, String label) {
            this.place = place;
            this.latitude = lat;
            this.longitude = lng;
            this.label = label;
        }
    }


    /**
     * Lets rows be reordered by dragging. Moves swap entries in the adapter's places list, and
     * clearView restores the row's look and rebinds everything once the drag ends.
     */
    public class SwipeCallback
        extends ItemTouchHelper.SimpleCallback
    {
        public final ViaAdapter adapter;

        public SwipeCallback(ViaAdapter adapter) {
            // drag up/down, no swipe
            super(3, 0);

            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            // Returning 0 for a single row disables dragging, matching the hidden drag handle in
            // onBindViewHolder.
            if (adapter.getItemCount() > 1) {
                final int dragFlags = getDragDirs(recyclerView, viewHolder);
                // The count was already checked above 1, so this always picks the swipe dirs. The super(3, 0)
                // call in the constructor still governs whether swiping is offered.
                int swipeFlags = adapter.getItemCount() > 1
                    ? getSwipeDirs(recyclerView, viewHolder) : 0;

                // drag flags in bits 16-23, swipe flags in bits 8-15, idle flags in bits 0-7
                return dragFlags << 16 | (swipeFlags << 8 | (swipeFlags | dragFlags));
            } else {
                return 0;
            }
        }

        /**
         * A dragged row swaps places with the row it moves over, so the list order follows the
         * drag.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            final int from = viewHolder.getAdapterPosition();
            final int to = target.getAdapterPosition();
            // Each step swaps two neighbouring entries. Dragging the last row upward therefore
            // moves a different place into the destination slot, and clearView's rebind redraws
            // the rows for their new positions.
            Collections.swap(adapter.places, from, to);
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // Swiping is not offered; the constructor passes no swipe directions.
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            final Activity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }

            // ItemTouchHelper raises a dragged row and stores its earlier elevation under this
            // tag. Restoring that value and clearing the tag undoes the raise.
            final View itemView = viewHolder.itemView;
            // dragging has finished, reset the elevation
            Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
            if (tag instanceof Float) {
                itemView.setElevation((Float) tag);
            }
            itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
            // reset the view's translation
            itemView.setTranslationX(0f);
            itemView.setTranslationY(0f);

            final ViaViewHolder holder = (ViaViewHolder) viewHolder;
            // Background and text colours are reset because the row's look may have been changed
            // while it was being dragged.
            holder.viaItem.setBackgroundColor(0);

            holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
            holder.notesText.setTextColor(ContextCompat.getColor(activity, R.color.colorText));

            try {
                // notifyDataSetChanged throws IllegalStateException if RecyclerView is in the
                // middle of layout or scrolling. The refresh is then skipped rather than crashing.
                adapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

}
