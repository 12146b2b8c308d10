/*
 * Converts the billing client's SKU details callback into the wrapper's value objects and hands
 * them to the wrapper's current listener. Code 0 with a list yields a read-only list of
 * SkuDetailsData, and code 0 with a null list yields an empty list. Any other code yields a null
 * list plus a BillingException carrying the debug message and code.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SkuDetailsHandler implements SkuDetailsResponseListener {
    public final BillingWrapper billing;

    public SkuDetailsHandler(BillingWrapper billing) {
        this.billing = billing;
    }

    /**
     * Converts the result of a SKU details query and passes it to the billing listener.
     *
     * @param result     billing result of the query
     * @param skuDetails List of sku details
     */
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
        // Fails with NullPointerException before touching the listener if no wrapper was given.
        Objects.requireNonNull(this.billing);
        if (result.getResponseCode() == 0) {
            if (skuDetails != null) {
                List<BillingWrapper.SkuDetailsData> arr = new ArrayList<>(skuDetails.size());
                for (SkuDetails json : skuDetails) {
                    // The price in micros is turned into its decimal string, e.g. 1990000 becomes
                    // "1990000", to fit the string field in SkuDetailsData.
                    BillingWrapper.SkuDetailsData model = new BillingWrapper.SkuDetailsData(
                            json.getSku(),
                            json.getType(),
                            json.getPrice(),
                            Long.toString(json.getPriceAmountMicros()),
                            json.getPriceCurrencyCode(),
                            json.getTitle(),
                            json.getDescription(),
                            json.getOriginalJson()
                    );
                    arr.add(model);
                }

                this.billing.listener.onSkuDetailsResponse(Collections.unmodifiableList(arr), null);
            } else {
                this.billing.listener.onSkuDetailsResponse(Collections.emptyList(), null);
            }
        } else {
            this.billing.listener.onSkuDetailsResponse(null, new BillingWrapper.BillingException(result.getDebugMessage(), result.getResponseCode()));
        }
    }
}
