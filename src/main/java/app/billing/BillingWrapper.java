/*
 * Wraps a Play Billing client, offering synchronous requests that throw BillingException and
 * routing asynchronous results to one replaceable BillingListener. The billingClient field is
 * assigned from outside, and each request method first checks isReady, so nothing runs until a
 * connected client is set. Consume results and purchase updates arrive through this class's own
 * listener methods. Setup and SKU-detail callbacks arrive through separate handler classes that
 * call the same listener field. Purchases and SKU details are copied into Parcelable value classes
 * so they can be passed between Android components.
 */
package app.billing;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class BillingWrapper implements PurchasesUpdatedListener, ConsumeResponseListener {
    /**
     * Set by the owner after construction. While it is null, isReady is false, so requests refuse
     * to run instead of dereferencing it.
     */
    public BillingClient billingClient;
    /**
     * Receives every callback result. It starts as noOpListener, so results that arrive before a
     * real listener is assigned are dropped instead of failing.
     */
    public BillingListener listener;
    /**
     * Listener whose methods all do nothing; assigning it detaches a real listener without any
     * need for null checks.
     */
    public final BillingListener noOpListener = new BillingListener() {
        @Override
        public void onFailure(BillingWrapper.BillingException e) {}

        @Override
        public void onSuccess() {}

        @Override
        public void onDisconnected() {}

        @Override
        public void onErrorCode(int code) {}

        @Override
        public void onSkuDetailsResponse(List<BillingWrapper.SkuDetailsData> skuDetails, BillingWrapper.BillingException e) {}

        @Override
        public void onConsumeResponse(int code, String purchaseToken) {}

        @Override
        public void onPurchasesResponse(int code, List<BillingWrapper.PurchaseData> purchases) {}
    };

    public BillingWrapper() {
        this.listener = noOpListener;
    }

    /**
     * Submits an asynchronous consume and returns true; the outcome comes back through
     * onConsumeResponse. Readiness is checked before the token, so a wrapper that is not ready
     * returns false even for a null token, while a ready one throws IllegalArgumentException on
     * null.
     */
    public boolean consumePurchase(final String purchaseToken) {
        if (!isReady()) return false;
        BillingClient client = billingClient;
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Consume request as performed by the billing client implementation
        client.consumeAsync(consumeParams, this);
        return true;
    }

    /**
     * Synchronous query of owned purchases of the given type. Throws BillingException with code -1
     * when not connected, or with the client's code and debug message when the query fails.
     */
    public List<PurchaseData> queryPurchases(String type) throws BillingException {
        if (!isReady()) {
            throw new BillingException("Service is not connected", -1);
        }
        // Purchases query as performed by the billing client implementation
        Purchase.PurchasesResult query = billingClient.queryPurchases(type);
        BillingResult result = query.getBillingResult();
        int responseCode = result.getResponseCode();
        if (responseCode == 0) {
            List<Purchase> purchases = query.getPurchasesList();
            // A null or empty purchase list yields an empty list rather than null; the returned
            // list is read-only.
            List<PurchaseData> arr = (purchases == null || purchases.size() <= 0)
                    ? new ArrayList<>(0) : new ArrayList<>(purchases.size());
            if (purchases != null) {
                for (Purchase jsonPurchase : purchases) {
                    arr.add(new PurchaseData(jsonPurchase));
                }
            }
            return Collections.unmodifiableList(arr);
        }
        throw new BillingException(result.getDebugMessage(), responseCode);
    }

    /**
     * True only when a client is set and reports itself connected.
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Opens the purchase screen for one product. Returning normally only means the flow launched;
     * the purchase itself is reported later through onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity, SkuDetailsData skuDetails, String oldPurchaseToken, String obfuscatedAccountId) throws BillingException {
        if (!isReady()) {
            throw new BillingException("Service is not connected", -1);
        }
        try {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            // The library's SkuDetails is rebuilt from the stored original JSON. Invalid JSON
            // throws JSONException, which becomes a BillingException with code 6.
            SkuDetails details = new SkuDetails(skuDetails.originalJson);
            ArrayList<SkuDetails> detailsList = new ArrayList<>();
            detailsList.add(details);
            builder.setSkuDetails(detailsList.get(0));
            builder.setObfuscatedAccountId(oldPurchaseToken);
            builder.setObfuscatedProfileId(obfuscatedAccountId);
            BillingFlowParams params = builder.build();
            BillingResult billingResult = this.billingClient.launchBillingFlow(activity, params);
            int responseCode = billingResult.getResponseCode();
            // Any nonzero launch result is raised with the client's message and code.
            if (responseCode != 0) {
                throw new BillingException(billingResult.getDebugMessage(), responseCode);
            }
        } catch (JSONException e) {
            throw new BillingException("Invalid JSON", 6);
        }
    }

    /**
     * Forwards the consume outcome together with the token that was consumed, so the listener can
     * tell which purchase the result belongs to.
     */
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        this.listener.onConsumeResponse(result.getResponseCode(), purchaseToken);
    }

    /**
     * Called by the billing client after a purchase flow or a purchase change. A null list is
     * passed on as null, so listeners must handle null as well as an empty list. Null entries
     * inside a list are skipped, so the forwarded list can be shorter than the input.
     */
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (purchases == null) {
            this.listener.onPurchasesResponse(result.getResponseCode(), null);
        } else {
            List<PurchaseData> arr = new ArrayList<>(purchases.size());
            for (Purchase jsonPurchase : purchases) {
                if (jsonPurchase != null) {
                    arr.add(new PurchaseData(jsonPurchase));
                }
            }
            this.listener.onPurchasesResponse(result.getResponseCode(), Collections.unmodifiableList(arr));
        }
    }

    /**
     * Parcelable snapshot of a library Purchase; the original JSON and the signature are kept
     * alongside the parsed fields.
     */
    public static final class PurchaseData implements Parcelable {
        public final boolean acknowledged;
        public final boolean autoRenewing;
        public final String orderId;
        public final String packageName;
        public final String productId;
        public final long purchaseTime;
        public final int purchaseState;
        public final String developerPayload;
        public final String purchaseToken;
        public final String obfuscatedAccountId;
        public final String obfuscatedProfileId;
        public final String purchaseData;
        public final String signature;

        public PurchaseData(Purchase purchase) {
            this.acknowledged = purchase.isAcknowledged();
            this.autoRenewing = purchase.isAutoRenewing();
            this.orderId = purchase.getOrderId();
            this.packageName = purchase.getPackageName();
            this.productId = purchase.getSku();
            this.purchaseTime = purchase.getPurchaseTime();
            this.purchaseState = purchase.getPurchaseState();
            this.developerPayload = purchase.getDeveloperPayload();
            this.purchaseToken = purchase.getPurchaseToken();
            AccountIdentifiers accountIds = purchase.getAccountIdentifiers();
            if (accountIds != null) {
                this.obfuscatedAccountId = accountIds.getObfuscatedAccountId();
                this.obfuscatedProfileId = accountIds.getObfuscatedProfileId();
            } else {
                this.obfuscatedAccountId = null;
                this.obfuscatedProfileId = null;
            }
            this.purchaseData = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other shifts every field after it.
         */
        public PurchaseData(Parcel in) {
            this.acknowledged = in.readByte() != 0;
            this.autoRenewing = in.readByte() != 0;
            this.orderId = in.readString();
            this.packageName = in.readString();
            this.productId = in.readString();
            this.purchaseTime = in.readLong();
            this.purchaseState = in.readInt();
            this.developerPayload = in.readString();
            this.purchaseToken = in.readString();
            this.obfuscatedAccountId = in.readString();
            this.obfuscatedProfileId = in.readString();
            this.purchaseData = in.readString();
            this.signature = in.readString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) { return false; }
            PurchaseData that = (PurchaseData) o;
            // Equality covers all thirteen fields, using Objects.equals for the nullable strings.
            return acknowledged == that.acknowledged &&
                    autoRenewing == that.autoRenewing &&
                    purchaseTime == that.purchaseTime &&
                    purchaseState == that.purchaseState &&
                    Objects.equals(orderId, that.orderId) &&
                    Objects.equals(packageName, that.packageName) &&
                    Objects.equals(productId, that.productId) &&
                    Objects.equals(developerPayload, that.developerPayload) &&
                    Objects.equals(purchaseToken, that.purchaseToken) &&
                    Objects.equals(obfuscatedAccountId, that.obfuscatedAccountId) &&
                    Objects.equals(obfuscatedProfileId, that.obfuscatedProfileId) &&
                    Objects.equals(purchaseData, that.purchaseData) &&
                    Objects.equals(signature, that.signature);
        }

        @Override
        public int hashCode() {
            // Each step adds a field and then multiplies by 31, with null strings counting as 0.
            // For example, acknowledged true and autoRenewing false start the result at (1 * 31 +
            // 0) * 31 = 961; overflow wraps as int arithmetic does.
            int result = ((acknowledged ? 1 : 0) * 31 + (autoRenewing ? 1 : 0)) * 31;
            result = (result + (orderId != null ? orderId.hashCode() : 0)) * 31;
            result = (result + (packageName != null ? packageName.hashCode() : 0)) * 31;
            result = (result + (productId != null ? productId.hashCode() : 0)) * 31;
            // The long purchase time is folded into an int by XOR of its high and low halves, and
            // purchaseState is added in the same step.
            result = ((result + (int) (purchaseTime ^ purchaseTime >>> 32)) * 31 + purchaseState) * 31;
            result = (result + (developerPayload != null ? developerPayload.hashCode() : 0)) * 31;
            result = (result + (purchaseToken != null ? purchaseToken.hashCode() : 0)) * 31;
            result = (result + (obfuscatedAccountId != null ? obfuscatedAccountId.hashCode() : 0)) * 31;
            result = (result + (obfuscatedProfileId != null ? obfuscatedProfileId.hashCode() : 0)) * 31;
            result = (result + (purchaseData != null ? purchaseData.hashCode() : 0)) * 31;
            return result + (signature != null ? signature.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "PurchaseData{" +
                    "acknowledged=" + acknowledged +
                    ", autoRenewing=" + autoRenewing +
                    ", orderId='" + orderId + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", productId='" + productId + '\'' +
                    ", purchaseTime=" + purchaseTime +
                    ", purchaseState=" + purchaseState +
                    ", developerPayload='" + developerPayload + '\'' +
                    ", purchaseToken='" + purchaseToken + '\'' +
                    ", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
                    ", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
                    ", purchaseData='" + purchaseData + '\'' +
                    ", signature='" + signature + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Booleans are written as single bytes, 1 or 0, and read back by testing for nonzero.
            dest.writeByte((byte) (acknowledged ? 1 : 0));
            dest.writeByte((byte) (autoRenewing ? 1 : 0));
            dest.writeString(orderId);
            dest.writeString(packageName);
            dest.writeString(productId);
            dest.writeLong(purchaseTime);
            dest.writeInt(purchaseState);
            dest.writeString(developerPayload);
            dest.writeString(purchaseToken);
            dest.writeString(obfuscatedAccountId);
            dest.writeString(obfuscatedProfileId);
            dest.writeString(purchaseData);
            dest.writeString(signature);
        }

        /**
         * Used by Parcel to rebuild instances through the Parcel constructor.
         */
        public static final Creator<PurchaseData> CREATOR = new Creator<PurchaseData>() {
            @Override
            public PurchaseData createFromParcel(Parcel in) {
                return new PurchaseData(in);
            }

            @Override
            public PurchaseData[] newArray(int size) {
                return new PurchaseData[size];
            }
        };
    }

    /**
     * Parcelable copy of a product listing. originalJson is kept so launchBillingFlow can rebuild
     * the library object, and the price in micros is held as a string.
     */
    public static final class SkuDetailsData implements Parcelable {
        public final String productId;
        public final String type;
        public final String price;
        public final String priceAmountMicros;
        public final String priceCurrencyCode;
        public final String title;
        public final String description;
        public final String originalJson;

        /**
         * Stores the values unchanged; SkuDetailsHandler fills them from the library object.
         */
        public SkuDetailsData(
                final String productId,
                final String type,
                final String price,
                final String priceAmountMicros,
                final String priceCurrencyCode,
                final String title,
                final String description,
                final String originalJson) {
            this.productId = productId;
            this.type = type;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.title = title;
            this.description = description;
            this.originalJson = originalJson;
        }

        /**
         * Field order must match writeToParcel.
         */
        public SkuDetailsData(Parcel in) {
            this.productId = in.readString();
            this.type = in.readString();
            this.price = in.readString();
            this.priceAmountMicros = in.readString();
            this.priceCurrencyCode = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.originalJson = in.readString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SkuDetailsData that = (SkuDetailsData) o;
            return Objects.equals(productId, that.productId) &&
                    Objects.equals(type, that.type) &&
                    Objects.equals(price, that.price) &&
                    Objects.equals(priceAmountMicros, that.priceAmountMicros) &&
                    Objects.equals(priceCurrencyCode, that.priceCurrencyCode) &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(description, that.description) &&
                    Objects.equals(originalJson, that.originalJson);
        }

        @Override
        public int hashCode() {
            // Uses the same 31-multiplier scheme as PurchaseData over all eight strings, with null
            // counting as 0. For example, with only productId non-null the result is
            // productId.hashCode() * 31^7.
            int result = (productId != null ? productId.hashCode() : 0) * 31;
            result = (result + (type != null ? type.hashCode() : 0)) * 31;
            result = (result + (price != null ? price.hashCode() : 0)) * 31;
            result = (result + (priceAmountMicros != null ? priceAmountMicros.hashCode() : 0)) * 31;
            result = (result + (priceCurrencyCode != null ? priceCurrencyCode.hashCode() : 0)) * 31;
            result = (result + (title != null ? title.hashCode() : 0)) * 31;
            result = (result + (description != null ? description.hashCode() : 0)) * 31;
            return result + (originalJson != null ? originalJson.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "SkuDetails{" +
                    "productId='" + productId + '\'' +
                    ", type='" + type + '\'' +
                    ", price='" + price + '\'' +
                    ", priceAmountMicros='" + priceAmountMicros + '\'' +
                    ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", originalJSON='" + originalJson + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {return 0;}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(productId);
            dest.writeString(type);
            dest.writeString(price);
            dest.writeString(priceAmountMicros);
            dest.writeString(priceCurrencyCode);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(originalJson);
        }

        public static final Creator<SkuDetailsData> CREATOR = new Creator<SkuDetailsData>() {
            @Override
            public SkuDetailsData createFromParcel(Parcel in) {
                return new SkuDetailsData(in);
            }

            @Override
            public SkuDetailsData[] newArray(int size) {
                return new SkuDetailsData[size];
            }
        };
    }

    /**
     * Carries a billing response code with an optional message; this class uses -1 for a client
     * that is not connected.
     */
    public static final class BillingException extends Exception {
        public final int responseCode;

        /**
         * Creates an exception with no message, only the code.
         */
        public BillingException(int responseCode) {
            super((String) null);
            this.responseCode = responseCode;
        }

        public BillingException(String responseString, int responseCode) {
            super(responseString);
            this.responseCode = responseCode;
        }
    }

    /**
     * Callback target for all asynchronous billing results. Depending on the method, failures
     * arrive either as a BillingException or as a raw code.
     */
    public interface BillingListener {
        /**
         * Receives either a read-only list with a null exception, or a null list with an
         * exception, as produced by SkuDetailsHandler.
         */
        void onSkuDetailsResponse(List<SkuDetailsData> skuDetails, BillingException e);

        void onConsumeResponse(int code, String purchaseToken);

        void onPurchasesResponse(int code, List<PurchaseData> purchases);

        void onSuccess();

        void onFailure(BillingException e);

        void onDisconnected();

        void onErrorCode(int code);
    }
}
