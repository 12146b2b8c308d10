package app.billing;

public class BillingSetupHandler implements d.a.a.a.f_2 {
    public final BillingWrapper billing;

    public BillingSetupHandler(BillingWrapper billing) {
        this.billing = billing;
    }

    /**
     * Setup result callback: code 0 reports success, and any other code reports failure with the
     * result's message.
     */
    public void a(d.a.a.a.h_2 result) {
        int responseCode = result.a;
        if (responseCode == 0) {
            this.billing.listener.onSuccess();
        } else {
            this.billing.listener.onFailure(
                    new BillingWrapper.BillingException(result.b, responseCode));
        }
    }
}
