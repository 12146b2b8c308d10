package app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.JsonReader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.UrlFetcher;
import app.route.map.MapUtils;

import java.io.IOException;
import java.util.List;

/**
 * Small static helpers shared by the services, fragments and listeners: service and result
 * intents, broadcast filters, boolean preference writes, dialog builders, request parameters.
 */
public final class IntentFactory {

    /**
     * Intent for a JobIntentService with the given action.
     */
    public static Intent createIntent(final Context context, final Class<?> serviceClass, final String action) {
        // Explicit intent: the component is fixed, so only serviceClass receives it.
        return new Intent(context, serviceClass).setAction(action);
    }

    /**
     * Intent for a JobIntentService with the given action and one string extra.
     */
    public static Intent createIntent(final Context context, final Class<?> serviceClass, final String action,
                                      final String key, final String value) {
        return createIntent(context, serviceClass, action).putExtra(key, value);
    }

    /**
     * Result broadcast carrying two int extras.
     */
    public static Intent newIntent(final String action, final String key, final int value,
                                   final String key2, final int value2) {
        return new Intent(action).putExtra(key, value).putExtra(key2, value2);
    }

    public static IntentFilter createFilter(final String action) {
        return new IntentFilter(action);
    }

    /**
     * Reads a Parcelable extra of the given class; the typed lookup is used where the platform has
     * it.
     */
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelable(final Class<T> cls, final Intent intent, final String key) {
        // The typed getParcelableExtra(String, Class) exists only from API 33; older releases use
        // the untyped call.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(key, cls);
        }
        // A missing extra gives null; an extra of another class makes cast throw
        // ClassCastException.
        return cls.cast(intent.getParcelableExtra(key));
    }

    /**
     * Writes one boolean to the app's default preferences.
     */
    public static void putBoolean(final Context context, final String key, final boolean value) {
        // apply() writes to disk in the background, but readers of the same preferences see the
        // value at once.
        MapUtils.getAppPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static StringBuilder newBuilder(final String start) {
        return new StringBuilder(start);
    }

    public static String concat(final String first, final String second) {
        // A null part is appended as the text "null".
        return first + second;
    }

    /**
     * Dialog builder with the given string as its message.
     */
    public static AlertDialog.Builder createAlertBuilder(final Context context, final int messageRes) {
        return new AlertDialog.Builder(context).setMessage(messageRes);
    }

    /**
     * Dialog builder with the given string as its title, leaving room for items or a message.
     */
    public static AlertDialog.Builder createAlertBuilderWithTitle(final Context context, final int titleRes) {
        return new AlertDialog.Builder(context).setTitle(titleRes);
    }

    /**
     * Shows the drawable tinted with the given color in the image view.
     */
    public static void setTintedImage(final int color, final Activity activity, final int drawableRes,
                                      final ImageView imageView) {
        imageView.setImageDrawable(MapUtils.getTintedDrawable(activity, drawableRes, color));
    }

    public static void setClickListeners(final View root, final int id1, final View.OnClickListener listener1,
                                         final int id2, final View.OnClickListener listener2) {
        // findViewById gives null for an id not under root, and the call then throws
        // NullPointerException.
        root.findViewById(id1).setOnClickListener(listener1);
        root.findViewById(id2).setOnClickListener(listener2);
    }

    public static void showPoiCategoryLabel(final Context context, final int labelRes, final TextView label) {
        label.setText(context.getString(labelRes));
    }

    public static String messageWithUri(final String message, final Uri uri) {
        // A null uri is appended as the text "null".
        return message + uri;
    }

    /**
     * Reads the next JSON value into the content values under the given key.
     */
    public static void readInto(final JsonReader reader, final ContentValues contentValues, final String key)
            throws IOException {
        // Numbers are read as long, so a fractional value makes nextLong throw
        // NumberFormatException. Every other token goes through nextString, which throws
        // IllegalStateException on null, arrays and objects.
        switch (reader.peek()) {
            case BOOLEAN:
                contentValues.put(key, reader.nextBoolean());
                break;
            case NUMBER:
                contentValues.put(key, reader.nextLong());
                break;
            default:
                contentValues.put(key, reader.nextString());
                break;
        }
    }

    public static void addParam(final String key, final String value, final List<UrlFetcher.NameValuePair> params) {
        params.add(new UrlFetcher.NameValuePair(key, value));
    }

    /**
     * Adds the last parameter and runs the request; true when it succeeded.
     */
    public static boolean addParamAndExecute(final String key, final String value,
                                             final List<UrlFetcher.NameValuePair> params, final UrlFetcher fetcher) {
        addParam(key, value, params);
        // The parameter stays in params even when the request fails.
        return fetcher.execute();
    }

    /**
     * Broadcasts an exception locally under the given action and extra.
     */
    public static void sendErrorBroadcast(final String action, final String key, final Exception exception,
                                          final LocalBroadcastManager broadcastManager) {
        // The exception travels as a Serializable extra, and the broadcast stays inside this
        // process.
        broadcastManager.sendBroadcast(new Intent(action).putExtra(key, exception));
    }
}
