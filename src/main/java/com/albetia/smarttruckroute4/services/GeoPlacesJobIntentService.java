/*
 * Runs the app's place-storage, favorites, history, itinerary, CSV and cloud-sync work on a
 * background queue, one action at a time, and reports each outcome as a local broadcast. Static
 * helpers put an action string and extras into an intent and enqueue it. onHandleWork reads the
 * action back and calls the matching handler. Each handler reads or writes place rows through the
 * content resolver, where a favorite is stored as a JSON string next to its place. The sync
 * handlers share two values in app preferences, the remote file id and the last known remote
 * modified time. queryInBounds publishes a static list guarded by CACHE_LOCK.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.net.Uri;
import android.os.BadParcelableException;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.DriveId;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;

import app.util.IntentFactory;
import shared.drive.api.DriveHelper;

import app.billing.CrashHandler;
import app.billing.UrlFetcher;
import app.teltavex.TeltaVexContract.TeltaVexColumns;
import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.Trim;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * JobIntentService calls onHandleWork for each enqueued intent, one after another on a background
 * thread. Blocking content-provider, network and Drive calls are therefore made directly inside
 * the handlers.
 */
public class GeoPlacesJobIntentService extends JobIntentService {

    /**
     * Lock held by queryInBounds while it swaps cachedFavoritesInBounds. Any code reading that
     * list should hold the same lock, so it never sees the old list while it is being cleared.
     */
    public static final Object CACHE_LOCK = new Object();
    /**
     * Holds the result of the latest queryInBounds call and stays null until the first query
     * returns a cursor. It is replaced as a whole each time, and the previous list is cleared
     * first, so anyone still holding the old reference sees it become empty.
     */
    public static List<PlaceFavorite> cachedFavoritesInBounds;

    public static void deleteHistory(Context context) {
        // The application context is used so the queued work keeps no reference to an activity or
        // view that may be destroyed first. Every helper below does the same.
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history");
        // Every enqueueWork call in this class passes the same job id. JobIntentService requires
        // one fixed id per service class, so any new helper must reuse this value.
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The handler appends the id to the history URI and deletes that single row.
     */
    public static void deleteHistoryItem(Context context, long id) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item");
        // The handler reads this id back with getLongExtra and a -1 default, so the extra must be
        // a long, not an int.
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", id);
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    public static void disableSync(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.disable_sync");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * No adapter position is attached, so the handler sees -1 and answers through
     * sendFavoriteByPlace, with the row id and favorite in the reply.
     */
    public static void queryFavorite(Context context, TeltaVex place) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, GeoPlacesJobIntentService.class);
        serviceIntent.setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_favorite");
        // The place travels as a Parcelable. The handler sets the TeltaVex class loader before
        // reading it back.
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex", place);
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The position is echoed back in the reply so a list adapter can match the answer to its item.
     * Passing -1 makes this behave exactly like queryFavorite.
     */
    public static void queryFavoriteAtPosition(Context context, TeltaVex place, int adapterPosition) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, GeoPlacesJobIntentService.class);
        serviceIntent.setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_favorite");
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex", place);
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", adapterPosition);
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The count comes back in the favorites-count result extra as a long. Nothing is sent if the
     * count query yields no row.
     */
    public static void queryFavoritesCount(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_favorites_count");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The count comes back in the history-count result extra as a long. Nothing is sent if the
     * count query yields no row.
     */
    public static void queryHistoryCount(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_history_count");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The handler downloads the remote favorites when they are newer and then uploads the local
     * ones. Receivers get one broadcast carrying the Drive error code and message.
     */
    public static void sync(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * The extra name says version, but the handler uses the value as a file choice: 1 selects the
     * older file name, and any other value selects the newer one.
     */
    public static void syncDown(Context context, int filetype) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, GeoPlacesJobIntentService.class);
        serviceIntent.setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync_down");
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", filetype);
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * Uploads only. The remote file is found or created as needed and replaced with the current
     * local favorites.
     */
    public static void syncUp(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync_up");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /// Start the GeoPlacesJobIntentService and pass `Favorite` to update.
    public static void updateFavorite(Context context, long id, Favorite fav) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_favorite");
        // A null fav makes handleUpdateFavorite clear the favorite flag on row id instead of
        // setting it. The reply then carries the id if a row changed, or -1.
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", id);
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite", fav);
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    public static void updateHistory(Context context, TeltaVex place, Long requestCode) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = new Intent(appContext, GeoPlacesJobIntentService.class);
        serviceIntent.setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_history");
        serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex", place);
        // The request code is only attached when non-null. The handler tests hasExtra, so leaving
        // it out means the insert happens without any reply broadcast.
        if (requestCode != null) {
            serviceIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", requestCode);
        }
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * Clears the favorite flag on every place row in one provider update. No result broadcast is
     * sent.
     */
    public static void updateRemoveFavorites(Context context) {
        Context appContext = context.getApplicationContext();
        Intent serviceIntent = IntentFactory.createIntent(appContext, GeoPlacesJobIntentService.class, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_remove_favorites");
        enqueueWork(appContext, GeoPlacesJobIntentService.class, 2147475647, serviceIntent);
    }

    /**
     * Reads "ver" with getString, which on Android also accepts the numeric 2 that uploadFavorites
     * writes, and parses it. For example {"ver":2,"favorites":[...]} goes to importVersion2. An
     * unknown version, a missing key or malformed JSON returns false.
     */
    public final boolean importFromJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int formatVersion = Integer.parseInt(jsonObject.getString("ver"));
            switch (formatVersion) {
                case 1:
                    return importVersion1(jsonObject);
                case 2:
                    return importVersion2(jsonObject);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Imports the older format, where each entry carries "lat" and "lon" as integer strings. These
     * are passed as ints to LatLon, and dates and colors are filled with defaults. The first
     * unparsable entry ends the loop and returns false, but entries inserted before it stay
     * stored.
     */
    public final boolean importVersion1(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("favorites");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject teltavex1 = jsonArray.getJSONObject(i);
                // Entries without coordinates are skipped rather than failing the whole import.
                if (!teltavex1.has("lat")) continue;
                final int iconResId;
                int latE6 = Integer.parseInt(teltavex1.getString("lat"));
                if (!teltavex1.has("lon")) continue;
                int lonE6 = Integer.parseInt(teltavex1.getString("lon"));
                TeltaVex.Builder builder = new TeltaVex.Builder();
                builder.position = new LatLon(latE6, lonE6);
                String label = null;
                if (teltavex1.has("label")) {
                    label = teltavex1.getString("label");
                    builder.label = label;
                }
                if (teltavex1.has("address")) {
                    String addr = teltavex1.getString("address");
                    // Drops a leading copy of the label from the address, then turns line breaks
                    // into commas. With label "Home" and address "Home\n12 Main St\nTown", the
                    // trimmed remainder "12 Main St\nTown" is stored as "12 Main St, Town".
                    if (label != null && addr.startsWith(label)) {
                        addr = addr.substring(label.length()).trim();
                    }
                    builder.address = addr.replaceAll("\n", ", ");
                }
                // getResourceName returns the "package:type/entry" form, so the stored drawable
                // reference is a resource name, not a numeric id that could change between builds.
                String drawableUri = getResources().getResourceName(R.drawable.ic_local_star_black_24dp);
                if (teltavex1.has("icon")) {
                    // Icon codes 0 to 7 select a fixed palette color. Any other code, or no "icon"
                    // key, gives black. The resolved color int, not the code, is what goes into
                    // the favorite's "color" field.
                    int iconType = Integer.parseInt(teltavex1.getString("icon"));
                    switch (iconType) {
                        case 0:
                            iconResId = ContextCompat.getColor(this, R.color.colorBlack);
                            break;
                        case 1:
                            iconResId = ContextCompat.getColor(this, R.color.colorRed);
                            break;
                        case 2:
                            iconResId = ContextCompat.getColor(this, R.color.colorPurple);
                            break;
                        case 3:
                            iconResId = ContextCompat.getColor(this, R.color.colorBlue);
                            break;
                        case 4:
                            iconResId = ContextCompat.getColor(this, R.color.colorCyan);
                            break;
                        case 5:
                            iconResId = ContextCompat.getColor(this, R.color.colorGreen);
                            break;
                        case 6:
                            iconResId = ContextCompat.getColor(this, R.color.colorYellow);
                            break;
                        case 7:
                            iconResId = ContextCompat.getColor(this, R.color.colorDarkerGrey);
                            break;
                        default:
                            iconResId = ContextCompat.getColor(this, R.color.colorBlack);
                    }
                } else {
                    iconResId = ContextCompat.getColor(this, R.color.colorBlack);
                }
                // This format carries no dates, so both created and modified are set to the same
                // import instant.
                long currentMillis = System.currentTimeMillis();
                ContentResolver contentResolver = getContentResolver();
                TeltaVex place = builder.build();
                // optString yields an empty string when "notes" is absent, so notes is never null
                // here.
                String notes = teltavex1.optString("notes");
                JSONObject wayPart = new JSONObject();
                if (drawableUri != null) {
                    try {
                        wayPart.put("drawable", drawableUri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try { wayPart.put("color", iconResId); } catch (JSONException e) { e.printStackTrace(); }
                try { wayPart.put("dateCreated", currentMillis); } catch (JSONException e) { e.printStackTrace(); }
                try { wayPart.put("dateModified", currentMillis); } catch (JSONException e) { e.printStackTrace(); }
                try { wayPart.put("notes", notes); } catch (JSONException e) { e.printStackTrace(); }
                // Imported entries are not avoided and get radius -1.0, the same defaults
                // importCsv uses when its avoid columns are missing.
                try { wayPart.put("avoid", false); } catch (JSONException e) { e.printStackTrace(); }
                try { wayPart.put("avoid_radius", -1.0d); } catch (JSONException e) { e.printStackTrace(); }
                // Each entry is inserted on its own. A failure later in the array does not undo
                // rows already written.
                contentResolver.insert(TeltaVexColumns.TELTAVEX_URI, place.toContentValues(wayPart.toString()));
            }
            return true;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
        }
        return false;
    }

    /**
     * Imports the current format, where each entry is a place JSON with a nested "favorite"
     * object. Entries without that object are skipped. The favorite is rebuilt field by field, so
     * only these seven keys reach storage whatever else the file holds.
     */
    public final boolean importVersion2(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("favorites");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject placeJson = jsonArray.getJSONObject(i);
                JSONObject wayPart = placeJson.optJSONObject("favorite");
                if (wayPart == null) continue;
                Favorite favorite = new Favorite(wayPart);
                String drawableUri = favorite.drawableUri;
                int iconResId = favorite.drawableColor;
                long dateCreated = favorite.dateCreated;
                long dateModified = favorite.dateModified;
                String notes = favorite.notes;
                boolean avoid = favorite.avoid;
                double avoidRadius = favorite.avoidRadius;
                ContentResolver contentResolver = getContentResolver();
                // The place is built from the same object that carries the nested "favorite" key.
                TeltaVex place = new TeltaVex.Builder(placeJson).build();
                JSONObject favoritePart = new JSONObject();
                if (drawableUri != null) {
                    try {
                        favoritePart.put("drawable", drawableUri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try { favoritePart.put("color", iconResId); } catch (JSONException e) { e.printStackTrace(); }
                try { favoritePart.put("dateCreated", dateCreated); } catch (JSONException e) { e.printStackTrace(); }
                try { favoritePart.put("dateModified", dateModified); } catch (JSONException e) { e.printStackTrace(); }
                try { favoritePart.put("notes", notes); } catch (JSONException e) { e.printStackTrace(); }
                try { favoritePart.put("avoid", avoid); } catch (JSONException e) { e.printStackTrace(); }
                try { favoritePart.put("avoid_radius", avoidRadius); } catch (JSONException e) { e.printStackTrace(); }
                // Rows go to the general place URI together with the favorite JSON, the same route
                // importVersion1 and importCsv use.
                contentResolver.insert(TeltaVexColumns.TELTAVEX_URI, place.toContentValues(favoritePart.toString()));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
        }
        return false;
    }

    /// Dispatches the queued work by its action
    @Override
    public void onHandleWork(Intent intent) {
        // The extras class loader is set before any extra is read, so Parcelables of app classes
        // can be unmarshalled. A BadParcelableException from a malformed extra is logged as a
        // crash and drops only this work item. An action that matches no branch does nothing.
        try {
            intent.setExtrasClassLoader(getClass().getClassLoader());
            final String action = intent.getAction();
            if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_history".equals(action)) {
                // hasExtra tells "no request code" (null) apart from a real code of 0.
                Long requestCode = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code") ?
                        intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_request_code", 0L) : null;
                // The loader is switched to the Parcelable's own class before each
                // getParcelableExtra, since TeltaVex and Favorite may come from different class
                // loaders.
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                TeltaVex place = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                if (place != null) {
                    insertHistory(place, requestCode);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_favorite".equals(action)) {
                // -1 means the request came from queryFavorite, so the reply carries the row id
                // rather than a position.
                int adapterPosition = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_adapter_position", -1);
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                TeltaVex place = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                if (place != null) {
                    if (adapterPosition == -1)
                        sendFavoriteByPlace(place);
                    else
                        sendFavoriteAtPosition(place, adapterPosition);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.insert_itinerary".equals(action)) {
                // The itinerary name travels under the favorite extra key, not a key of its own.
                String label = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                ArrayList<TeltaVex> places = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                if (places != null) {
                    // When overwrite is true, insertItinerary adds a flag column to the insert.
                    boolean overwrite = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_overwrite", false);
                    insertItinerary(label, places, overwrite);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_itinerary".equals(action)) {
                // A missing id becomes null, which makes updateItinerary find the itinerary by
                // name and keep its name unchanged.
                Long id = intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id") ?
                        intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", -1L) : null;
                String label = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                ArrayList<TeltaVex> places = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                if (places != null) {
                    updateItinerary(id, label, places);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.insert_favorite".equals(action)) {
                // -1 means there is no earlier row that must lose its favorite flag in
                // insertFavorite.
                long id = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", -1L);
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                TeltaVex place = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                intent.setExtrasClassLoader(Favorite.class.getClassLoader());
                Favorite fav = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                if (place != null && fav != null)
                    insertFavorite(id, place, fav);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_favorite".equals(action)) {
                long teltaVexId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", -1L);
                intent.setExtrasClassLoader(Favorite.class.getClassLoader());
                Favorite fav = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorite");
                // fav may be null here, which makes handleUpdateFavorite clear the favorite
                // instead of setting it.
                handleUpdateFavorite(teltaVexId, fav);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.update_remove_favorites".equals(action)) {
                removeFavorites();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_history_count".equals(action)) {
                sendHistoryCount();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_favorites_count".equals(action)) {
                sendFavoritesCount();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_itinerary_item".equals(action)) {
                long id = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", -1L);
                // An itinerary row is only deleted when a real id was supplied.
                if (id != -1L) {
                    Uri uri = Uri.withAppendedPath(TeltaVexColumns.ITINERARY_URI, Long.toString(id));
                    getContentResolver().delete(uri, null, null);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history".equals(action)) {
                // Deleting the history URI with no selection removes every history row.
                getContentResolver().delete(TeltaVexColumns.HISTORY_URI, null, null);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.delete_history_item".equals(action)) {
                long id = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex_id", -1L);
                Uri uri = Uri.withAppendedPath(TeltaVexColumns.HISTORY_URI, Long.toString(id));
                getContentResolver().delete(uri, null, null);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync".equals(action)) {
                syncFromDrive();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.disable_sync".equals(action)) {
                handleDisableSync();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync_down".equals(action)) {
                // Defaults to 2, the newer file, when the extra is missing.
                int fileType = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_favorites_version", 2);
                handleSyncDown(fileType);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.sync_up".equals(action)) {
                handleSyncUp();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.export_csv".equals(action)) {
                exportCsv();
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.import_csv".equals(action)) {
                // importCsv handles a null uri by broadcasting the invalid-file message with all
                // counts at -1.
                Uri uri = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_uri");
                importCsv(uri);
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_in_bounds".equals(action)) {
                intent.setExtrasClassLoader(LatLonBounds.class.getClassLoader());
                LatLonBounds bounds = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds");
                if (bounds != null) {
                    queryInBounds(bounds);
                }
            }
            else if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.optimize_via".equals(action)) {
                intent.setExtrasClassLoader(TeltaVex.class.getClassLoader());
                TeltaVex place = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex");
                // A missing start place or list makes optimizeVia throw NullPointerException. It
                // catches this and sends it as an error broadcast.
                List<TeltaVex> places = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplaces");
                optimizeVia(place, places);
            }
            // Clears the loader set above once the item has been handled.
            intent.setExtrasClassLoader(null);
        } catch (BadParcelableException e) {
            // Device details are gathered before the log is saved, so the stored report includes
            // them.
            CrashHandler crashHandler = new CrashHandler(this);
            crashHandler.collectDeviceInfo();
            crashHandler.saveCrashLog(e, true);
        }
    }

    /**
     * Locates the remote favorites file and then replaces its content. It tries the id stored in
     * preferences first; failing that it finds or creates the folder and then the file, and stores
     * the new id. It then writes all favorites as ver 2 JSON. Returns true only when the upload
     * succeeded and a modified time was read back and stored.
     */
    public final boolean uploadFavorites(Drive driveService) {
        CharacterStyle spanSize = SettingsPrefs.largeSizeSpan;
        SharedPreferences appPrefs = MapUtils.getAppPreferences(this);

        File file = null;
        java.lang.String fileDriveId = appPrefs.getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);
        if (fileDriveId != null) {
            // Two id forms are accepted: a plain file id, or an older encoded string with a
            // "DriveId:" prefix.
            if (!fileDriveId.startsWith("DriveId:")) { // its a Google drive "id"
                file = DriveHelper.getFileById(driveService, fileDriveId);
            }
            else {// its an encoded Google drive "DriveId" string
                // The encoded form is decoded to its resource id. Preferences are rewritten with
                // the plain id only once that file is found, so later runs take the first branch.
                DriveId driveId = DriveId.decodeFromString(fileDriveId);
                java.lang.String fileId = driveId.getResourceId();

                if (fileId != null) {
                    file = DriveHelper.getFileById(driveService, fileId);

                    if (file != null) {
                        SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, fileId);
                    }
                }
            }
        }

        // No stored id, or the stored file could not be fetched, so the file is looked up by
        // folder and name instead.
        if (file == null) {
            // check for the previously created folder
            List<File> folders = DriveHelper.findFolders(driveService, "SmartBusRoute", null);
            final File folder;
            switch (folders.size()) {
                case 0:
                    folder = DriveHelper.createFolder(driveService, "SmartBusRoute", null);
                    if (folder == null) return false;
                    break;
                case 1:
                    folder = folders.get(0);
                    break;
                // When there are duplicates the first result is used, so a stray copy with the
                // same name is never written.
                default: // more than one folder found
                    folder = folders.get(0);
                    break;
            }

            // check for an existing previously saved file
            List<File> files = DriveHelper.findFiles(driveService, "favorites2.way",
                    "application/vnd.albetia-smartbusroute.way+json", folder);
            switch (files.size()) {
                case 0:
                    file = DriveHelper.createFile(driveService, "favorites2.way",
                            "application/vnd.albetia-smartbusroute.way+json", folder);
                    if (file == null) return false;
                    break;
                case 1:
                    file = files.get(0);
                    break;
                // A second file with the same name in that folder is ignored. The first result
                // from the search receives the upload.
                default: // more than one file found
                    file = files.get(0);
            }

            // remember the Drive file id in the SharedPreferences
            SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, file.getId());
        }

        java.lang.String json = null;
        Uri favoritesUri = TeltaVexColumns.FAVORITES_URI;
        // Rows come back sorted by _data21 descending, and the file keeps that order.
        Cursor cursor = getContentResolver().query(favoritesUri, null, null, null, "_data21 DESC");
        if (cursor != null) {
            try {
                JSONObject jsonRoot = new JSONObject();
                jsonRoot.put("ver", 2);
                JSONArray jsonArray = new JSONArray();
                // Rows without a readable favorite are left out, so the file only holds entries
                // importVersion2 can read back.
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        JSONObject jsonObject = new TeltaVex.Builder(cursor).build().toJson();
                        Favorite fav = Favorite.fromCursor(cursor);
                        if (fav != null) {
                            jsonObject.put("favorite", fav.toJson());
                            jsonArray.put(jsonObject);
                        }
                    } while (cursor.moveToNext());
                }
                jsonRoot.put("favorites", jsonArray);
                json = jsonRoot.toString();
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        // If the query gave no cursor or building the JSON failed, nothing is uploaded and the
        // method returns false.
        if (json != null) {
            file = DriveHelper.updateFileContent(driveService, file, json.getBytes());
            if (file != null) {
                // The stored time is the one downloadFavoritesFile compares against. Saving the
                // time of this upload stops the next sync from importing the data that was just
                // sent.
                long modifiedDate = file.getModifiedTime().getValue();
                if (modifiedDate != -1L) {
                    SettingsPrefs.setFavoritesDotWayModifiedDate(this, modifiedDate);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Always resets the stored remote time and broadcasts. It signs out of the account only when
     * the sync setting is already off.
     */
    public final void handleDisableSync() {
        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        if (!SettingsPrefs.isSyncFavoritesEnabled(this)) {
            GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build()).signOut();
        }
        // -1 makes the next download treat any remote file as newer, so re-enabling sync imports
        // it again.
        SettingsPrefs.setFavoritesDotWayModifiedDate(this, -1L);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes a header and one row per favorite to "Favorites.csv" in the external cache dir,
     * replacing any earlier file. The column order must match the processors and indexes in
     * importCsv. Broadcasts the absolute path, or an empty string when nothing was written.
     */
    public final void exportCsv() {
        java.io.File outFile = null;
        try {
            java.io.File file = new java.io.File(getExternalCacheDir(), "Favorites.csv");
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()), StandardCharsets.UTF_8);
            CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.STANDARD_PREFERENCE);
            boolean written = false;
            try {
                final String[] header = new String[] {
                        "Label", "Addr", "BldgNum", "Street", "PostalBox", "Neighborhood",
                        "City", "Region", "PostalCode", "Country", "Phone", "PlaceId", "PoiId",
                        "Attributions", "Lat", "Lng",
                        "Lat2", "Lng2", "Url", "UriIcon", "IconColor",
                        "Created", "Modified", "Notes", "Avoid", "AvoidRadius" };
                // write the header row
                csvWriter.writeHeader(header);
                Cursor cursor = getContentResolver().query(TeltaVexColumns.FAVORITES_URI, null, null, null, "_data21 DESC");
                if (cursor != null) {
                    try {
                        if (MapUtils.moveToFirstSafe(cursor)) {
                            do {
                                TeltaVex place = new TeltaVex.Builder(cursor).build();
                                Favorite fav = Favorite.fromCursor(cursor);
                                // Column indexes: 0 to 13 are text fields, 14 and 15 the position,
                                // 16 and 17 the optional navigation point, 18 the website, 19 the
                                // icon resource name, 20 the color, 21 and 22 the dates, 23 the
                                // notes, 24 avoid and 25 the radius. When a row has no favorite,
                                // its last seven cells are empty.
                                final Object[] row = new Object[] {
                                        place.label, place.address, place.bldgNum, place.street, place.postalBox, place.subLocality,
                                        place.locality, place.region, place.postalCode, place.country, place.phone, place.placeId, place.poiId,
                                        place.attributions, place.position.latitude, place.position.longitude,
                                        (place.navLatLon == null) ? null : place.navLatLon.latitude, (place.navLatLon == null) ? null : place.navLatLon.longitude,
                                        (place.website == null) ? null : place.website.toString(),
                                        (fav == null) ? null : fav.drawableUri, (fav == null) ? null : fav.drawableColor,
                                        (fav == null) ? null : fav.dateCreated, (fav == null) ? null : fav.dateModified,
                                        (fav == null) ? null : fav.notes, (fav == null) ? null : fav.avoid,
                                        (fav == null) ? null : fav.avoidRadius
                                };
                                csvWriter.write(row);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                    // Set only when the query returned a cursor, so a file holding just the header
                    // still counts as written.
                    written = true;
                }
            } finally {
                // Closing in finally flushes and releases the file even if a row write throws. The
                // path is only reported if no IOException escaped.
                csvWriter.close();
            }

            if (written) {
                outFile = file;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        if (outFile == null) {
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", "");
        }
        else {
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename", outFile.getAbsolutePath());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * The counts start at -1 and become 0 only once a 24 or 26 column header is accepted. The
     * invalid-file message stays set unless every row was read. Each good row is inserted through
     * the provider, and the URI it returns decides whether the row counts as new or merged.
     */
    public final void importCsv(Uri uri) {
        int insertCount = -1;
        int updateCount = -1;
        int totalRows = -1;
        java.lang.String exceptionMessage = getString(R.string.warning_import_csv_invalid);

        if (uri != null) {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                if (is != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                        CsvListReader csvReader = new CsvListReader(reader, CsvPreference.STANDARD_PREFERENCE);
                        try {
                            String[] header = csvReader.getHeader(true);
                            // Accepts both layouts: 26 columns as written by exportCsv, or 24
                            // without the trailing Avoid and AvoidRadius columns. Any other width
                            // leaves every count at -1.
                            if ((header != null) && (header.length == 24 || header.length == 26)) {
                                final int numColumns = header.length;
                                insertCount = 0;
                                updateCount = 0;
                                totalRows = 0;
                                final CellProcessor[] processors;
                                // The two required ParseDouble cells are the position. A row with
                                // an empty or non-numeric latitude or longitude fails processing
                                // and is skipped.
                                if (numColumns == 24) {
                                    processors = new CellProcessor[] {
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim())
                                    };
                                }
                                else {
                                    // Same as the 24-column set, plus ParseBool for Avoid and an
                                    // optional ParseDouble for AvoidRadius.
                                    processors = new CellProcessor[] {
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new ParseDouble(), new ParseDouble(),
                                            new Optional(new ParseDouble()), new Optional(new ParseDouble()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new Trim()), new Optional(new Trim()),
                                            new Optional(new ParseBool()), new Optional(new ParseDouble())
                                    };
                                }
                                // totalRows counts every data row read, including skipped ones, so
                                // the row numbers in the warnings start at 1 after the header.
                                while (csvReader.read() != null) {
                                    ++totalRows;
                                    // A row whose width differs from the header is logged and
                                    // skipped. It is still counted in totalRows but in neither
                                    // result count.
                                    if (csvReader.length() != numColumns) {
                                        Log.w("CSV_Import", "Mismatch number of columns at row " + totalRows);
                                        continue;
                                    }
                                    final List<Object> row;
                                    try {
                                        // A cell processor rejecting a value throws
                                        // SuperCsvException, and only that row is skipped.
                                        row = csvReader.executeProcessors(processors);
                                    } catch (SuperCsvException sce) {
                                        Log.w("CSV_Import", "Invalid value at row " + totalRows);
                                        continue;
                                    }
                                    String label = (String)row.get(0);
                                    String addr = (String)row.get(1);
                                    String bldgNum = (String)row.get(2);
                                    String street = (String)row.get(3);
                                    String postalBox = (String)row.get(4);
                                    String neighborhood = (String)row.get(5);
                                    String city = (String)row.get(6);
                                    String region = (String)row.get(7);
                                    String postalCode = (String)row.get(8);
                                    String country = (String)row.get(9);
                                    String phone = (String)row.get(10);
                                    String placeId = (String)row.get(11);
                                    String poiId = (String)row.get(12);
                                    String attrs = (String)row.get(13);
                                    TeltaVex.Builder builder = new TeltaVex.Builder();
                                    builder.label = label;
                                    builder.address = addr;
                                    builder.bldgNum = bldgNum;
                                    builder.street = street;
                                    builder.postalBox = postalBox;
                                    builder.subLocality = neighborhood;
                                    builder.locality = city;
                                    builder.region = region;
                                    builder.postalCode = postalCode;
                                    builder.country = country;
                                    builder.phone = phone;
                                    builder.placeId = placeId;
                                    builder.poiId = poiId;
                                    builder.attributions = attrs;

                                    Double lat = (Double)row.get(14);
                                    Double lng = (Double)row.get(15);
                                    // Both values come from required ParseDouble cells, so they
                                    // are never null at this point.
                                    builder.setLatLon(lat, lng);

                                    String url = (String)row.get(18);
                                    builder.setUrl(url);

                                    Double lat2 = (Double)row.get(16);
                                    Double lng2 = (Double)row.get(17);
                                    // The second position is only set when both of its cells are
                                    // present.
                                    if ((lat2 != null) && (lng2 != null))
                                        builder.setLatLngB(lat2, lng2);

                                    String iconUri = (String)row.get(19);
                                    // A blank icon cell falls back to a fixed resource name for
                                    // the star drawable.
                                    if (TextUtils.isEmpty(iconUri)) {
                                        iconUri = "com.albetia.smarttruckroute4.debug:drawable/ic_local_star_black_24dp";
                                    }
                                    int iconColor = Color.BLACK;
                                    try {
                                        // A color is read as a decimal int, the form exportCsv
                                        // writes, for example -16777216 for Color.BLACK. An empty
                                        // cell reaches parseInt as null, which also throws
                                        // NumberFormatException and gives black.
                                        iconColor = Integer.parseInt((String)row.get(20)); // may throw "NumberFormatException"
                                    }
                                    catch (NumberFormatException nfe) {
                                        iconColor = Color.BLACK;
                                    }
                                    long dateCreated;
                                    try {
                                        // BigDecimal accepts forms such as "1.5E3" or "1500.0",
                                        // and longValue truncates either one to 1500. An empty
                                        // cell gives null, so the current time is used.
                                        dateCreated = new BigDecimal((String)row.get(21)).longValue(); // may throw "NumberFormatException" or "NullPointerException"
                                    }
                                    catch (NumberFormatException | NullPointerException re) {
                                        dateCreated = System.currentTimeMillis();
                                    }
                                    long dateModified;
                                    try {
                                        dateModified = new BigDecimal((String)row.get(22)).longValue(); // may throw "NumberFormatException" or "NullPointerException"
                                    }
                                    catch (NumberFormatException | NullPointerException re) {
                                        // A missing or bad modified date falls back to the created
                                        // date.
                                        dateModified = dateCreated;
                                    }
                                    // Only the 26-column layout has these cells. Otherwise avoid
                                    // defaults to false and the radius to -1.0.
                                    Boolean avoid = (numColumns == 26) ? (Boolean)row.get(24) : null;
                                    avoid = (avoid == null) ? Boolean.FALSE : avoid;
                                    Double radius = (numColumns == 26) ? (Double)row.get(25) : null;
                                    radius = (radius == null) ? -1.0 : radius;

                                    ContentResolver contentResolver = getContentResolver();
                                    Uri savedFavoriteUri = TeltaVexColumns.TELTAVEX_URI;
                                    TeltaVex place = builder.build();
                                    java.lang.String notes = (String)row.get(23);
                                    boolean avoidValue = avoid;
                                    double radiusValue = radius;
                                    JSONObject wayPart = new JSONObject();
                                    if (iconUri != null) {
                                        try {
                                            wayPart.put("drawable", iconUri);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try { wayPart.put("color", iconColor); } catch (JSONException e) { e.printStackTrace(); }
                                    try { wayPart.put("dateCreated", dateCreated); } catch (JSONException e) { e.printStackTrace(); }
                                    try { wayPart.put("dateModified", dateModified); } catch (JSONException e) { e.printStackTrace(); }
                                    try { wayPart.put("notes", notes); } catch (JSONException e) { e.printStackTrace(); }
                                    try { wayPart.put("avoid", avoidValue); } catch (JSONException e) { e.printStackTrace(); }
                                    try { wayPart.put("avoid_radius", radiusValue); } catch (JSONException e) { e.printStackTrace(); }
                                    Uri nextUri = contentResolver.insert(savedFavoriteUri, place.toContentValues(wayPart.toString()));
                                    // A null URI or an id of -1 means nothing was stored, so the
                                    // row adds to neither count.
                                    if (nextUri != null && ContentUris.parseId(nextUri) != -1L) {
                                        java.lang.String wasUpdateStr = nextUri.getQueryParameter("was_update");
                                        // The provider marks a merge into an existing row with
                                        // was_update=1. Any other result counts as a new row.
                                        if ("1".equals(wasUpdateStr)) {
                                            ++updateCount;
                                        }
                                        else {
                                            ++insertCount;
                                        }
                                    }
                                }

                                // all rows processed
                                exceptionMessage = null;
                            }
                        }
                        finally {
                            csvReader.close();
                        }
                    }
                    finally {
                        is.close();
                    }
                }
            } catch (IOException ioe) {
                // Counts gathered before the exception are kept, and the message now carries the
                // I/O error text.
                exceptionMessage = getString(R.string.warning_import_csv_exception, ioe.getMessage());
            }
        }

        // The broadcast carries inserted, merged and total counts plus the message. A message that
        // is null means success.
        Intent geoplacesIntent = IntentFactory.newIntent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service", "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv", insertCount, "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_merged", updateCount)
                .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_total_rows", totalRows)
                .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_error_msg", exceptionMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(geoplacesIntent);
    }

    /// Inserts or updates a favorite and broadcasts the resulting id, place and favorite
    public final void insertFavorite(long teltaVexId, TeltaVex place, Favorite fav) {
        // The favorite is first inserted through the favorites URI. If no id comes back, the place
        // is looked up by its key and that row is flagged as a favorite. If the final row differs
        // from the caller's row, the caller's row is unflagged. The stored place is then reloaded
        // and broadcast with the id.
        ContentResolver resolver = getContentResolver();
        long resultId = -1L;
        Uri favoriteUri = TeltaVexColumns.FAVORITES_URI;
        ContentValues placeCv = place.toContentValues(fav.toJson().toString());

        Uri result;
        try {
            result = resolver.insert(favoriteUri, placeCv);
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
            return;
        }

        // The new row id is the last path segment of the returned URI. A missing or non-numeric
        // segment leaves resultId at -1 and falls through to the lookup below.
        if (result != null) { // get the id of the inserted row
            try {
                java.lang.String placeIdStr = result.getLastPathSegment();
                Objects.requireNonNull(placeIdStr);
                resultId = Long.parseLong(placeIdStr);
            } catch (NumberFormatException | NullPointerException nfe) {
                nfe.printStackTrace();
            }
        }

        // Looks up the existing row for this place by its key, reading only the id and favorite
        // columns.
        if (resultId == -1L) { // no id from the insertion; look up the existing row
            java.lang.String queryParamFav = place.getKey();
            Uri uri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                    .appendQueryParameter("PARAM_FAVORITE", queryParamFav)
                    .build();
            String[] projection = new String[] {
                    "_id",
                    "_data20"
            };
            java.lang.String selection = null;
            String[] selectionArgs = null;
            java.lang.String sortOrder = null;
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                try {
                    if (MapUtils.moveToFirstSafe(cursor)) {
                        Favorite existingFav = Favorite.fromCursor(cursor);
                        // When the favorite JSON can't be read, the first non-null _id column
                        // supplies the row id instead.
                        if (existingFav == null) {
                            java.lang.String[] allColumns = cursor.getColumnNames();
                            for (int index = 0; index < allColumns.length; ++index) {
                                if (cursor.isNull(index)) { // column has no value
                                    continue;
                                }
                                if ("_id".equals(allColumns[index])) {
                                    resultId = cursor.getLong(index);
                                    break;
                                }
                            }
                        } else {
                            resultId = existingFav.favoriteId; // return the existing ID
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // mark the found row as a favorite
            if (resultId != -1L) {
                // Marks the found row as a favorite: PARAM_FAVORITE=1 together with the favorite
                // JSON in _data20.
                uri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                        .appendPath(Long.toString(resultId))
                        .appendQueryParameter("PARAM_FAVORITE", "1")
                        .build();
                ContentValues favoriteCv = new ContentValues(1);
                favoriteCv.put("_data20", fav.toJson().toString());
                selection = null;
                selectionArgs = null;

                int count;
                try {
                    count = resolver.update(uri, favoriteCv, selection, selectionArgs);
                } catch (SQLiteFullException sqfe) {
                    IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
                    return;
                }

                // No updated row means the lookup result is not usable, so -1 is reported.
                if (count == 0) { // nothing was updated
                    resultId = -1L;
                }
            }
        }

        // If the caller edited row 12 but the favorite ended up on row 30, row 12 is updated with
        // PARAM_FAVORITE=0. The caller's row id -1 skips this step.
        if (resultId != -1L && teltaVexId != -1L && resultId != teltaVexId) {
            Uri uri = TeltaVexColumns.TELTAVEX_URI.buildUpon().appendPath(Long.toString(teltaVexId))
                    .appendQueryParameter("PARAM_FAVORITE", "0")
                    .build();

            try {
                resolver.update(uri,null,null,null);
            } catch (SQLiteFullException sqfe) {
                IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
                return;
            }
        }

        // The place is reloaded so the broadcast carries the stored values. If the row can't be
        // read, the place passed in is sent instead.
        if (resultId != -1L) {
            Cursor cursor = resolver.query(TeltaVexColumns.TELTAVEX_URI.buildUpon()
                    .appendPath(Long.toString(resultId)).build(), null, null, null, null);
            if (cursor != null) {
                try {
                    if (MapUtils.moveToFirstSafe(cursor)) {
                        place = new TeltaVex.Builder(cursor).build();
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // Receivers read a result id of -1 as failure. The favorite is echoed back unchanged
        // either way.
        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", resultId);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex", place);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", fav);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Stores the name in _data3 and the places as a JSON array in _idata1. It broadcasts an
     * HTTP-style code with the name: 200 when a row id comes back, 409 when the provider returns
     * id -2, and 500 for a null URI or id -1.
     */
    public final void insertItinerary(String name, List<TeltaVex> places, boolean overwrite) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TeltaVex place : places) {
                jsonArray.put(place.toJson());
            }
            Uri uri = TeltaVexColumns.ITINERARY_URI;
            ContentValues cv = new ContentValues(2);
            cv.put("_data3", name);
            cv.put("_idata1", jsonArray.toString());
            if (overwrite) {
                // Only set when overwriting, so a plain insert sends no value for this column at
                // all.
                cv.put("_idata3", true); // force overwriting
            }
            Uri insertUri = getContentResolver().insert(uri, cv);
            if (insertUri == null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
            }
            else {
                long id = ContentUris.parseId(insertUri);
                // -2 is the provider's marker that is reported as 409. An itinerary with this name
                // is rejected unless overwrite was set.
                if (id == -2L) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                }
                else if (id == -1L) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 500));
                }
                else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
        }
    }

    /**
     * Sends the start and the places, each tagged by its key, to a routing service. It reads back
     * the same keys in a new order and broadcasts the places in that order, leaving out the start.
     * If the request fails, nothing is broadcast. A non-200 status or bad JSON goes to the error
     * receiver.
     */
    public final void optimizeVia(TeltaVex start, List<TeltaVex> places) {
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("Action", "optimize");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject().put("id", start.getKey()).put("lat", start.position.latitude).put("lon", start.position.longitude));
            // Places are found again by key. If two places share a key, the later one replaces the
            // earlier, and only it can be returned.
            Map<java.lang.String, TeltaVex> availablePlaces = new HashMap<>(places.size());
            for (TeltaVex place : places) {
                java.lang.String id = place.getKey();
                jsonArray.put(new JSONObject().put("id", id).put("lat", place.position.latitude).put("lon", place.position.longitude));
                availablePlaces.put(id, place);
            }
            requestParams.put("Route", jsonArray);
            UrlFetcher fetcher = new UrlFetcher();
            fetcher.addUrl("https://www.routing-service.example/optimize/api.php");
            fetcher.headers.pairs.add(new UrlFetcher.NameValuePair("Content-Type", "application/x-www-form-urlencoded"));
            fetcher.post = true;
            fetcher.body = requestParams.toString();
            // Connecting gets only 500 ms, while reading the reply may take up to 60 s.
            fetcher.connectTimeout = 500;
            fetcher.readTimeout = 60000;
            fetcher.doInput = true;
            fetcher.validator = new UrlFetcher.ResponseValidator() {
                @Override
                public boolean validate(int responseCode, java.lang.String response) {
                    // Any 2xx code counts as success. The first test is already covered by the
                    // second.
                    return responseCode == HttpURLConnection.HTTP_OK ||
                            responseCode / 100 == 2;
                }
            };
            // execute blocks on the network, which is allowed here on the worker thread.
            boolean executed = fetcher.execute();

            if (executed) {
                JSONObject response = new JSONObject(fetcher.getResponse());
                // The status sits inside the JSON body as the string "200", separate from the HTTP
                // code.
                if (response.getString("status").equals("200")) {
                    jsonArray = response.getJSONArray("message");
                    int count = jsonArray.length();
                    if (count > 0) {
                        // Index 0 is taken to be the start and skipped. Sending [S, A, B] and
                        // getting back [S, B, A] broadcasts [B, A]. Keys that match no sent place
                        // are left out.
                        ArrayList<TeltaVex> waypoints = new ArrayList<>(count - 1);
                        for (int index = 1; index < count; ++index) {
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            TeltaVex place = availablePlaces.get(jsonObject.getString("id"));
                            if (place != null) {
                                waypoints.add(place);
                            }
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                                .putParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", waypoints));

                    } else {
                        // An empty order still sends a broadcast, with an empty list.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                                .putParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_geoplaces", new ArrayList<TeltaVex>()));
                    }
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.broadcast.error")
                            .putExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception",
                                    new Exception(response.getString("message"))));
                }
            }
        } catch (JSONException | NullPointerException e) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.broadcast.error")
                    .putExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e));
        }
    }

    /**
     * Looks up the place's row by key. It broadcasts the favorite and its id, or the plain row id
     * with a null favorite, or -1 and null when no row matches. No broadcast is sent when the
     * query returns no cursor.
     */
    public final void sendFavoriteByPlace(TeltaVex teltaVex) {
        Uri queryUri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                .appendQueryParameter("PARAM_FAVORITE", teltaVex.getKey())
                .build();
        String[] projection = new String[] {
                "_id",
                "_data20"
        };
        java.lang.String selection = null;
        String[] selectionArgs = null;
        java.lang.String sortOrder = null;
        Cursor cursor = getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                Favorite favorite = null;
                long favoriteId = -1L;
                if (MapUtils.moveToFirstSafe(cursor)) {
                    Favorite fav = Favorite.fromCursor(cursor);
                    // The row exists but holds no readable favorite, so only its _id is reported.
                    if (fav == null) {
                        java.lang.String[] allColumns = cursor.getColumnNames();
                        for (int index = 0; index < allColumns.length; ++index) {
                            if (cursor.isNull(index)) { // column has no value
                                continue;
                            }
                            if ("_id".equals(allColumns[index])) {
                                favoriteId = cursor.getLong(index);
                                break;
                            }
                        }
                    } else {
                        favorite = fav;
                        favoriteId = favorite.favoriteId;
                    }
                }
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", favoriteId);
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as sendFavoriteByPlace, but the reply carries the caller's adapter position
     * instead of a row id. The favorite is null when none is stored.
     */
    public final void sendFavoriteAtPosition(TeltaVex teltaVex, int adapterPosition) {
        Uri queryUri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                .appendQueryParameter("PARAM_FAVORITE", teltaVex.getKey())
                .build();
        String[] projection = new String[] {
                "_id",
                "_data20"
        };
        java.lang.String selection = null;
        String[] selectionArgs = null;
        java.lang.String sortOrder = null;
        Cursor cursor = getContentResolver().query(queryUri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                Favorite favorite = null;
                if (MapUtils.moveToFirstSafe(cursor)) {
                    Favorite fav = Favorite.fromCursor(cursor);
                    if (fav == null) {
                        java.lang.String[] allColumns = cursor.getColumnNames();
                        for (int index = 0; index < allColumns.length; ++index) {
                            if (cursor.isNull(index)) { // column has no value
                                continue;
                            }
                            if ("_id".equals(allColumns[index])) {
                                cursor.getLong(index);
                                break;
                            }
                        }
                    } else {
                        favorite = fav;
                    }
                }
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_adapter_position", adapterPosition);
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The COUNT path returns one row whose first column is the number of favorites. No broadcast
     * is sent if the cursor is null or empty.
     */
    public final void sendFavoritesCount() {
        long id = -1;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(TeltaVexColumns.FAVORITES_URI, "COUNT");
            String[] projection = null;
            java.lang.String selection = null;
            String[] selectionArgs = null;
            java.lang.String sortOrder = null;
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                id = cursor.getLong(0);

                Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_count", id);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /// Caches the favorites inside the given bounds and broadcasts their count
    public final void queryInBounds(LatLonBounds bounds) {
        // The box is sent as four query parameters taken from the southwest and northeast corners.
        // For example, corners (10, 20) and (11, 21) give south 10, west 20, north 11 and east 21.
        Uri uri = TeltaVexColumns.FAVORITES_URI.buildUpon()
                .appendPath("in_bounds")
                .appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))
                .appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))
                .appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))
                .appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))
                .build();
        String[] projection = null;
        java.lang.String selection = null;
        String[] selectionArgs = null;
        java.lang.String sortOrder = null;
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            try {
                // The list is built before taking the lock, so the lock is held only for the swap.
                List<PlaceFavorite> latestCache = new ArrayList<>();
                if (MapUtils.moveToFirstSafe(cursor)) {
                    do {
                        TeltaVex place = new TeltaVex.Builder(cursor).build();
                        Favorite fav = Favorite.fromCursor(cursor);
                        latestCache.add(new PlaceFavorite(place, fav));
                    } while (cursor.moveToNext());
                }

                synchronized (CACHE_LOCK) {
                    // The old list is emptied before being replaced, so stale entries never stay
                    // visible through a reference that someone kept.
                    if (cachedFavoritesInBounds != null) {
                        cachedFavoritesInBounds.clear();
                    }
                    cachedFavoritesInBounds = latestCache;
                }

                Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                // The count sent is the cursor's row count, which matches the size of the list
                // just published.
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_in_bounds_count", cursor.getCount());
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as sendFavoritesCount, applied to the history count.
     */
    public final void sendHistoryCount() {
        long id = -1;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(TeltaVexColumns.HISTORY_URI, "COUNT");
            String[] projection = null;
            java.lang.String selection = null;
            String[] selectionArgs = null;
            java.lang.String sortOrder = null;
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                id = cursor.getLong(0);

                Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
                resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_count", id);
                LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /// Download favorites from Google Drive if newer than local and upload local favorites
    public final void syncFromDrive() {
        // DriveHelper.errorCode and errorMessage are static values read after Drive calls. They
        // are put in first as they stand and overwritten once the calls have run. Without a Drive
        // service, the reply carries a sign-in intent and the stored remote time is reset.
        final Drive driveService = DriveHelper.getDriveService(this);

        // Intent results will be broadcast
        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);

        if (driveService == null) {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build());

            // A receiver can start this intent to ask the user for the drive.file scope, then
            // queue sync again.
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_pending_intent", signInClient.getSignInIntent());
            SettingsPrefs.setFavoritesDotWayModifiedDate(this, -1L);
        }
        else {
            final java.lang.String filename = "favorites2.way";
            downloadFavoritesFile(driveService, filename);

            // The download's boolean result is ignored and only the error code decides. An
            // up-to-date local copy, where the download returns false, is therefore still
            // uploaded.
            if (DriveHelper.errorCode == 0) { // no errors downloading
                uploadFavorites(driveService);
            }
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
            resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Value 1 selects the older file, which downloadFavoritesFile always searches for by name and
     * imports with no date check. Every other value selects the newer file.
     */
    public final void handleSyncDown(int filetype) {
        final java.lang.String filename;
        switch (filetype) {
            case 1:
                filename = "favorites.way";
                break;
            case 2:
            default:
                filename = "favorites2.way";
                break;
        }

        // Without a Drive service nothing is downloaded, and the broadcast just carries whatever
        // DriveHelper currently holds.
        Drive driveService = DriveHelper.getDriveService(this);
        if (driveService != null) {
            downloadFavoritesFile(driveService, filename);
        }

        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    public final void handleSyncUp() {
        // Unlike syncFromDrive, a missing service produces no sign-in intent here, only the
        // current Drive error values.
        final Drive driveService = DriveHelper.getDriveService(this);
        if (driveService != null) {
            uploadFavorites(driveService);
        }

        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api", true);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code", DriveHelper.errorCode);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_message", DriveHelper.errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /// Sets or clears the favorite of a stored place and broadcasts the result
    public final void handleUpdateFavorite(long id, Favorite favorite) {
        // With a null favorite the row gets PARAM_FAVORITE=0 and no values. Otherwise it gets
        // PARAM_FAVORITE=1 with the favorite JSON in _data20. The reply carries the id when at
        // least one row changed, and -1 when none did.
        Uri uri;
        ContentValues contentValues = null;
        if (favorite == null) { // remove favorite
            uri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                    .appendPath(Long.toString(id))
                    .appendQueryParameter("PARAM_FAVORITE", "0")
                    .build();
        }
        else { // set favorite
            uri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                    .appendPath(Long.toString(id))
                    .appendQueryParameter("PARAM_FAVORITE", "1")
                    .build();

            contentValues = new ContentValues(1);
            contentValues.put("_data20", favorite.toJson().toString());
        }

        int count;
        try {
            count = getContentResolver().update(uri, contentValues, null, null);
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
            return;
        }

        // Broadcast the results
        Intent resultIntent = new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        // Zero or fewer updated rows are reported as -1, the same failure value insertFavorite
        // uses.
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", (count <= 0) ? -1L : id);
        resultIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /// Inserts a `TeltaVex` into the history and optionally reports its id
    public final void insertHistory(TeltaVex place, Long requestCode) {
        // The place is stored with no favorite JSON, and a reply is broadcast only when the caller
        // gave a request code. A NullPointerException, including the one from a URI with no last
        // segment, goes to the error receiver and no reply is sent.
        Uri uri = TeltaVexColumns.TELTAVEX_URI;
        ContentValues placeCv = place.toContentValues(null);
        try {
            Uri result = getContentResolver().insert(uri, placeCv);
            if (requestCode != null && result != null) {
                long placeId = -1L;
                try {
                    java.lang.String placeIdStr = result.getLastPathSegment();
                    Objects.requireNonNull(placeIdStr);
                    // A non-numeric segment leaves placeId at -1, which is still sent with the
                    // request code.
                    placeId = Long.parseLong(placeIdStr);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_teltavex_id", placeId)
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", requestCode.longValue()));
            }
        } catch (SQLiteFullException | NullPointerException sqfe) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.broadcast.error")
                    .putExtra("com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe));
        }
    }

    /**
     * With no id, the itinerary is found by name through "_data3 = ?" and keeps that name. With an
     * id, it is found by id and renamed. Either way the reply is 409 when no row changed and 200
     * otherwise.
     */
    public final void updateItinerary(Long id, java.lang.String name, List<TeltaVex> places) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (TeltaVex place : places) {
                jsonArray.put(place.toJson());
            }
            ContentValues cv = new ContentValues(1);
            cv.put("_idata1", jsonArray.toString());

            if (id == null) {
                Uri uri = TeltaVexColumns.ITINERARY_URI;
                int updates = getContentResolver().update(uri, cv, "_data3 = ?", new String[] { name });
                if (updates == 0) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                }
                else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
                }
            }
            else {
                // The name is only written when the row is found by id. The by-name path uses the
                // name as its match key.
                cv.put("_data3", name);
                Uri uri = TeltaVexColumns.ITINERARY_URI.buildUpon().appendPath(Long.toString(id)).build();
                int updates = getContentResolver().update(uri, cv, null, null);
                if (updates == 0) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 409));
                }
                else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_label", name)
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_itinerary_code", 200));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
        }
    }

    /**
     * PARAM_FAVORITE=0 on the collection URI, with no selection, clears the flag on every place
     * row.
     */
    public final void removeFavorites() {
        Uri uri = TeltaVexColumns.TELTAVEX_URI.buildUpon()
                .appendQueryParameter("PARAM_FAVORITE", "0")
                .build();
        try {
            getContentResolver().update(uri, null, null, null);
        } catch (SQLiteFullException sqfe) {
            IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error", "com.albetia.smartbusroute4.broadcast.error.extra_error_exception", sqfe, LocalBroadcastManager.getInstance(this));
        }
    }

    /**
     * The older "favorites.way" is always found by name and imported without a date check. The
     * newer file is found by stored id or by search, and imported only when its remote time is
     * newer than the stored one. A missing folder or file returns false, and nothing is created.
     */
    public final boolean downloadFavoritesFile(Drive driveService, java.lang.String filename) {
        boolean parseFilesAsTextJSON = "favorites.way".equals(filename);

        final File file;
        if (parseFilesAsTextJSON) {
            file = null;
        }
        else {
            CharacterStyle spanSize = SettingsPrefs.largeSizeSpan;
            SharedPreferences appPrefs = MapUtils.getAppPreferences(this);
            java.lang.String fileDriveId = appPrefs.getString("FAVORITES_DOT_WAY_ENCODED_DRIVE_ID", null);

            File gFile = null;
            if (fileDriveId != null) {
                if (!fileDriveId.startsWith("DriveId:")) { // its a Google drive "id"
                    gFile = DriveHelper.getFileById(driveService, fileDriveId);
                }
                else {// its an encoded Google drive "DriveId" string
                    DriveId driveId = DriveId.decodeFromString(fileDriveId);
                    java.lang.String fileId = driveId.getResourceId();

                    if (fileId != null) {
                        gFile = DriveHelper.getFileById(driveService, fileId);

                        if (gFile != null) {
                            SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, fileId);
                        }
                    }
                }
            }
            file = gFile;
        }
        // Reached for the older file, or when the stored id could not be used.
        if (file == null) {
            List<File> folders = DriveHelper.findFolders(driveService, "SmartBusRoute", null);
            final File folder;
            switch (folders.size()) {
                case 0:
                    return false;
                case 1:
                    folder = folders.get(0);
                    break;
                default: // more than one folder found
                    folder = folders.get(0);
                    break;
            }

            List<File> files = DriveHelper.findFiles(driveService, filename,
                    "application/vnd.albetia-smartbusroute.way+json", folder);
            final File newRemoteFile;
            switch (files.size()) {
                case 0:
                    return false;
                case 1:
                    newRemoteFile = files.get(0);
                    break;
                default: // more than one file found
                    newRemoteFile = files.get(0);
                    break;
            }

            // Only the newer file's id is remembered. The older one is searched for by name each
            // time.
            if (!parseFilesAsTextJSON) {
                SettingsPrefs.setFavoritesDotWayEncodedDriveId(this, newRemoteFile.getId());
            }

            if (parseFilesAsTextJSON) {
                java.lang.String json = DriveHelper.readFileContent(driveService, newRemoteFile);
                return !TextUtils.isEmpty(json) && importFromJson(json);
            }
            else {
                // When the remote time is missing, the current time is used, which counts as newer
                // than any earlier stored time.
                long modifiedDate = System.currentTimeMillis();
                DateTime remoteModifiedDate = newRemoteFile.getModifiedTime();
                if (remoteModifiedDate != null) {
                    modifiedDate = remoteModifiedDate.getValue();
                }
                long localModifiedDate = -1L;
                try {
                    // A preference stored under another type throws ClassCastException. It is
                    // treated like "no stored time" (-1), which makes any remote file count as
                    // newer.
                    localModifiedDate = MapUtils.getAppPreferences(this).getLong("FAVORITES_DOT_WAY_MODIFIED_DATE", -1L);
                } catch (ClassCastException ignored) {
                }
                // Content is imported only when the remote modified time is newer than the stored
                // one. The stored time is written only after a successful import, so a failed
                // read or import is retried on a later sync.
                if (modifiedDate != -1L && modifiedDate > localModifiedDate) {
                    java.lang.String json = DriveHelper.readFileContent(driveService, newRemoteFile);
                    boolean imported = !TextUtils.isEmpty(json) && importFromJson(json);
                    if (imported) {
                        SettingsPrefs.setFavoritesDotWayModifiedDate(this, modifiedDate);
                    }
                    return imported;
                }
                return false; // the local copy is not older
            }
        }
        else {
            // Same rule for a file found by stored id. For example, a stored time of 1000 and a
            // remote time of 1500 imports, while a remote time of 1000 returns false.
            long modifiedDate = System.currentTimeMillis();
            DateTime remoteModifiedDate = file.getModifiedTime();
            if (remoteModifiedDate != null) {
                modifiedDate = remoteModifiedDate.getValue();
            }
            long localModifiedDate = -1L;
            try {
                localModifiedDate = MapUtils.getAppPreferences(this).getLong("FAVORITES_DOT_WAY_MODIFIED_DATE", -1L);
            } catch (ClassCastException ignored) {
            }
            if (modifiedDate != -1L && modifiedDate > localModifiedDate) {
                java.lang.String json = DriveHelper.readFileContent(driveService, file);
                boolean imported = !TextUtils.isEmpty(json) && importFromJson(json);
                if (imported) {
                    SettingsPrefs.setFavoritesDotWayModifiedDate(this, modifiedDate);
                }
                return imported;
            }
            return false; // the local copy is not older
        }
    }

    /**
     * Pairs a place with its favorite for the in-bounds cache. favorite is null when the row has
     * no readable favorite JSON.
     */
    public static class PlaceFavorite {
        public final TeltaVex place;
        public final Favorite favorite;

        public PlaceFavorite(TeltaVex place, Favorite favorite) {
            this.place = place;
            this.favorite = favorite;
        }
    }

}
