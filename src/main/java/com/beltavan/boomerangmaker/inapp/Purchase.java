/*
 * Pairs an item type with a SKU, and toString prints both.
 */
package com.beltavan.boomerangmaker.inapp;

public class Purchase {
    String itemType;

    String sku;

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + sku;
    }
}
