/*
 * Receives a messaging token and, when it differs from the token stored in the app preferences,
 * queues a job to save it.
 */
package app.service.listeners;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.albetia.smarttruckroute4.services.FirebaseJobIntentService;

import java.lang.ref.WeakReference;

import app.route.map.MapUtils;

public final class FirebaseTokenSuccessListener implements OnSuccessListener {
    public final WeakReference contextReference;

    public FirebaseTokenSuccessListener(WeakReference contextReference) {
        this.contextReference = contextReference;
    }

    @Override
    public void onSuccess(Object o) {
        String token = (String) o;
        if (!TextUtils.isEmpty(token)) {
            // The context is held only weakly; if it has already been collected, the token is
            // dropped without saving.
            Context context = (Context) contextReference.get();
            if (context != null) {
                String savedToken = MapUtils.getAppPreferences(context).getString("FIREBASE_INSTANCE_ID_TOKEN", null);
                if (!token.equals(savedToken)) {
                    FirebaseJobIntentService.enqueueTokenSave(context, token);
                }
            }
            // The reference is cleared after any non-empty token, so later callbacks on this
            // instance find no context. An empty or null token leaves the reference in place.
            contextReference.clear();
        }
    }
}
