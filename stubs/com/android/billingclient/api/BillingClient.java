/* Stand-in for Google Play Billing's BillingClient: no real service here. It connects, answers
   unpaid and ends every flow USER_CANCELED unless a test called setTestPurchase; product details
   come from a small catalogue. All callbacks are posted to the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Catalogue rows: product id, type, title, price in micros (USD). */
    private static final Object[][] CATALOGUE = {
            {"com.beltavan.purchase.forever", ProductType.INAPP, "Lifetime", 19_990_000L},
            {"com.beltavan.weekly", ProductType.SUBS, "Weekly", 2_990_000L},
            {"com.beltavan.subscription", ProductType.SUBS, "Monthly", 4_990_000L},
            {"com.beltavan.oneyear", ProductType.SUBS, "Yearly", 24_990_000L},
    };

    private static String testPurchase;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test hook: the product id the user owns (null for none). queryPurchasesAsync reports it for
     * its product type, and a launched flow for it ends OK with an unacknowledged purchase.
     */
    public static void setTestPurchase(String productId) {
        testPurchase = productId;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Here setup always ends OK once the main looper runs, with no service at all; Play
        // Billing binds to the Play Store service and can fail.
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        String owned = testPurchase;
        if (owned != null && params.getProductType().equals(typeOf(owned))) {
            purchases.add(purchaseOf(owned));
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (Object[] row : CATALOGUE) {
                if (row[0].equals(product.getProductId()) && row[1].equals(product.getProductType())) {
                    details.add(new ProductDetails((String) row[0], (String) row[1], (String) row[2], (Long) row[3]));
                }
            }
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(details)));
    }

    /**
     * Only the first product's id is read: a match with setTestPurchase ends OK with an
     * unacknowledged purchase, anything else ends USER_CANCELED, while Play Billing shows a
     * purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        if (productId.equals(testPurchase)) {
            List<Purchase> purchases = Collections.singletonList(purchaseOf(productId));
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        } else {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Always answers OK without checking the token; Play Billing sends the acknowledgement to the
     * service.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    private static String typeOf(String productId) {
        for (Object[] row : CATALOGUE) {
            if (row[0].equals(productId)) {
                return (String) row[1];
            }
        }
        return null;
    }

    private static Purchase purchaseOf(String productId) {
        return new Purchase(productId, "token-" + productId, ProductType.SUBS.equals(typeOf(productId)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Ignored here; Play Billing's build throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
