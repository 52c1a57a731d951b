/*
 * Wraps an item's JSON text, which toString prints after a fixed prefix.
 */
package com.beltavan.boomerangmaker.inapp;

public class SkuDetails {

    private String itemJson;

    @Override
    public String toString() {
        return "SkuDetails:" + itemJson;
    }
}
