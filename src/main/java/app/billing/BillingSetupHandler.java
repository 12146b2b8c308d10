/*
 * Receives the billing client's setup callback and passes it to the wrapper's current listener.
 * Response code 0 reports success; any other code reports failure with a BillingException holding
 * the debug message and code.
 */
package app.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class BillingSetupHandler implements BillingClientStateListener {
    public final BillingWrapper billing;

    public BillingSetupHandler(BillingWrapper billing) {
        this.billing = billing;
    }

    public void onBillingSetupFinished(BillingResult result) {
        int responseCode = result.getResponseCode();
        if (responseCode == 0) {
            this.billing.listener.onSuccess();
        } else {
            this.billing.listener.onFailure(
                    new BillingWrapper.BillingException(result.getDebugMessage(), responseCode));
        }
    }

    // Required by the listener interface; a lost connection is not acted on here.
    public void onBillingServiceDisconnected() {
    }
}
