package com.torromex.rupee.model.shop;

/**
 * Persisted shop flags: whether an in-app purchase happened, plus the last shown offer id and when
 * it was shown.
 */
public interface IShopState {
    boolean isIapPurchased();

    void setLastShownOffer(int offerId);

    int getLastShownOffer();

    long getOfferShowDate();

    void setOfferShowDate(long offerShowDate);
}
