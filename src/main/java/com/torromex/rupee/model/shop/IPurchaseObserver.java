/*
 * Callbacks for the three outcomes of an in-app purchase: error, cancel, or completion with
 * product details and a ShopItem action.
 */
package com.torromex.rupee.model.shop;

import com.torromex.rupee.delegates.Action;

public interface IPurchaseObserver {
    void inAppError(String message, Throwable throwable);

    void inAppCanceled();

    void inAppComplete(String productType, String productId, String receipt, Action<ShopItem> shopItemAction);
}
