/*
 * Toggles the route service's shared running flag when the volume button is tapped, but only while
 * text-to-speech is enabled in settings. After flipping the flag, it swaps the button icon to a
 * white-tinted volume-off or volume-up image. It then either speaks a silent utterance or
 * broadcasts a request to repeat the navigation info.
 */
package app.service.listeners;

import android.content.Context;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;

import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

public class VolumeToggleClickListener implements View.OnClickListener {
    public final RouteUpdateService service;

    public VolumeToggleClickListener(RouteUpdateService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        if (SettingsPrefs.isTtsEnabled(context)) {
            boolean isRunning;
            // The flag is read under the service's LOCK, and setRunning is called after that lock
            // is released, so the read and the write are separate steps.
            synchronized (RouteUpdateService.LOCK) {
                isRunning = RouteUpdateService.running;
            }
            boolean nextRunning = !isRunning;
            RouteUpdateService.setRunning(nextRunning);
            ImageView toggle = (ImageView) v;
            RouteUpdateService service = this.service;
            toggle.setImageDrawable(MapUtils.getTintedDrawable(service,
                    nextRunning?R.drawable.vec_ic_volume_off:R.drawable.vec_ic_volume_up,
                    ContextCompat.getColor(service, R.color.colorWhite)));
            // A true new value leads to silence of zero length; a false one asks the route
            // service, through a local broadcast, to repeat its navigation info.
            if (nextRunning) {
                TextToSpeechService.speakSilence(this.service, 0L, 0);
            }
            else LocalBroadcastManager.getInstance(this.service).sendBroadcast(new Intent("com.albetia.smartbusroute4.services.broadcast.route_update_service")
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.route_update_service.extra_repeat_nav_info", true));
        }
    }
}
