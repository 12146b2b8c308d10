/*
 * A Street View panorama fragment whose view creation reports any exception through CrashHandler,
 * after collecting device information, and then rethrows it.
 */
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.StreetViewPanoramaFragment;

import app.billing.CrashHandler;

public class MyStreetViewPanoramaFragment extends StreetViewPanoramaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            return super.onCreateView(inflater, container, savedInstanceState);
        } catch (Exception ex) {
            CrashHandler crashHandler = new CrashHandler(inflater.getContext());
            crashHandler.collectDeviceInfo();
            crashHandler.uncaughtException(Thread.currentThread(), ex);
            // Rethrowing means the failure still reaches the caller after being reported.
            throw ex;
        }
    }
}
