// Stand-in for the Google Maps SDK's RuntimeRemoteException (Google Play services is not on this
// machine): a failed call into the maps service.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
