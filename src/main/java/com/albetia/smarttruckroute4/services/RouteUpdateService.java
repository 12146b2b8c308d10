package com.albetia.smarttruckroute4.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.SplashActivity;

import app.settings.SettingsPrefs;
import app.service.listeners.ActionPanelTouchListener;
import app.service.listeners.ReturnClickListener;
import app.service.listeners.VolumeToggleClickListener;
import app.route.map.MapUtils;

/**
 * Service that passes location updates on to the route analysis and, while the app is in the
 * background, keeps a foreground notification and an optional action panel overlay.
 */

public class RouteUpdateService extends Service {

    /** Denotes if service is in the foreground or not */
    public boolean isForeground = false;
    /** Denotes bubble panel overlay instance */
    public View actionPanelView;
    /** Denotes bubble panel overlay properties */
    public WindowManager.LayoutParams actionPanelParams;

    /** Shared flag, written under {@link #LOCK} */
    public static boolean running;
    /** Lock guarding {@link #running} */
    public static final Object LOCK = new Object();
    public static void setRunning(final boolean isRunning) {
        synchronized (RouteUpdateService.LOCK) {
            running = isRunning;
        }
    }


    public final class RouteUpdateBinder extends Binder {

        /**
         * Register a custom {@link BroadcastReceiver} to receive real-time location changes
         */
        public void registerLocationReceiver() {
            final RouteUpdateService service = RouteUpdateService.this;
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.albetia.smartbusroute4.services.broadcast.location_update_service");
            LocalBroadcastManager.getInstance(service)
                .registerReceiver(service.locationReceiver, filter);
        }

        /**
         * Process {@link Location} data and run the route analysis
         *
         * @param location latest {@link Location}; ignored when null
         */
        public void updateLocation(final Location location) {
            if (location != null) {
                analyzeLocation(RouteUpdateService.this, location);
            }
        }

        public RouteUpdateService getService() {
            return RouteUpdateService.this;
        }
    }

    /* [Subscriber] Triggers route analyzer using latest location and runs everything else
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only this action is handled; the same action string is the one
            // registerLocationReceiver filters on, so both must change together.
            if ("com.albetia.smartbusroute4.services.broadcast.location_update_service".equals(action)) {
                // A missing event extra yields -1, which matches no case and falls through to
                // default, so the intent is dropped.
                final int event = intent.getIntExtra(
                    "com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_event", -1);
                switch (event) {
                    case 18:
                        /* Location update */
                        final Location mylocation = intent
                            .getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.location_update_service.extra_location");
                        // An event 18 intent without a location parcel is ignored rather than
                        // analysed.
                        if (mylocation != null) {
                            analyzeLocation(RouteUpdateService.this, mylocation);
                        }
                        break;
                    case 23:
                        /* Bring up notification and panel while the app is in the background */
                        if (!isForeground && !Application.isInForeground() && Application.isTrackingEnabled()) {
                            startNotificationAndPanel();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return new RouteUpdateBinder();
    }

    @Override
    public void onCreate() {
        startNotificationAndPanel();
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flag, final int startId) {
        startNotificationAndPanel();
        return super.onStartCommand(intent, flag, startId);
    }

    public static void analyzeLocation(final RouteUpdateService service, final Location location) {
        // The two branches are mutually exclusive; when service and app agree on foreground state
        // nothing changes and only the analysis below runs.
        if (!service.isForeground && !Application.isInForeground()) {
            // Make service run over app (i.e. notification + bubble panel)
            service.startNotificationAndPanel();
        } else if (service.isForeground && Application.isInForeground()) {
            // Remove service from app when app goes in the foreground
            service.stopForeground(true);
            // The overlay is removed together with the notification so no panel stays on screen
            // over the app's own UI.
            service.removeActionPanel();
            // Clearing the flag lets a later background update bring the notification and panel
            // back.
            service.isForeground = false;
        }
        // Trigger route analysis using latest location
        final Context context = service.getApplicationContext();
        final Intent analyze = new Intent(context, AnalyzeJobIntentService.class)
            .setAction("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.action.analyze")
            .putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_location", location)
            .putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_auto_remove_via",
                // Specifies auto remove waypt via from route setting
                SettingsPrefs.isAutoRemoveViaEnabled(service));
        // Specifies find and display mile marker if any option
        boolean findMileMarker = false;
        // A preference stored under this key with a non-boolean type throws ClassCastException;
        // the option then stays off instead of failing the update.
        try {
            findMileMarker = MapUtils.getAppPreferences(service)
                .getBoolean("PREFS_SHOW_MILE_MARKER_DURING_NAV", false);
        } catch (ClassCastException e) {
        }
        analyze.putExtra("com.albetia.smartbusroute4.services.broadcast.analyze_intent_service.extra.param_find_mile_marker",
            findMileMarker);
        // Every analysis request shares this job id, so all of them are queued onto the same job
        // for AnalyzeJobIntentService.
        JobIntentService.enqueueWork(context, AnalyzeJobIntentService.class, 2147469647, analyze);
    }

    /**
     * Remove bubble sprite action panel items from attached view tree
     */
    @SuppressWarnings("ConstantConditions")
    public final void removeActionPanel() {
        // The shared running flag is cleared whenever the panel is taken down, even when no view
        // was attached.
        setRunning(false);
        if (this.actionPanelView != null) {
            final WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (window != null) {
                window.removeView(this.actionPanelView);
            }
            // Nulling the view lets startNotificationAndPanel inflate a new panel next time, since
            // it only adds one while the field is null.
            this.actionPanelView = null;
        }
        this.actionPanelParams = null;
    }

    /*
     * Puts the service in the foreground with its notification and, if enabled and allowed,
     * shows the action panel overlay
     */
    public final void startNotificationAndPanel() {
        // Define specific channel for devices running Android Oreo (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id carries a ".2" suffix and the old id is deleted below, so users see
            // only the current channel and its low-importance, silent settings.
            final NotificationChannel channel = new NotificationChannel(
                "com.albetia.smartbusroute4.2",
                getString(R.string.app_channel_name), // Channel user visible name
                NotificationManager.IMPORTANCE_LOW    // Channel importance level
            );
            channel.setDescription(getString(R.string.app_channel_description));
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel and drop the old one
            final NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating an existing channel again is allowed, so this runs safely on every
                // call.
                manager.createNotificationChannel(channel);
                manager.deleteNotificationChannel("com.albetia.smartbusroute4");
            }
        }
        // Intent on notification opens main activity
        final Intent activity = new Intent(this, SplashActivity.class)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, updating its extras
        // on each call rather than adding new ones.
        final PendingIntent openActivity = PendingIntent.getActivity(this,
            0, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder =
            new NotificationCompat.Builder(RouteUpdateService.this,
                    "com.albetia.smartbusroute4.2");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("v" + MapUtils.getAppVersionLabel(this));
        builder.setContentIntent(openActivity);          // Opens main activity when clicked
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setShowWhen(false);
        // startForeground is called on every start path, including onCreate and each
        // onStartCommand, reposting notification 1337 each time.
        startForeground(1337, builder.build());
        this.isForeground = true;

        boolean actionPanelEnabled = false;
        try {
            // Same guard as the mile marker option: a wrongly typed stored value leaves the panel
            // disabled.
            actionPanelEnabled = MapUtils.getAppPreferences(this).getBoolean("PREFS_ACTION_PANEL", false);
        } catch (ClassCastException e) {
        }
        // Display bubble panel action item via tap/touch listener on top of foreground service
        if (actionPanelEnabled && MapUtils.canDrawOverlays(this)
            && this.actionPanelView == null) {
            setRunning(false);
            final WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (window != null) {
                this.actionPanelView = LayoutInflater.from(RouteUpdateService.this)
                    .inflate(R.layout.content_action_panel,
                        new TableRow(RouteUpdateService.this), false);
                // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older releases
                // use TYPE_SYSTEM_ALERT.
                final int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath while the panel
                // still receives touches.
                this.actionPanelParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,  // Set view width
                    ViewGroup.LayoutParams.WRAP_CONTENT,  // Set view height
                    type, // System overlay view type
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                );
                // Retrieve preference of overlay position x,y and display at last saved position
                final Point position = SettingsPrefs.getNavPanelPoint(this,
                    "ACTION_PANEL_OVERLAY_KEY");
                // -1 in either coordinate means no saved position, so the window manager's default
                // placement is kept.
                if (position.x != -1 && position.y != -1) {
                    this.actionPanelParams.x = position.x;
                    this.actionPanelParams.y = position.y;
                }
                // The view is attached before the listeners are bound; the drag listener then
                // moves it by updating these params through the window manager.
                window.addView(this.actionPanelView, this.actionPanelParams);
                final ImageView gripper = this.actionPanelView
                    .findViewById(R.id.action_panel_container_gripper);
                gripper.setImageDrawable(MapUtils.getTintedDrawable(this,
                    R.drawable.vec_ic_drag_vertical, ContextCompat.getColor(this, R.color.colorWhite)));
                final ImageView claim = this.actionPanelView.findViewById(R.id.action_panel_return);
                claim.setImageDrawable(MapUtils.getTintedDrawable(this,
                    R.drawable.vec_ic_keyboard_return, ContextCompat.getColor(this,
                        R.color.colorWhite)));
                claim.setOnClickListener(new ReturnClickListener(this));
                final ImageView mute = this.actionPanelView.findViewById(R.id.action_panel_mute);
                // The mute icon is tinted disabled when text-to-speech is off, so its initial look
                // matches the current setting.
                mute.setImageDrawable(MapUtils.getTintedDrawable(this, R.drawable.vec_ic_volume_up,
                    ContextCompat.getColor(this, (!SettingsPrefs.isTtsEnabled(this))
                        ? R.color.colorDisabled : R.color.colorWhite)));
                mute.setOnClickListener(new VolumeToggleClickListener(this));
                final View touch = this.actionPanelView.findViewById(R.id.action_panel_container);
                // Set the position of the View via layout params using an Overlay touch listener
                touch.setOnTouchListener(new ActionPanelTouchListener(this, window));
            }
        }
    }

    /**
     * Release runtime resources used by the service
     */
    public final void releaseResources() {
        // Unregistering runs even if the binder never registered the receiver.
        LocalBroadcastManager.getInstance(RouteUpdateService.this)
            .unregisterReceiver(this.locationReceiver);
        // Handle removing the foreground service notification when activity is active in UI
        if (this.isForeground && Application.isInForeground()) {
            stopForeground(true);
            this.isForeground = false;
        }
        // Remove the action panel overlay
        removeActionPanel();
    }
}
