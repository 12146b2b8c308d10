/*
 * Sends a crash report string to a support endpoint on a background thread and reports whether the
 * server answered with a JSON status of "200". doInBackground builds a UrlFetcher form POST with a
 * fixed package name and the report as the Data field. onPostExecute does nothing with the result.
 */
package app.route.map;

import android.content.Context;

import app.billing.UrlFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload crash log data to the support server.
 */
public final class CrashLogUploader extends ContextTask {

    @Override
    protected void onPostExecute(Boolean aBoolean) {
    }

    public CrashLogUploader(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        final UrlFetcher fetcher = new UrlFetcher();
        fetcher.addUrl("https://main.backend.example/support/crash_logs.php");
        fetcher.post = true;
        fetcher.connectTimeout = 500;
        fetcher.readTimeout = 60000;
        fetcher.doInput = true;
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Package", "com.example.app"));
        try {
            // Only the first argument passed to execute is sent as the report.
            String data = params[0];
            fetcher.params.pairs.add(new UrlFetcher.NameValuePair("Data", data));
            if (fetcher.execute()) {
                try {
                    JSONObject object = new JSONObject(fetcher.getResponse());
                    if ("200".equals(object.getString("status"))) {
                        return true;
                    }
                }
                catch (JSONException ignored) {
                }
            }
        }
        catch (OutOfMemoryError ignored) {
        }
        // Reached when the request fails, the reply is not JSON, its status differs, or memory
        // runs out while building or sending the request.
        return false;
    }
}
