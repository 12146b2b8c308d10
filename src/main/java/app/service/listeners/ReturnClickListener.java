package app.service.listeners;

import android.content.Intent;
import android.view.View;

import com.albetia.smarttruckroute4.SplashActivity;
import com.albetia.smarttruckroute4.services.RouteUpdateService;

/**
 * The return button of the navigation action panel: brings the app back to the front, as the
 * service notification does.
 */
public class ReturnClickListener implements View.OnClickListener {
    public final RouteUpdateService service;

    public ReturnClickListener(RouteUpdateService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from it. The MAIN and LAUNCHER pair makes this the same intent the launcher
        // sends.
        service.startActivity(new Intent(service, SplashActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
