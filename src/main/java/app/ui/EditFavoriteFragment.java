/*
 * Shows a form for editing one saved place and its favorite settings (label, address, coordinates,
 * notes, icon, color, and an avoid flag with radius), and writes the result back through
 * GeoPlacesJobIntentService. onCreateView fills the form from the fragment arguments and records
 * the starting values as saved fields. Pending fields and six FavoriteFieldWatcher instances track
 * what the user has changed, and every change recomputes one dirty flag that is reported to the
 * host through OnEditFavoriteListener. The icon button opens an icon dialog, and picking an icon
 * opens a color dialog; both dialogs are built on first use. saveFavorite either enqueues an
 * insert and waits for resultReceiver to deliver the stored ids, or, when only icon, color or
 * avoid settings changed, updates the favorite in place and notifies the host at once.
 * saveFavorite reads the watchers and views, so onCreateView must have run first.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.IntentFactory;
import app.teltavex.RouteRepository;
import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two copies of the non-text state: the saved fields are what was last loaded or written,
 * and the pending fields are what the user has picked since. The form is dirty when any watcher
 * reports a change or any pending value differs from its saved one. The same expression is
 * recomputed in onClick and in FavoriteFieldWatcher.afterTextChanged, so both places must be kept
 * in step when a field is added.
 */
public class EditFavoriteFragment extends Fragment implements View.OnClickListener
{
    /**
     * Callbacks the host activity supplies; onAttach casts the context to this type. setDirty
     * receives the current unsaved-changes flag after each edit, and false after a save.
     * onTeltaVexUpdated receives the stored place id, place and favorite once a save has
     * completed, either straight from saveFavorite or later from resultReceiver.
     */
    public interface OnEditFavoriteListener
    {
        void setDirty(boolean dirty);
        void onTeltaVexUpdated(long placeId, TeltaVex place, Favorite favorite);
    }

    /**
     * Stored id of the place being edited. -1 means no id is known: it is the constructor default,
     * the fallback when the arguments lack it, and the value held between an insert being enqueued
     * and its result arriving.
     */
    public long                                   teltaVexId;
    /**
     * Place shown in the form. It is null when the arguments supply none, and then the label,
     * address and coordinate fields start empty.
     */
    public TeltaVex                               teltaVex;
    /**
     * Favorite settings for the place. Null means none exist yet, so onCreateView uses a default
     * icon, red, avoid off and no radius, and saveFavorite stamps a new creation time.
     */
    public Favorite                               favorite;
    public OnEditFavoriteListener                 listener;
    /**
     * Icon, color, avoid flag and radius as last loaded or written. savedRadius is in miles, or
     * -1.0 when no radius is set.
     */
    public int                                    savedIconRes;
    public int                                    savedColor;
    public boolean                                savedAvoid;
    public double                                 savedRadius;
    /**
     * Values picked in the UI but not yet written; they start equal to the saved ones.
     * pendingRadius is also in miles, and it is re-read from avoidRadiusField only inside
     * saveFavorite, not on each keystroke.
     */
    public int                                    pendingIconRes;
    public int                                    pendingColor;
    public boolean                                pendingAvoid;
    public double                                 pendingRadius;
    public ImageButton                            iconButton;
    public EditText                               labelField;
    public EditText                               addressField;
    public EditText                               latField;
    public EditText                               lonField;
    public EditText                               notesField;
    public TextView                               avoidRadiusLabel;
    public EditText                               avoidRadiusField;
    public CheckBox                               avoidCheckBox;
    /**
     * Both dialogs are built the first time they are needed and reused afterward, so their views
     * and listeners persist between openings.
     */
    public AlertDialog                            iconDialog;
    public AlertDialog                            colorDialog;
    /**
     * Eight color previews, in the order black, red, purple, blue, cyan, green, yellow, grey. Each
     * one is retinted to show the icon just picked.
     */
    public ImageView[]                            colorViews;
    /**
     * Text watchers by field: 0 label, 1 address, 2 latitude, 3 longitude, 4 notes, 5 avoid
     * radius. saveFavorite, onClick and the watcher's own dirty check read them by position, so
     * the indices must stay fixed.
     */
    public final FavoriteFieldWatcher[]           watchers = new FavoriteFieldWatcher[6];

    public EditFavoriteFragment()
    {
        // No stored place id is known until onCreateView reads the arguments.
        teltaVexId = -1;
    }

    /**
     * Binds the host as the listener before any view exists, so later callbacks can use it without
     * a null check. A host that does not implement the interface fails here with a
     * ClassCastException naming the context, instead of failing at the first edit.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            listener = (OnEditFavoriteListener)context;
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement EditFavoriteFragment.OnEditFavoriteListener");
        }
    }

    /**
     * Sets the host's title once the activity exists; a null activity is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        if(activity != null)
        {
            activity.setTitle(R.string.app_edit_favorite);
        }
    }

    /**
     * Builds the form in a fixed order: read the arguments, derive the saved values, copy them to
     * pending, fill each field and attach its watcher, then lock fields if the place belongs to a
     * route. Each watcher is added after its field's initial setText, so filling the form does not
     * mark it changed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View              view = inflater.inflate(R.layout.fragment_edit_favorite, container, false);
        Bundle            args = getArguments();
        final Context     context;

        // The arguments are read with the same keys the service uses for its result extras.
        // Without arguments, teltaVexId stays -1 and both place and favorite stay null.
        if(args != null)
        {
            teltaVexId = args.getLong("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", -1);
            teltaVex = args.getParcelable("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex");
            favorite = args.getParcelable("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");
        }

        iconButton = view.findViewById(R.id.edit_favorite_icon);

        iconButton.setOnClickListener(this);

        avoidCheckBox = view.findViewById(R.id.edit_favorite_avoid);

        context = view.getContext();

        // Defaults for a place with no favorite yet: the favorite icon, red, avoid off and the
        // -1.0 radius sentinel.
        if(favorite == null)
        {
            savedIconRes = R.drawable.ic_local_favorite_black_24dp;
            savedColor = ContextCompat.getColor(context, R.color.colorRed);
            savedAvoid = false;
            savedRadius = -1.0;
        }
        else
        {
            savedColor = favorite.drawableColor;
            // drawableUri holds a full resource name, the form that Resources.getResourceName
            // produces in saveFavorite. That lets getIdentifier resolve it without a separate type
            // or package. An unknown name returns 0, which falls back to the default icon below.
            savedIconRes = context.getResources().getIdentifier(favorite.drawableUri, null, null);

            if(savedIconRes == 0)
            {
                savedIconRes = R.drawable.ic_local_favorite_black_24dp;
            }

            savedAvoid = favorite.avoid;

            // Any negative stored radius collapses to the -1.0 sentinel. Otherwise the stored
            // meters become miles: 1609.34 m times 0.000621371 gives about 1.0, which is shown as
            // "1.0".
            if((favorite.avoidRadius == -1.0) || (favorite.avoidRadius < 0))
            {
                savedRadius = -1.0;
            }
            else
            {
                // meters to miles
                savedRadius = favorite.avoidRadius * 0.000621371;
            }
        }

        // The button shows the saved icon tinted with the saved color.
        iconButton.setImageResource(savedIconRes);
        iconButton.setColorFilter(savedColor);

        avoidCheckBox.setChecked(savedAvoid);
        avoidCheckBox.setOnClickListener(this);

        // Pending values start equal to the saved ones, so the form opens clean and the dirty
        // check turns true only after a user choice.
        pendingIconRes = savedIconRes;
        pendingColor = savedColor;
        pendingAvoid = savedAvoid;
        pendingRadius = savedRadius;

        //noinspection ConstantConditions
        String label = ((teltaVex == null) ? null : teltaVex.label);

        // A missing or empty label becomes "", so append below always gets a non-null string and
        // the watcher's baseline equals the field text.
        if(TextUtils.isEmpty(label))
        {
            label = "";
        }

        labelField = view.findViewById(R.id.edit_favorite_label);
        // The field is cleared first and the label is then appended, so the field holds exactly
        // the label.
        labelField.setText(null);
        labelField.append(label);
        watchers[0] = new FavoriteFieldWatcher(label);
        labelField.addTextChangedListener(watchers[0]);

        String address = ((teltaVex == null) ? null : teltaVex.address);

        if(TextUtils.isEmpty(address))
        {
            address = "";
        }

        addressField = view.findViewById(R.id.edit_favorite_address);
        addressField.setText(address);
        watchers[1] = new FavoriteFieldWatcher(address);
        addressField.addTextChangedListener(watchers[1]);

        // Coordinates use the app's decimal format with Locale.US, so the text always has a '.'
        // decimal point. Double.parseDouble in saveFavorite can read that back; a comma separator
        // would make the save fail.
        final String format = getString(R.string.format_number_decimal);

        latField = view.findViewById(R.id.edit_favorite_lat);

        //noinspection ConstantConditions
        String lat = ((teltaVex == null) ? null : String.format(Locale.US, format, teltaVex.position.latitude));

        // Without a place, lat is null, so the field shows nothing. The watcher treats null as "",
        // so the field still starts unchanged.
        latField.setText(lat);
        watchers[2] = new FavoriteFieldWatcher(lat);
        latField.addTextChangedListener(watchers[2]);

        lonField = view.findViewById(R.id.edit_favorite_lon);

        //noinspection ConstantConditions
        String lon = ((teltaVex == null) ? null : String.format(Locale.US, format, teltaVex.position.longitude));

        lonField.setText(lon);
        watchers[3] = new FavoriteFieldWatcher(lon);
        lonField.addTextChangedListener(watchers[3]);

        String notes = ((favorite == null) ? null : favorite.notes);

        if(TextUtils.isEmpty(notes))
        {
            notes = "";
        }

        notesField = view.findViewById(R.id.edit_favorite_notes);
        notesField.setText(notes);
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
        // notes clickable.
        notesField.setAutoLinkMask(Linkify.ALL);
        watchers[4] = new FavoriteFieldWatcher(notes);
        notesField.addTextChangedListener(watchers[4]);

        avoidRadiusLabel = view.findViewById(R.id.edit_favorite_avoid_radius_label);
        // The radius label and field follow the saved avoid flag: grey and disabled while avoid is
        // off.
        avoidRadiusLabel.setTextColor(ContextCompat.getColor(context, (savedAvoid ? R.color.colorText : R.color.colorDisabled)));

        avoidRadiusField = view.findViewById(R.id.edit_favorite_avoid_radius);

        // The radius text is the miles value with one decimal, or empty when no radius is set; for
        // example, 800 m is about 0.497 mi and shows as "0.5". The watcher compares against this
        // same text, so the rounding alone does not count as a change.
        String avoidRadius = ((savedRadius == -1.0) ? "" : String.format(Locale.US, "%.1f", savedRadius));

        avoidRadiusField.setText(avoidRadius);
        watchers[5] = new FavoriteFieldWatcher(avoidRadius);
        avoidRadiusField.addTextChangedListener(watchers[5]);
        avoidRadiusField.setEnabled(savedAvoid);

        // The place is locked for editing when its extra JSON carries a favoriteId other than -1,
        // or when it is one of the current route's via places.
        boolean disable = false;

        //noinspection ConstantConditions
        if((teltaVex != null) && !TextUtils.isEmpty(teltaVex.extra))
        {
            // Example: an extra of {"favoriteId":"12"} parses to 12, which is not -1, so the form
            // is locked. A missing key reads as "-1" and leaves the form editable. Invalid JSON or
            // a non-numeric id is ignored, which also leaves the form editable.
            try
            {
                JSONObject json = new JSONObject(teltaVex.extra);

                if(Long.parseLong(json.optString("favoriteId", "-1")) != -1)
                {
                    disable = true;
                }
            }
            catch(JSONException | NumberFormatException ignored)
            {

            }
        }

        // The route check runs only when the JSON check did not already lock the form and a place
        // exists. Places match by getKey, and the loop stops at the first match.
        if(!disable && (teltaVex != null) && RouteRepository.getInstance2().hasRoute())
        {
            Route route = RouteRepository.getInstance2().getRoute();

            if((route != null) && route.hasViaPlaces())
            {
                for(TeltaVex place : route.getViaPlaces())
                {
                    if(teltaVex.getKey().equals(place.getKey()))
                    {
                        disable = true;
                        break;
                    }
                }
            }
        }

        // Locking disables label, address, both coordinates, the avoid checkbox and the radius
        // field, and greys the radius label whatever the avoid flag. Notes and the icon button
        // stay usable, matching the toast text.
        if(disable)
        {
            labelField.setEnabled(false);
            addressField.setEnabled(false);
            latField.setEnabled(false);
            lonField.setEnabled(false);
            avoidCheckBox.setEnabled(false);
            avoidRadiusLabel.setTextColor(ContextCompat.getColor(context, R.color.colorDisabled));
            avoidRadiusField.setEnabled(false);
            Toast.makeText(context, "This Favorite is part of a route. Only the Icon and Notes can be edited.", Toast.LENGTH_LONG).show();
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        labelField.removeTextChangedListener(watchers[0]);
        addressField.removeTextChangedListener(watchers[1]);
        latField.removeTextChangedListener(watchers[2]);
        lonField.removeTextChangedListener(watchers[3]);
        notesField.removeTextChangedListener(watchers[4]);
        avoidRadiusField.removeTextChangedListener(watchers[5]);

        Context context = getContext();

        if(context != null)
        {
            final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
            localBroadcast.unregisterReceiver(resultReceiver);
        }
    }

    /**
     * Returns true when a save was issued and false when nothing changed, input failed validation
     * or the fragment is detached. There are two paths. If any text field changed, a new place and
     * favorite with id -1 are enqueued for insertion, and the resulting ids arrive later through
     * resultReceiver. If only icon, color, avoid or radius changed, the favorite for teltaVexId is
     * updated directly and the listener is told at once.
     */
    public boolean saveFavorite()
    {
        // A detached fragment cannot show toasts or reach the service, so the save is refused
        // before anything changes.
        final Context context = getContext();

        if(context == null)
        {
            return false;
        }

        final Resources resources = context.getResources();
        TeltaVex        place;
        Favorite        newFavorite;

        // Any text change takes the insert path, even if icon or avoid also changed, and the place
        // is rebuilt from the form fields.
        if(watchers[0].changed || watchers[1].changed || watchers[2].changed || watchers[3].changed || watchers[4].changed || watchers[5].changed)
        {
            final double          lat;
            final double          lon;
            final String          label;

            // Both coordinates must parse. On failure nothing is changed, the user sees a warning
            // and false is returned. For example, "47.6" parses, while "" or "47,6" does not.
            try
            {
                lat = Double.parseDouble(latField.getText().toString());
                lon = Double.parseDouble(lonField.getText().toString());
            }
            catch(NumberFormatException ex)
            {
                ex.printStackTrace();
                Toast.makeText(context, R.string.warning_favorites_invalid_lat_lon, Toast.LENGTH_SHORT).show();

                return false;
            }

            // The label is trimmed before the empty check, so a label made only of spaces is
            // refused.
            label = labelField.getText().toString().trim();

            if(TextUtils.isEmpty(label))
            {
                Toast.makeText(context, R.string.warning_favorites_empty_label, Toast.LENGTH_SHORT).show();

                return false;
            }

            // Only label, address and position are set on the builder, all taken from the form.
            TeltaVex.Builder builder = new TeltaVex.Builder();
            builder.label = label;
            builder.address = addressField.getText().toString().trim();
            builder.position = new LatLon(lat, lon);
            place = builder.build();

            // The radius field is re-read only when avoid is on. An empty or unparseable entry, or
            // avoid being off, gives the -1.0 sentinel. For "0.5", the favorite below stores 0.5 ×
            // 1609.34 = 804.67 meters.
            if(pendingAvoid)
            {
                try
                {
                    pendingRadius = Double.parseDouble(avoidRadiusField.getText().toString().trim());
                }
                catch(NumberFormatException ignored)
                {
                    pendingRadius = -1.0;
                }
            }
            else
            {
                pendingRadius = -1.0;
            }

            // A new favorite gets creation and modification times both equal to now. An existing
            // one keeps its dateCreated and refreshes only the modification time. Both are built
            // with id -1 because no stored place id exists for the rebuilt place yet.
            if(favorite == null)
            {
                long dateCreated = System.currentTimeMillis();

                newFavorite = new Favorite(-1,
                                           resources.getResourceName(pendingIconRes),
                                           pendingColor,
                                           dateCreated,
                                           dateCreated,
                                           notesField.getText().toString().trim(),
                                           pendingAvoid,
                                           ((pendingRadius == -1.0) ? -1.0 : pendingRadius * 1609.34));
            }
            else
            {
                newFavorite = new Favorite(-1,
                                           resources.getResourceName(pendingIconRes),
                                           pendingColor,
                                           favorite.dateCreated,
                                           System.currentTimeMillis(),
                                           notesField.getText().toString().trim(),
                                           pendingAvoid,
                                           ((pendingRadius == -1.0) ? -1.0 : pendingRadius * 1609.34));
            }
        }
        // No text field changed: only icon, color or avoid settings are updated on the existing favorite
        else if((savedIconRes != pendingIconRes) || (savedColor != pendingColor) || (savedAvoid != pendingAvoid) || (savedRadius != pendingRadius))
        {
            // The place is reused unchanged and the notes are re-read as they stand. Edits to the
            // radius text are tracked by watchers[5], so they never reach this branch.
            place = teltaVex;

            if(favorite == null)
            {
                long dateCreated = System.currentTimeMillis();

                // On this path the place is unchanged, so the favorite is bound to the existing
                // teltaVexId instead of -1.
                newFavorite = new Favorite(teltaVexId,
                                           resources.getResourceName(pendingIconRes),
                                           pendingColor,
                                           dateCreated,
                                           dateCreated,
                                           notesField.getText().toString().trim(),
                                           pendingAvoid,
                                           ((pendingRadius == -1.0) ? -1.0 : pendingRadius * 1609.34));
            }
            else
            {
                newFavorite = new Favorite(teltaVexId,
                                           resources.getResourceName(pendingIconRes),
                                           pendingColor,
                                           favorite.dateCreated,
                                           System.currentTimeMillis(),
                                           notesField.getText().toString().trim(),
                                           pendingAvoid,
                                           ((pendingRadius == -1.0) ? -1.0 : pendingRadius * 1609.34));
            }

            // The sync setting is read once and used for both sides: syncDown is called before the
            // update and syncUp after it.
            boolean syncEnabled = SettingsPrefs.isSyncFavoritesEnabled(context);

            if(syncEnabled)
            {
                GeoPlacesJobIntentService.syncDown(context, 2);
            }

            GeoPlacesJobIntentService.updateFavorite(context, teltaVexId, newFavorite);

            if(syncEnabled)
            {
                GeoPlacesJobIntentService.syncUp(context);
            }

            // The saved state now matches what was written, so later dirty checks compare against
            // it.
            favorite = newFavorite;
            savedIconRes = pendingIconRes;
            savedColor = pendingColor;

            // This check must run before savedAvoid and savedRadius are overwritten; after the
            // assignments it could never be true. Application.backgroundPaused is set only when
            // avoid or radius changed, not for icon or color.
            if((savedAvoid != pendingAvoid) || (savedRadius != pendingRadius))
            {
                Application.backgroundPaused = true;
            }

            savedAvoid = pendingAvoid;
            savedRadius = pendingRadius;

            // Unlike the insert path, the stored id is already known, so the host is told at once
            // with the updated favorite.
            listener.setDirty(false);
            listener.onTeltaVexUpdated(teltaVexId, teltaVex, favorite);

            return true;
        }
        else
        {
            // Nothing differs from the saved state, so no work is queued and the caller gets
            // false.
            return false;
        }

        // The receiver is registered before the insert is enqueued, so even a fast reply from the
        // service finds it. The receiver unregisters itself after a successful result.
        final IntentFilter intentFilter = IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
        localBroadcast.registerReceiver(resultReceiver, intentFilter);

        boolean syncEnabled = SettingsPrefs.isSyncFavoritesEnabled(context);

        if(syncEnabled)
        {
            GeoPlacesJobIntentService.syncDown(context, 2);
        }

        // The intent and the enqueued work use the application context, so they do not reference
        // the activity, which may be gone before the work runs.
        Context applicationContext = context.getApplicationContext();
        Intent  intent = IntentFactory.createIntent(applicationContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.insert_favorite");

        // The previous teltaVexId goes with the new place and favorite. It is -1 when the place
        // was never stored.
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", teltaVexId);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex", place);
        intent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", newFavorite);

        // 2147475647 is the geo places service job id
        JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);

        if(syncEnabled)
        {
            GeoPlacesJobIntentService.syncUp(context);
        }

        // Until the insert result arrives, there is no stored id for this place. The receiver
        // later replaces teltaVexId, teltaVex and favorite with the service's values.
        teltaVexId = -1;
        teltaVex = place;

        // The label watcher now compares against the saved, trimmed label. The radius watcher
        // compares against the pending radius formatted with one decimal.
        watchers[0].original = place.label;
        watchers[5].original = String.format(Locale.US, "%.1f", pendingRadius);

        favorite = newFavorite;
        savedIconRes = pendingIconRes;
        savedColor = pendingColor;

        // Same order as the update path: avoid and radius are compared before the saved values are
        // overwritten.
        if((savedAvoid != pendingAvoid) || (savedRadius != pendingRadius))
        {
            Application.backgroundPaused = true;
        }

        savedAvoid = pendingAvoid;
        savedRadius = pendingRadius;

        // The host's dirty flag is cleared now. onTeltaVexUpdated follows only when resultReceiver
        // gets the service's reply.
        listener.setDirty(false);

        return true;
    }

    /**
     * Handles the two views this fragment registered itself on in onCreateView: the avoid checkbox
     * and the icon button.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        if(viewId == R.id.edit_favorite_avoid)
        {
            // The checkbox already shows its new state when the click arrives, so isChecked gives
            // the value to keep.
            pendingAvoid = avoidCheckBox.isChecked();

            // Same dirty expression as in FavoriteFieldWatcher. It is recomputed here because
            // toggling avoid changes no text, so no watcher fires.
            listener.setDirty(watchers[0].changed || watchers[1].changed || watchers[2].changed || watchers[3].changed || watchers[4].changed || watchers[5].changed
                              || (savedIconRes != pendingIconRes) || (savedColor != pendingColor) || (savedAvoid != pendingAvoid) || (savedRadius != pendingRadius));

            avoidRadiusLabel.setTextColor(ContextCompat.getColor(view.getContext(), (pendingAvoid ? R.color.colorText : R.color.colorDisabled)));
            // The radius field follows the pending flag, not the saved one, so it accepts input as
            // soon as avoid is ticked.
            avoidRadiusField.setEnabled(pendingAvoid);
        }
        else if(viewId == R.id.edit_favorite_icon)
        {
            // Finds the focused form view to pass to hideKeyboard, checking the views in form
            // order. If none of them has focus, the icon button itself is passed.
            View currentFocus = view;

            if(labelField.hasFocus())
            {
                currentFocus = labelField;
            }
            else if(addressField.hasFocus())
            {
                currentFocus = addressField;
            }
            else if(latField.hasFocus())
            {
                currentFocus = latField;
            }
            else if(lonField.hasFocus())
            {
                currentFocus = lonField;
            }
            else if(notesField.hasFocus())
            {
                currentFocus = notesField;
            }
            else if(avoidCheckBox.hasFocus())
            {
                currentFocus = avoidCheckBox;
            }
            else if(avoidRadiusField.hasFocus())
            {
                currentFocus = avoidRadiusField;
            }

            MapUtils.hideKeyboard(view.getContext(), currentFocus);

            // The keyboard is hidden before the dialog opens.
            showIconChooser();
        }
    }

    // region Helper Methods
    //------------------------------------------------------------------------------

    public final void showIconChooser()
    {
        // Opens the icon dialog, building it on the first call and reusing it afterward. Picking
        // an icon sets pendingIconRes and opens the color dialog with previews of that icon.
        // Cancelling the icon dialog restores the pending icon and color to the saved ones.
        // Nothing happens when the activity is finished.
        final FragmentActivity activity = getActivity();

        if(MapUtils.isActivityFinished(activity))
        {
            return;
        }

        // The dialog, its click listener and its content view are set up only inside this block,
        // so they are created once per fragment instance.
        if(iconDialog == null)
        {
            AlertDialog.Builder builder;
            builder = IntentFactory.createAlertBuilderWithTitle(activity, R.string.edit_favorites_choose_icon);
            // Cancel reverts both the pending icon and the pending color, undoing picks made while
            // the dialog was open.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    pendingIconRes = savedIconRes;
                    pendingColor = savedColor;
                }
            });
            iconDialog = builder.create();

            // One listener is shared by every icon view; the clicked view's id selects the icon.
            final View.OnClickListener iconChooserListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View chooserView)
                {
                    int id = chooserView.getId();

                    // The activity is checked again on each click, because the click comes later
                    // than the moment the dialog was built.
                    final FragmentActivity activity = getActivity();
                    if(MapUtils.isActivityFinished(activity))
                    {
                        return;
                    }

                    // The color dialog is built on the first icon pick and reused after that. Its
                    // cancel button and its color previews get listener objects that hold this
                    // fragment.
                    if(colorDialog == null)
                    {
                        AlertDialog.Builder builder;
                        builder = IntentFactory.createAlertBuilderWithTitle(activity, R.string.edit_favorites_choose_color);
                        builder.setNegativeButton(android.R.string.cancel, new ForwardingClickListener(EditFavoriteFragment.this));
                        colorDialog = builder.create();

                        final View.OnClickListener colorChooserListener = new ColorChooserClickListener(EditFavoriteFragment.this);

                        // The eight previews are filled here in the same order the tint step below
                        // uses.
                        colorViews = new ImageView[8];

                        // A new ScrollView serves only as the layout parent for inflation.
                        // attachToRoot is false, and the view is set on the dialog instead.
                        View contentView = colorDialog.getLayoutInflater().inflate(R.layout.content_color_chooser, new ScrollView(activity), false);

                        //noinspection RedundantCast
                        colorViews[0] = ((ImageView)contentView.findViewById(R.id.color_chooser_black));
                        colorViews[0].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[1] = ((ImageView)contentView.findViewById(R.id.color_chooser_red));
                        colorViews[1].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[2] = ((ImageView)contentView.findViewById(R.id.color_chooser_purple));
                        colorViews[2].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[3] = ((ImageView)contentView.findViewById(R.id.color_chooser_blue));
                        colorViews[3].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[4] = ((ImageView)contentView.findViewById(R.id.color_chooser_cyan));
                        colorViews[4].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[5] = ((ImageView)contentView.findViewById(R.id.color_chooser_green));
                        colorViews[5].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[6] = ((ImageView)contentView.findViewById(R.id.color_chooser_yellow));
                        colorViews[6].setOnClickListener(colorChooserListener);
                        //noinspection RedundantCast
                        colorViews[7] = ((ImageView)contentView.findViewById(R.id.color_chooser_grey));
                        colorViews[7].setOnClickListener(colorChooserListener);

                        colorDialog.setView(contentView);
                        // Outside touches do not dismiss the color dialog.
                        colorDialog.setCanceledOnTouchOutside(false);
                    }

                    // Maps the clicked icon view's id to its drawable. Ids without a case, such as
                    // icon_chooser_favorite, fall through to the default favorite icon.
                    switch(id)
                    {
                        case R.id.icon_chooser_airport:
                            pendingIconRes = R.drawable.ic_local_airport_black_24dp;
                        break;
                        case R.id.icon_chooser_alpha_a:
                            pendingIconRes = R.drawable.alpha_a_circle;
                        break;
                        case R.id.icon_chooser_alpha_b:
                            pendingIconRes = R.drawable.alpha_b_circle;
                        break;
                        case R.id.icon_chooser_alpha_c:
                            pendingIconRes = R.drawable.alpha_c_circle;
                        break;
                        case R.id.icon_chooser_alpha_d:
                            pendingIconRes = R.drawable.alpha_d_circle;
                        break;
                        case R.id.icon_chooser_alpha_e:
                            pendingIconRes = R.drawable.alpha_e_circle;
                        break;
                        case R.id.icon_chooser_alpha_f:
                            pendingIconRes = R.drawable.alpha_f_circle;
                        break;
                        case R.id.icon_chooser_alpha_g:
                            pendingIconRes = R.drawable.alpha_g_circle;
                        break;
                        case R.id.icon_chooser_alpha_h:
                            pendingIconRes = R.drawable.alpha_h_circle;
                        break;
                        case R.id.icon_chooser_alpha_i:
                            pendingIconRes = R.drawable.alpha_i_circle;
                        break;
                        case R.id.icon_chooser_alpha_j:
                            pendingIconRes = R.drawable.alpha_j_circle;
                        break;
                        case R.id.icon_chooser_alpha_k:
                            pendingIconRes = R.drawable.alpha_k_circle;
                        break;
                        case R.id.icon_chooser_alpha_l:
                            pendingIconRes = R.drawable.alpha_l_circle;
                        break;
                        case R.id.icon_chooser_alpha_m:
                            pendingIconRes = R.drawable.alpha_m_circle;
                        break;
                        case R.id.icon_chooser_alpha_n:
                            pendingIconRes = R.drawable.alpha_n_circle;
                        break;
                        case R.id.icon_chooser_alpha_o:
                            pendingIconRes = R.drawable.alpha_o_circle;
                        break;
                        case R.id.icon_chooser_alpha_p:
                            pendingIconRes = R.drawable.alpha_p_circle;
                        break;
                        case R.id.icon_chooser_alpha_q:
                            pendingIconRes = R.drawable.alpha_q_circle;
                        break;
                        case R.id.icon_chooser_alpha_r:
                            pendingIconRes = R.drawable.alpha_r_circle;
                        break;
                        case R.id.icon_chooser_alpha_s:
                            pendingIconRes = R.drawable.alpha_s_circle;
                        break;
                        case R.id.icon_chooser_alpha_t:
                            pendingIconRes = R.drawable.alpha_t_circle;
                        break;
                        case R.id.icon_chooser_alpha_u:
                            pendingIconRes = R.drawable.alpha_u_circle;
                        break;
                        case R.id.icon_chooser_alpha_v:
                            pendingIconRes = R.drawable.alpha_v_circle;
                        break;
                        case R.id.icon_chooser_alpha_w:
                            pendingIconRes = R.drawable.alpha_w_circle;
                        break;
                        case R.id.icon_chooser_alpha_x:
                            pendingIconRes = R.drawable.alpha_x_circle;
                        break;
                        case R.id.icon_chooser_alpha_y:
                            pendingIconRes = R.drawable.alpha_y_circle;
                        break;
                        case R.id.icon_chooser_alpha_z:
                            pendingIconRes = R.drawable.alpha_z_circle;
                        break;
                        case R.id.icon_chooser_atm:
                            pendingIconRes = R.drawable.ic_local_atm_black_24dp;
                        break;
                        case R.id.icon_chooser_bar:
                            pendingIconRes = R.drawable.ic_local_bar_black_24dp;
                        break;
                        case R.id.icon_chooser_cafe:
                            pendingIconRes = R.drawable.ic_local_cafe_black_24dp;
                        break;
                        case R.id.icon_chooser_car_wash:
                            pendingIconRes = R.drawable.ic_local_car_wash_black_24dp;
                        break;
                        case R.id.icon_chooser_casino:
                            pendingIconRes = R.drawable.ic_local_casino_black_24dp;
                        break;
                        case R.id.icon_chooser_convienience_store:
                            pendingIconRes = R.drawable.ic_local_convenience_store_black_24dp;
                        break;
                        case R.id.icon_chooser_dining:
                            pendingIconRes = R.drawable.ic_local_dining_black_24dp;
                        break;
                        case R.id.icon_chooser_drink:
                            pendingIconRes = R.drawable.ic_local_drink_black_24dp;
                        break;
                        case R.id.icon_chooser_florist:
                            pendingIconRes = R.drawable.ic_local_florist_black_24dp;
                        break;
                        case R.id.icon_chooser_gas_station:
                            pendingIconRes = R.drawable.ic_local_gas_station_black_24dp;
                        break;
                        case R.id.icon_chooser_grocery_store:
                            pendingIconRes = R.drawable.ic_local_grocery_store_black_24dp;
                        break;
                        case R.id.icon_chooser_home:
                            pendingIconRes = R.drawable.ic_local_home_black_24dp;
                        break;
                        case R.id.icon_chooser_hospital:
                            pendingIconRes = R.drawable.ic_local_hospital_black_24dp;
                        break;
                        case R.id.icon_chooser_hotel:
                            pendingIconRes = R.drawable.ic_local_hotel_black_24dp;
                        break;
                        case R.id.icon_chooser_laundry_service:
                            pendingIconRes = R.drawable.ic_local_laundry_service_black_24dp;
                        break;
                        case R.id.icon_chooser_library:
                            pendingIconRes = R.drawable.ic_local_library_black_24dp;
                        break;
                        case R.id.icon_chooser_mall:
                            pendingIconRes = R.drawable.ic_local_mall_black_24dp;
                        break;
                        case R.id.icon_chooser_movies:
                            pendingIconRes = R.drawable.ic_local_movies_black_24dp;
                        break;
                        case R.id.icon_chooser_numeric_0:
                            pendingIconRes = R.drawable.numeric_0_circle;
                        break;
                        case R.id.icon_chooser_numeric_1:
                            pendingIconRes = R.drawable.numeric_1_circle;
                        break;
                        case R.id.icon_chooser_numeric_2:
                            pendingIconRes = R.drawable.numeric_2_circle;
                        break;
                        case R.id.icon_chooser_numeric_3:
                            pendingIconRes = R.drawable.numeric_3_circle;
                        break;
                        case R.id.icon_chooser_numeric_4:
                            pendingIconRes = R.drawable.numeric_4_circle;
                        break;
                        case R.id.icon_chooser_numeric_5:
                            pendingIconRes = R.drawable.numeric_5_circle;
                        break;
                        case R.id.icon_chooser_numeric_6:
                            pendingIconRes = R.drawable.numeric_6_circle;
                        break;
                        case R.id.icon_chooser_numeric_7:
                            pendingIconRes = R.drawable.numeric_7_circle;
                        break;
                        case R.id.icon_chooser_numeric_8:
                            pendingIconRes = R.drawable.numeric_8_circle;
                        break;
                        case R.id.icon_chooser_numeric_9:
                            pendingIconRes = R.drawable.numeric_9_circle;
                        break;
                        case R.id.icon_chooser_offer:
                            pendingIconRes = R.drawable.ic_local_offer_black_24dp;
                        break;
                        case R.id.icon_chooser_parking:
                            pendingIconRes = R.drawable.ic_local_parking_black_24dp;
                        break;
                        case R.id.icon_chooser_pharmacy:
                            pendingIconRes = R.drawable.ic_local_pharmacy_black_24dp;
                        break;
                        case R.id.icon_chooser_phone:
                            pendingIconRes = R.drawable.ic_local_phone_black_24dp;
                        break;
                        case R.id.icon_chooser_pizza:
                            pendingIconRes = R.drawable.ic_local_pizza_black_24dp;
                        break;
                        case R.id.icon_chooser_place:
                            pendingIconRes = R.drawable.ic_local_place_black_24dp;
                        break;
                        case R.id.icon_chooser_play:
                            pendingIconRes = R.drawable.ic_local_play_black_24dp;
                        break;
                        case R.id.icon_chooser_post_office:
                            pendingIconRes = R.drawable.ic_local_post_office_black_24dp;
                        break;
                        case R.id.icon_chooser_printshop:
                            pendingIconRes = R.drawable.ic_local_printshop_black_24dp;
                        break;
                        case R.id.icon_chooser_rv_hookup:
                            pendingIconRes = R.drawable.ic_local_rv_hookup_black_24dp;
                        break;
                        case R.id.icon_chooser_see:
                            pendingIconRes = R.drawable.ic_local_see_black_24dp;
                        break;
                        case R.id.icon_chooser_shipping:
                            pendingIconRes = R.drawable.ic_local_shipping_black_24dp;
                        break;
                        case R.id.icon_chooser_star:
                            pendingIconRes = R.drawable.ic_local_star_black_24dp;
                        break;
                        case R.id.icon_chooser_taxi:
                            pendingIconRes = R.drawable.ic_local_taxi_black_24dp;
                        break;
                        default:
                            pendingIconRes = R.drawable.ic_local_favorite_black_24dp;
                        break;
                    }

                    // Each preview shows the newly picked icon in one fixed color. This runs on
                    // every pick, so the previews always match pendingIconRes.
                    colorViews[0].setImageResource(pendingIconRes);
                    colorViews[0].setColorFilter(ContextCompat.getColor(activity, R.color.colorBlack));
                    colorViews[1].setImageResource(pendingIconRes);
                    colorViews[1].setColorFilter(ContextCompat.getColor(activity, R.color.colorRed));
                    colorViews[2].setImageResource(pendingIconRes);
                    colorViews[2].setColorFilter(ContextCompat.getColor(activity, R.color.colorPurple));
                    colorViews[3].setImageResource(pendingIconRes);
                    colorViews[3].setColorFilter(ContextCompat.getColor(activity, R.color.colorBlue));
                    colorViews[4].setImageResource(pendingIconRes);
                    colorViews[4].setColorFilter(ContextCompat.getColor(activity, R.color.colorCyan));
                    colorViews[5].setImageResource(pendingIconRes);
                    colorViews[5].setColorFilter(ContextCompat.getColor(activity, R.color.colorGreen));
                    colorViews[6].setImageResource(pendingIconRes);
                    colorViews[6].setColorFilter(ContextCompat.getColor(activity, R.color.colorYellow));
                    colorViews[7].setImageResource(pendingIconRes);
                    colorViews[7].setColorFilter(ContextCompat.getColor(activity, R.color.colorDarkerGrey));

                    colorDialog.show();
                }
            };

            // Inflated once, with a new ScrollView serving only as the layout parent.
            View contentView = iconDialog.getLayoutInflater().inflate(R.layout.content_icon_chooser, new ScrollView(activity), false);

            // Each call pairs two icon view ids with iconChooserListener. Together the calls cover
            // every id in the switch, plus icon_chooser_favorite.
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_airport, iconChooserListener, R.id.icon_chooser_atm, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_bar, iconChooserListener, R.id.icon_chooser_cafe, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_car_wash, iconChooserListener, R.id.icon_chooser_convienience_store, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_dining, iconChooserListener, R.id.icon_chooser_drink, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_favorite, iconChooserListener, R.id.icon_chooser_florist, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_gas_station, iconChooserListener, R.id.icon_chooser_grocery_store, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_hospital, iconChooserListener, R.id.icon_chooser_hotel, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_laundry_service, iconChooserListener, R.id.icon_chooser_library, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_mall, iconChooserListener, R.id.icon_chooser_movies, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_offer, iconChooserListener, R.id.icon_chooser_parking, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_pharmacy, iconChooserListener, R.id.icon_chooser_phone, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_pizza, iconChooserListener, R.id.icon_chooser_play, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_post_office, iconChooserListener, R.id.icon_chooser_printshop, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_see, iconChooserListener, R.id.icon_chooser_shipping, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_star, iconChooserListener, R.id.icon_chooser_taxi, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_casino, iconChooserListener, R.id.icon_chooser_rv_hookup, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_home, iconChooserListener, R.id.icon_chooser_place, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_a, iconChooserListener, R.id.icon_chooser_alpha_b, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_c, iconChooserListener, R.id.icon_chooser_alpha_d, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_e, iconChooserListener, R.id.icon_chooser_alpha_f, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_g, iconChooserListener, R.id.icon_chooser_alpha_h, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_i, iconChooserListener, R.id.icon_chooser_alpha_j, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_k, iconChooserListener, R.id.icon_chooser_alpha_l, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_m, iconChooserListener, R.id.icon_chooser_alpha_n, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_o, iconChooserListener, R.id.icon_chooser_alpha_p, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_q, iconChooserListener, R.id.icon_chooser_alpha_r, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_s, iconChooserListener, R.id.icon_chooser_alpha_t, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_u, iconChooserListener, R.id.icon_chooser_alpha_v, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_w, iconChooserListener, R.id.icon_chooser_alpha_x, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_alpha_y, iconChooserListener, R.id.icon_chooser_alpha_z, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_numeric_0, iconChooserListener, R.id.icon_chooser_numeric_1, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_numeric_2, iconChooserListener, R.id.icon_chooser_numeric_3, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_numeric_4, iconChooserListener, R.id.icon_chooser_numeric_5, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_numeric_6, iconChooserListener, R.id.icon_chooser_numeric_7, iconChooserListener);
            IntentFactory.setClickListeners(contentView, R.id.icon_chooser_numeric_8, iconChooserListener, R.id.icon_chooser_numeric_9, iconChooserListener);

            iconDialog.setView(contentView);

            // Outside touches do not dismiss the icon dialog.
            iconDialog.setCanceledOnTouchOutside(false);
        }

        // The dialog is shown on every call, whether newly built or reused.
        iconDialog.show();
    }

    /**
     * Tracks whether one field's text differs from a baseline string. original is public so
     * saveFavorite can move the baseline after a save; changed holds the result of the latest
     * comparison.
     */
    public final class FavoriteFieldWatcher implements TextWatcher
    {
        public String         original;
        public boolean        changed = false;

        public FavoriteFieldWatcher(String original)
        {
            // A null baseline is treated as "", matching an empty field.
            this.original = ((original == null) ? "" : original);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Compares the whole text, so typing a character and deleting it again brings changed
            // back to false. For example, with original "Home", the text "Home2" gives true and
            // "Home" gives false again. The form-wide dirty flag is then recomputed and sent to
            // the host.
            changed = !original.equals(s.toString());

            //noinspection ConstantConditions
            listener.setDirty(watchers[0].changed || watchers[1].changed || watchers[2].changed || watchers[3].changed || watchers[4].changed || watchers[5].changed
                              || (savedIconRes != pendingIconRes) || (savedColor != pendingColor) || (savedAvoid != pendingAvoid) || (savedRadius != pendingRadius));
        }
    }
    //------------------------------------------------------------------------------
    // endregion Helper Methods

    // region Broadcast Members
    //------------------------------------------------------------------------------

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        // Receives the insert result from the service after saveFavorite enqueues work. It is
        // registered only on the insert path, and it is removed after a successful result or in
        // onDestroyView.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A finished activity skips the result; the receiver then stays registered until
            // onDestroyView.
            if(MapUtils.isActivityFinished(getActivity()))
            {
                return;
            }

            if("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service".equals(intent.getAction()))
            {
                // An error result leaves teltaVexId at -1 and the receiver registered, so only a
                // later non-error broadcast completes the save.
                if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code"))
                {
                    return;
                }

                // The service's stored id, place and favorite replace the values saveFavorite set
                // locally, and the host is told of them now.
                teltaVexId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", -1);
                teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex");
                favorite = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");

                listener.onTeltaVexUpdated(teltaVexId, teltaVex, favorite);

                final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
                // Unregistering after one successful result means each insert is matched with a
                // single reply.
                localBroadcast.unregisterReceiver(this);
            }
        }
    };
    //------------------------------------------------------------------------------
    // endregion Broadcast Members
}
