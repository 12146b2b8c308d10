// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: the Drive client's
// credential catches it around each token request; the stand-in sign-in service never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
