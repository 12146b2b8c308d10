// Stand-in for Google Play services' GoogleAuthUtil (Play services, the device's sign-in service,
// is not on this machine): it hands out an OAuth token only for the account signed in through
// GoogleSignIn, made on the device from that account and the scope; for any other account the
// user has to sign in first.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    GoogleSignIn.getClient(context, null).getSignInIntent());
        }
        // The same account and scope always give this same token; real tokens expire.
        return "ya29." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes(StandardCharsets.UTF_8));
    }

    /** Tokens are made afresh on each request, so there is none kept to clear. */
    public static void clearToken(Context context, String token) {
    }
}
