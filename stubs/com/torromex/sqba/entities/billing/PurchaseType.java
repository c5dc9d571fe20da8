// Stand-in for com.torromex.sqba.entities.billing.PurchaseType of the maker's Sqba SDK, which can't be had.
package com.torromex.sqba.entities.billing;

public enum PurchaseType {
    SUBSCRIPTION,
    CONSUMABLE,
    NON_CONSUMABLE
}
