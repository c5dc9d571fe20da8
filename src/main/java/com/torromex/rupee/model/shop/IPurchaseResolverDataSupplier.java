/*
 * Lets a purchase resolver list shop items, find one by SKU and get the current subscription.
 */
package com.torromex.rupee.model.shop;

public interface IPurchaseResolverDataSupplier {

    Iterable<ShopItem> getShopItems();
    ShopItem getShopItemBySku(String productType);
    ShopItem getExistingSubscription();
}
