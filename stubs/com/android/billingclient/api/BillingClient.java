// Stand-in for Google Play Billing's BillingClient (it needs the Play Store, not on this machine).
// It answers unpaid: it connects, offers no products, knows no purchases, and a purchase flow
// does not start (BILLING_UNAVAILABLE). Only a test's own call to setPurchases gives it purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /**
     * Purchases live in this one static map, shared by every client and kept between tests until
     * setPurchases replaces a type's list; the library reads them from the Play Store instead.
     */
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchases of one SKU type that queryPurchases will then return. */
    public static void setPurchases(String skuType, List<Purchase> list) {
        synchronized (purchases) {
            purchases.put(skuType, new ArrayList<>(list));
        }
    }

    /**
     * The context is ignored in this stub; the library uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
        }
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "No purchase flow on this device");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result = ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, Collections.<SkuDetails>emptyList());
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected"), null);
        }
        synchronized (purchases) {
            List<Purchase> list = purchases.get(skuType);
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                    list == null ? new ArrayList<Purchase>() : new ArrayList<>(list));
        }
    }

    /**
     * Consuming removes a purchase with a matching token from the static map, where the library
     * asks the Play Store to consume it.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (purchases) {
                for (List<Purchase> list : purchases.values()) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            list.remove(purchase);
                            code = BillingResponseCode.OK;
                            break;
                        }
                    }
                }
            }
        }
        final BillingResult result = result(code, "");
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Turns nothing on in this stub, unlike the library, where it enables support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
