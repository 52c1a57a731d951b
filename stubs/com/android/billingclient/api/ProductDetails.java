/* Stand-in for Google Play Billing's ProductDetails: one catalogue entry, a one-time offer for
   in-app products or one subscription offer with one pricing phase, priced in USD. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final long priceMicros;

    ProductDetails(String productId, String productType, String title, long priceMicros) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.priceMicros = priceMicros;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        // Built from the title here; Play Billing returns the description set for the product.
        return title + " premium";
    }

    /** Null for subscriptions. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(priceMicros) : null;
    }

    /** Null for in-app products. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + "-offer", priceMicros)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceMicros;

        OneTimePurchaseOfferDetails(long priceMicros) {
            this.priceMicros = priceMicros;
        }

        public String getPriceCurrencyCode() {
            // Always USD here; Play Billing gives the currency of the user's store.
            return "USD";
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final long priceMicros;

        SubscriptionOfferDetails(String offerToken, long priceMicros) {
            this.offerToken = offerToken;
            this.priceMicros = priceMicros;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(Collections.singletonList(new PricingPhase(priceMicros)));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final long priceMicros;

        PricingPhase(long priceMicros) {
            this.priceMicros = priceMicros;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getFormattedPrice() {
            // Formats micros as US dollars, so 24_990_000 gives $24.99; Play Billing formats for
            // the user's locale and currency.
            return String.format(Locale.US, "$%.2f", priceMicros / 1_000_000.0);
        }
    }
}
