// Stand-in for com.torromex.sqba.entities.billing.IAndroidPurchaseItem of the maker's Sqba SDK, which
// can't be had: the purchase handed to a billing check.
package com.torromex.sqba.entities.billing;

public interface IAndroidPurchaseItem {
    float getAmount();

    String getSku();

    PurchaseType getType();

    String getSignature();

    String getPurchaseDataJson();
}
