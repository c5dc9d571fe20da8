/*
 * Runs the in-game shop: it buys store items through a billing helper and picks which seasonal or
 * building offer to show. Purchases start in buyShopItem, which keeps one pending callback and
 * asks BillingClientHelper for the IAP. The billing helper then reports back through the observer
 * built in postInit, which checks the purchase with SqbaHelper before applying the item's effect,
 * saving, and notifying the callback. Offer selection in getActualOffer and timing in tick both
 * read and write the shared ShopState: lastShownOffer, nextTimeOffer, offerShowDate and the shown
 * and bought offer sets. postInit must run before buyShopItem, because billingClient is only
 * created there.
 */
package com.torromex.rupee.model.shop;

import android.app.Activity;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.torromex.rupee.Common;
import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.Tickable;
import com.torromex.rupee.model.seasonalOffer.Offer;
import com.torromex.rupee.model.socialCore.ObjectCallback;

import java.util.Locale;

public class ShopManager implements Tickable {

    private static final String LOG_TAG = "ShopManager";

    private ShopState shopState;

    private BillingClientHelper billingClient;

    /**
     * Holds the callback of the one purchase in flight; each buyShopItem call replaces it, and the
     * success and error paths set it back to null after notifying it.
     */
    private CancelableBlock<Void> purchaseCallback;

    public static ShopManager newWithState(ShopState shopState) {
        return new ShopManager(shopState);
    }

    public IShopState getShopState() {
        return shopState;
    }

    private ShopManager(ShopState shopState) {
        if (shopState == null) {
            shopState = new ShopState();
        }
        this.shopState = shopState;

        // Offers come from the game defaults on every construction, not from saved state, because
        // ShopState.encodeWithCoder never writes this list.
        this.shopState.offers = Manager.getGameDefaults().getOffersData().getOffers();
    }

    /**
     * Keeps any purchaserInfo that was restored from saved state and only creates one when none
     * exists, so purchase history survives a restart.
     */
    public void postInit(Activity activity) {
        if (shopState.purchaserInfo == null) {
            shopState.purchaserInfo = new PurchaserInfo();
        }

        billingClient = new BillingClientHelper(activity, new IPurchaseResolverDataSupplier() {
            @Override
            public Iterable<ShopItem> getShopItems() {
                return Manager.getEntityManager().getAllShopItems();
            }

            @Override
            public ShopItem getShopItemBySku(String sku) {
                return ShopManager.this.getShopItemBySku(sku);
            }

            @Override
            public ShopItem getExistingSubscription() {
                return getShopItemBySku(Manager.getGameState().getActiveSubscriptionIap());
            }
        }, new IPurchaseObserver() {
            @Override
            public void inAppComplete(final String inAppId, final String purchaseData, final String dataSignature, Action<ShopItem> action) {
                // The item's effect is applied only when checkBilling reports true; a false result
                // goes to inAppError with an empty Throwable, so the caller's callback gets an
                // exception whose message is null.
                SqbaHelper.getInstanse().checkBilling(getShopItemBySku(inAppId), dataSignature, purchaseData, new ObjectCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            ShopItem purchasedShopItem = getShopItemBySku(inAppId);
                            processBuyShopItem(purchasedShopItem);
                            notifyMetrics(purchaseData, dataSignature, purchasedShopItem);
                            // Adds the item's dollar equivalent to the purchaser history, which is
                            // what getPurchaserKind reads when later offers are tagged.
                            shopState.purchaserInfo.addPurchase(purchasedShopItem.getDollarEquivalent());

                            if (purchaseCallback != null) {
                                purchaseCallback.onSuccess(null);
                            }
                            purchaseCallback = null;

                            Common.sendIntent("ui_hide_loader");
                        } else {
                            inAppError(inAppId, new Throwable());
                        }
                    }

                    @Override
                    public void onFail(Exception error) {
                        inAppError(inAppId, error);
                        Common.sendIntent("ui_hide_loader");
                    }
                });
            }

            @Override
            public void inAppError(String inAppId, Throwable e) {
                Log.e(LOG_TAG, String.format(Locale.ENGLISH,"%s error purchase", inAppId));

                if(purchaseCallback != null) {
                    purchaseCallback.onFail(new Exception(e.getMessage()));
                }
                purchaseCallback = null;
            }

            @Override
            public void inAppCanceled() {
                Log.i(LOG_TAG, "Purchase cancelled user");
                if (purchaseCallback != null) {
                    purchaseCallback.onCancel();
                }
            }

            private void notifyMetrics(String purchaseData, String dataSignature, ShopItem purchasedShopItem) {
                Manager.getAnalyticsManager().sendPurchaseInYaMetric(purchaseData, dataSignature, purchasedShopItem.getDollarEquivalent());
                Manager.getAnalyticsManager().sendPurchaseInFbMetric(purchasedShopItem.getDollarEquivalent());
            }
        });

    }

    /**
     * Records the player's purchaser kind the first time an offer id is activated, and sends the
     * start event only then. Later calls for the same id change nothing, so the kind stays fixed
     * for that offer even if the player buys more afterwards.
     */
    private void activateOffer(Offer offer) {
        if (!shopState.offerPurchaserMap.containsKey(offer.getId())) {
            sendStartOfferToAnalytics(offer);
            shopState.offerPurchaserMap.put(offer.getId(), getPurchaserKind());
        }
    }

    /**
     * Returns the kind frozen by activateOffer when there is one, and otherwise the current kind.
     * This lets sendStartOfferToAnalytics, which runs before the map entry is written, report the
     * same value that then gets stored.
     */
    public PurchaserInfo.Kind getPurchaserKindForOffer(int offerId) {
        if (!shopState.offerPurchaserMap.containsKey(offerId)) {
            return getPurchaserKind();
        } else {
            return shopState.offerPurchaserMap.get(offerId);
        }
    }

    public PurchaserInfo.Kind getPurchaserKind() {
        return shopState.purchaserInfo.getKind();
    }

    /**
     * Gives each matching item its own copy of the sale, so changes to one item's sale do not
     * reach other items. Sales whose shop item id is unknown are skipped.
     */
    public void initializeSales() {
        for (ShopSale sale : Manager.getEntityManager().getAllShopSales()) {
            ShopItem shopItem = Manager.getEntityManager().shopItemWithId(sale.getShopItemId());
            if(shopItem == null) continue;
            shopItem.setSale(sale.copy());
        }
    }

    /**
     * Unlike initializeSales, this gives every shop item the same sale instance.
     */
    public void setSale(ShopSale sale){
        for (ShopItem shopItem : Manager.getEntityManager().getAllShopItems()) {
            shopItem.setSale(sale);
        }
    }

    public void checkForSubscription(Action<String> callback) {
        if (billingClient != null) {
            billingClient.checkForSubscription(callback);
        }
    }

    public void buyShopItem(ShopItem shopItem){
        buyShopItem(shopItem, null);
    }

    /**
     * Passing null is allowed; every callback use checks for null first.
     */
    public void buyShopItem(ShopItem shopItem, CancelableBlock<Void> callback) {
        this.purchaseCallback = callback;
        billingClient.requestPurchase(shopItem.getIapName());
    }

    private void processBuyShopItem(ShopItem purchasedShopItem) {
        purchasedShopItem.applyEffect();
        Manager.saveState();
    }

    private ShopItem getShopItemBySku(String sku) {
        return Manager.getEntityManager().getShopItem(sku);
    }

    public void onResume() {
        if(billingClient == null) return;
        billingClient.onResume();
    }

    public void onDestroy() {
        if (billingClient != null) {
            billingClient.onDestroyConnection();
        }
    }

    @Override
    public void tick(float delta) {
        // Calling getActualOffer here also activates the offer, so the start event can be sent
        // from the game loop.
        Offer actualOffer = getActualOffer();
        if (actualOffer != null) {
            long actualTime = Manager.getAntiCheatManager().getAppTimer().getActualTime();
            // Only building-triggered offers that are not date-based get a display timer. Once a
            // start time is recorded, the offer expires when the duration in seconds, converted to
            // milliseconds, has passed. For example, a start of 10000 ms and a duration of 60 end
            // the offer at 70000 ms; it then goes into shownBuildingOffers and getActualOffer
            // filters it out.
            if (shopState.offerShowDate > 0 && actualOffer.isActiveByBuilding() && !actualOffer.isActiveByDate()) {
                if (actualTime >= shopState.offerShowDate + actualOffer.getOfferDuration() * 1000L) {
                    shopState.shownBuildingOffers.add(actualOffer.getId());
                }
            } else if (actualOffer.isActiveByBuilding() && !actualOffer.isActiveByDate()) {
                // First tick with this offer while no start time is recorded (offerShowDate is 0
                // or -1): the timer starts now.
                shopState.offerShowDate = actualTime;
            }

            shopState.lastShownOffer = actualOffer.getId();
            // This runs on every tick while an offer is shown, so the gap before a different offer
            // can appear is counted from the last tick that still had an offer.
            shopState.nextTimeOffer = Manager.getAntiCheatManager().getAppTimer().getActualTime() +
                    Manager.getGameDefaults().getOffersData().getTimeBetweenOffers();
        } else {
            // Clears the timer so the next building offer gets a fresh start time.
            shopState.offerShowDate = -1;
        }
    }

    public boolean hasActiveOffer() {
        Offer offer = getActualOffer();
        return offer != null;
    }

    public Offer getActualOffer() {
        // Keeps offers that are active, available, not expired from display and not bought, sorts
        // them with Offer.compareTo, and takes the last one, the greatest by that ordering.
        Optional<Offer> offer = Stream.of(shopState.offers)
                .filter(Offer::isActive)
                .filter(Offer::isAvailable)
                .filter(o -> !shopState.shownBuildingOffers.contains(o.getId()))
                .filter(o -> !shopState.boughtOffers.contains(o.getId()))
                .sorted(Offer::compareTo)
                .findLast();

        if (offer.isPresent()) {
            Offer current = offer.get();
            // An offer other than the one last shown is held back until nextTimeOffer has passed.
            // The offer already showing is returned again right away, so it does not flicker off
            // between ticks.
            if (shopState.lastShownOffer != current.getId()) {
                if(shopState.nextTimeOffer <= Manager.getAntiCheatManager().getAppTimer().getActualTime()){
                    activateOffer(current);
                    return current;
                } else {
                    return null;
                }
            } else {
                activateOffer(current);
                return current;
            }
        }
        return null;
    }

    /**
     * Analytics is sent first, while the offer's purchaser kind is still looked up the usual way.
     * Adding the id to boughtOffers then keeps getActualOffer from returning this offer again.
     */
    public void buyOffer(Offer itm) {
        sendBuyOfferToAnalytics(itm);
        shopState.boughtOffers.add(itm.getId());
    }

    public void sendStartOfferToAnalytics(Offer offer) {
        if (offer == null) return;

        String playerId = Manager.getGeneralManager().getState().getPlayerId();
        String version = Manager.getGameDefaults().getOffersData().getVersion();
        String purchaserKind = getPurchaserKindForOffer(offer.getId()).name();
        // A date-based offer is reported as seasonal even if it is also building-triggered; an
        // offer that is neither sends no event.
        if(offer.isActiveByDate()){
            Manager.getAnalyticsManager().sendOfferSeasonStart(playerId, version, offer.getId(), purchaserKind);
        }
        else if(offer.isActiveByBuilding()){
            Manager.getAnalyticsManager().sendOfferBuildingStart(playerId, version, offer.getId(), purchaserKind);
        }
    }

    public void sendBuyOfferToAnalytics(Offer offer) {
        if (offer == null) return;

        String playerId = Manager.getGeneralManager().getState().getPlayerId();
        String version = Manager.getGameDefaults().getOffersData().getVersion();
        String purchaserKind = getPurchaserKindForOffer(offer.getId()).name();
        if(offer.isActiveByDate()){
            Manager.getAnalyticsManager().sendOfferSeasonBuy(playerId, version, offer.getId(), purchaserKind);
        }
        else if(offer.isActiveByBuilding()){
            Manager.getAnalyticsManager().sendOfferBuildingBuy(playerId, version, offer.getId(), purchaserKind);
        }
    }


}
