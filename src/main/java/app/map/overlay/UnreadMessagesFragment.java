package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.fragment.app.FragmentActivity;
import androidx.core.app.JobIntentService;
import androidx.appcompat.app.AlertDialog;
import androidx.annotation.Nullable;

import androidx.core.app.NotificationManagerCompat;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;

import app.settings.SettingsPrefs;
import app.route.map.MapUtils;
import app.util.IntentFactory;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UnreadMessagesFragment
    extends MapShapesFragment
{
    @Nullable
    public UnreadListener listener2;

    @Nullable
    public Cursor unreadCursor;

    @NonNull
    public final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            final String extra_result_id =
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_id";
            if (!"com.albetia.smartbusroute4.services.broadcast.firebase_intent_service".equals(action) ||
                !intent.hasExtra(extra_result_id) ||
                intent.getLongExtra(extra_result_id, -1L) == -1L)
            {
                return;
            }

            String fromHeader = intent.getStringExtra(
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_from"
            );

            final long messageTimestamp = intent.getLongExtra(
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_sent_time",
                -1L
            );

            @Nullable
            final String data = intent.getStringExtra(
                "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_data"
            );
            final String json = data == null ? "" : data;

            String tt_message;
            try {
                final JSONObject obj = new JSONObject(json);
                tt_message = obj.getString("tt_message");
            } catch (final JSONException e) {
                e.printStackTrace();
                tt_message = "";
            }

            final String[] highlights;
            if (fromHeader != null) {
                final String fcmTopic = fromHeader.replaceFirst("/topics/", "");

                switch (fcmTopic) {
                    case "YOUR_FCM_SENDER_ID": {
                        fromHeader = getString(R.string.action_support);
                        highlights = new String[] { tt_message };
                        break;
                    }
                    case "com.albetia": {
                        fromHeader = getString(R.string.app_name);
                        highlights = new String[] { fromHeader, tt_message };
                        break;
                    }
                    case "com.albetia.smartbusroute4":
                    default: {
                        fromHeader = getString(R.string.app_name);
                        highlights = new String[] { tt_message };
                        break;
                    }
                }
            } else {
                highlights = new String[] { tt_message };
            }

            final CharSequence text;
            if (messageTimestamp != -1L) {
                final Date messageDate = new Date(messageTimestamp);
                final DateFormat dateFormat = MapUtils.getDateTimeFormat(context,
                        SettingsPrefs.isShowTimezone(context));

                text = MapUtils.highlightAllText(
                    getString(R.string.warning_fcm_global_alerts, dateFormat.format(messageDate), fromHeader, tt_message),
                    highlights,
                    new StyleSpan(Typeface.BOLD));
            } else {
                text = MapUtils.highlightAllText(
                    getString(R.string.warning_fcm_global_alerts_no_sent_time, fromHeader, tt_message),
                    highlights,
                    new StyleSpan(Typeface.BOLD));
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.action_dismiss, null);
            final View messageView = builder.show().findViewById(android.R.id.message);
            if (messageView instanceof TextView) {
                Linkify.addLinks((TextView) messageView, Linkify.ALL);
            }
        }
    };

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        try {
            listener2 = (UnreadListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement FCMLayerMapFragment.FCMLayerMapFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        LoaderManager.getInstance(this).destroyLoader(3);

        super.onDestroyView();

        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(unreadReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener2 = null;
    }

    public int getUnreadCount() {
        return unreadCursor != null ? unreadCursor.getCount() : 0;
    }

    public void refreshUnreadCount() {
        final Context context = getContext();
        if (context != null) {
            if (unreadCursor != null && MapUtils.moveToFirstSafe(unreadCursor)) {
                final long id = unreadCursor.getLong(unreadCursor.getColumnIndexOrThrow("_id"));
                final Context applicationContext = context.getApplicationContext();
                final Intent intent = IntentFactory.createIntent(applicationContext, FirebaseJobIntentService.class,
                    "com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.action.query_unread_message");
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.param_id",
                    id);
                JobIntentService.enqueueWork(applicationContext, FirebaseJobIntentService.class, 2147481647, intent);

                NotificationManagerCompat.from(context.getApplicationContext()).cancel("com.albetia.smartbusroute4", 1338);
            } else {
                FirebaseJobIntentService.sendEmptyResultBroadcast(context);
            }
        }
    }

    public interface UnreadListener {
        void onUnreadCountChanged(final int count);
    }
}
