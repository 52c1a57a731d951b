/*
 * Holds raw maps of item details and purchases, created only within this package.
 */
package com.beltavan.boomerangmaker.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map skuDetailsMap = new HashMap();
    Map purchaseMap = new HashMap();

    Inventory() {
    }

}
