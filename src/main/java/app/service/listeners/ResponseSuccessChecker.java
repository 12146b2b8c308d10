/*
 * Accepts a response as successful for any 2xx status code and ignores the content type. For
 * example, 204 / 100 is 2, so it passes, while 302 gives 3 and fails.
 */
package app.service.listeners;

import app.billing.UrlFetcher;

import com.albetia.smarttruckroute4.services.ReportJobIntentService;

import javax.net.ssl.HttpsURLConnection;

public class ResponseSuccessChecker implements UrlFetcher.ResponseValidator {

    public ResponseSuccessChecker(ReportJobIntentService service) {
    }

    @Override
    public boolean validate(int responseCode, String contentType) {
        return (responseCode == HttpsURLConnection.HTTP_OK || (responseCode/100) == 2);
    }
}
