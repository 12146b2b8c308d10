// Stand-in for the Google Maps SDK's StreetViewPanoramaFragment (Google Play services is not on
// this machine): a platform fragment whose view is an empty panorama surface; the panorama is
// handed over once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private StreetViewPanorama panorama;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFF808080);
        if (panorama == null) {
            panorama = new StreetViewPanorama();
        }
        for (OnStreetViewPanoramaReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
        return view;
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama == null) {
            waiting.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnStreetViewPanoramaReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }
}
