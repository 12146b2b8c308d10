// Stand-in for Google Play Billing's BillingClientStateListener (the Play Store is not on this machine).
package com.android.billingclient.api;

/**
 * Lacks the library's onBillingServiceDisconnected, so a lost connection is never reported.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
}
