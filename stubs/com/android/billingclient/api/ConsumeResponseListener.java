// Stand-in for Google Play Billing's ConsumeResponseListener (the Play Store is not on this machine).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
