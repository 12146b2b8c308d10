/*
 * Treats a response as valid when its status code is anywhere from 200 to 299.
 */
package app.teltavex;

import app.billing.UrlFetcher.ResponseValidator;

public final class DefaultStatusChecker implements ResponseValidator {
    @Override
    public boolean validate(int statusCode, String s) {
        return statusCode == 200 || statusCode / 100 == 2;
    }
}
