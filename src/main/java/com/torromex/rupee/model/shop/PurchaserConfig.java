/*
 * Thresholds for one purchaser kind, read from JSON; PurchaserInfo.getKind treats reaching either
 * value as meeting the kind.
 */
package com.torromex.rupee.model.shop;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PurchaserConfig {
    @JsonProperty("min_purchase_sum")
    double minPurchaseSum;

    @JsonProperty("min_purchases_amount")
    int purchases;

    public double getMinPurchaseSum() {
        return minPurchaseSum;
    }

    public int getMinPurchasesAmount() {
        return purchases;
    }
}
