/*
 * Supplies a cloud-platform access token. It reuses one cached in default shared preferences while
 * that token has more than the refresh margin left, and otherwise requests a new one from a
 * backend script with a POST that carries a hashed device serial and the requested scopes. The
 * JSON reply is parsed into an AccessToken. A valid token replaces the cached pair, while any
 * failure removes both cached keys and returns null. The network path must run off the main
 * thread, and the value and expiry keys are written or removed together.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.teltavex.RouteRepository;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenProvider {
    /**
     * Tokens with less than this much lifetime left are fetched again. 30 minutes is 1,800,000 ms,
     * so a cached token expiring 20 minutes from now fails the check and a new one is requested.
     */
    public static final long TOKEN_REFRESH_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(30);
    /**
     * Default scope list; fetchAccessToken takes its scopes as a parameter, so callers pass this
     * or their own.
     */
    public static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");

    /**
     * Returns a cached or freshly fetched token, or null when the request, the status check or
     * parsing fails.
     */
    public static AccessToken fetchAccessToken(Context context, String serial, List<String> scopes) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tokenValue = prefs.getString("PREFS_ACCESS_TOKEN_VALUE", null);
        // A missing expiry reads as -1, which fails the positive check below and forces a fetch.
        long tokenExpiry = prefs.getLong("PREFS_ACCESS_TOKEN_EXPIRATION_TIME", -1);
        if (tokenValue != null && tokenExpiry > 0 && tokenExpiry > (System.currentTimeMillis() + TOKEN_REFRESH_MARGIN_MILLIS)) {
            return new AccessToken(tokenValue, tokenExpiry);
        }

        // The repository singleton is needed to hash the serial; a null instance fails with
        // NullPointerException before any network work.
        RouteRepository repository = RouteRepository.getInstance2();
        Objects.requireNonNull(repository);

        // Checked only after the cache miss, so cache hits still work on the main thread while the
        // blocking fetch is refused there with IllegalStateException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }
        String url = String.format("https://%s/google-auth-php/google-auth.php", "auth.backend.example");
        UrlFetcher fetcher = new UrlFetcher();
        fetcher.addUrl(url);
        fetcher.post = true;
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Action", "GetCloudPlatformToken"));
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Enable", "1"));
        String hashedSerial = repository.getHashedSerial(serial);
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", hashedSerial));
        // Scopes are joined with a pipe, e.g. [a, b] gives a|b; an empty list sends an empty
        // string.
        StringBuilder scopeString = new StringBuilder();
        for (String scope : scopes) {
            if (scopeString.length() > 0) {
                scopeString.append("|");
            }
            scopeString.append(scope);
        }
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("scopes", scopeString.toString()));
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;

        // A false result leaves token null, so the cache gets cleared below.
        boolean fetchSuccessful = fetcher.execute();
        AccessToken token = null;
        if (fetchSuccessful) {
            try {
                String response = fetcher.getResponse();
                JSONObject auth = new JSONObject(response);
                int status = auth.getInt("status");
                // Any 2xx value counts as success, e.g. 201 / 100 = 2. Other statuses are logged
                // with the server message and leave token null.
                if (status == 200 || status / 100 == 2) {
                    JSONObject data = auth.getJSONObject("data");
                    String value = data.getString("access_token");
                    // An empty access_token string is treated as no token.
                    if (value.length() > 0) {
                        // The expires field arrives as a string and is treated as epoch
                        // milliseconds, matching the currentTimeMillis comparison in the cache
                        // check. A non-numeric value throws NumberFormatException, which is caught
                        // below.
                        token = new AccessToken(value, Long.parseLong(data.getString("expires")));
                    }
                } else {
                    Log.w("Auth", "Token retrieval failure with: (" + status + ") " + auth.optString("message"));
                }
            } catch (JSONException | NumberFormatException ignore) {}
        }

        // Malformed JSON, missing keys or a bad number all end here with token null. Clearing both
        // keys stops a stale token from being reused on the next call.
        if (token == null) {
            prefs.edit()
                .remove("PREFS_ACCESS_TOKEN_VALUE")
                .remove("PREFS_ACCESS_TOKEN_EXPIRATION_TIME")
                .apply();
        } else {
            prefs.edit()
                .putString("PREFS_ACCESS_TOKEN_VALUE", token.tokenValue)
                .putLong("PREFS_ACCESS_TOKEN_EXPIRATION_TIME", token.expirationTimeMillis)
                .apply();
        }
        return token;
    }

    /**
     * Immutable token value with its expiry time in milliseconds; Serializable so it can be
     * written with Java serialization.
     */
    public static final class AccessToken implements Serializable {
        public final String tokenValue;
        public final Long expirationTimeMillis;

        public AccessToken(String tokenValue, Long expirationTimeMillis) {
            this.tokenValue = tokenValue;
            this.expirationTimeMillis = expirationTimeMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) { return false; }
            AccessToken that = (AccessToken) o;
            // tokenValue is compared with equals directly, while the boxed expiry uses
            // Objects.equals, which also accepts null.
            return tokenValue.equals(that.tokenValue) && Objects.equals(expirationTimeMillis, that.expirationTimeMillis);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tokenValue, expirationTimeMillis);
        }

        @Override
        public String toString() {
            return "TTAccessToken{" +
                    "tokenValue='" + tokenValue + '\'' +
                    ", expirationTimeMillis=" + expirationTimeMillis +
                    '}';
        }
    }
}
