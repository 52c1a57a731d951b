/* Stand-in for Google Play Billing's Purchase: made only for a purchase a test set. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    private final boolean autoRenewing;

    Purchase(String productId, String purchaseToken, boolean autoRenewing) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always false here, even after acknowledgePurchase; Play Billing reports the real state.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
