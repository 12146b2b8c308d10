// Stand-in for Google Play Billing's SkuDetailsResponseListener (the Play Store is not on this machine).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails);
}
