/*
 * Reports gameplay, ad, offer and purchase events to YandexMetrica, and some ad and purchase
 * events to Facebook's AppEventsLogger. It keeps a session counter and a first-launch time in an
 * AnalyticsState that it changes directly through package-private fields. wasInOffline and
 * updateFirstLaunch write that state. The building and offer events read it through getCurrentDay
 * and the session count, so day stays 0 until updateFirstLaunch has stored a non-zero time. Google
 * Play purchases become YandexMetrica revenue reports in handlePurchase.
 */
package com.torromex.rupee.model.analytics;

import static com.torromex.rupee.model.analytics.AnalyticsConstants.*;

import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.shop.ShopItem;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnalyticsManager {
    /**
     * This is the threshold compared against the interval given to wasInOffline, in the caller's
     * units.
     */
    private static final long MAX_OFFLINE_INTERVAL = 240000;

    private AnalyticsState state;

    public AnalyticsManager(AnalyticsState state) {
        this.state = state;
    }

    /**
     * A new session is counted when the gap is at least 240000, or when the count is 0 or less.
     * For example, with count 3, an interval of 100000 keeps 3 and an interval of 300000 makes 4.
     * A state restored without a session count holds 0, so it is raised to 1 even after a short
     * gap.
     */
    public void wasInOffline(long interval) {
        if (interval < MAX_OFFLINE_INTERVAL && state.getSessionCount() > 0) {
            return;
        }

        state.sessionCount++;
    }

    /**
     * The time is written only while it is still 0, so later launches keep the first one. If the
     * timer itself reports 0, nothing is stored and the next call tries again.
     */
    public void updateFirstLaunch() {
        if (state.firstLaunchTime == 0) {
            state.firstLaunchTime = Manager.getAntiCheatManager().getAppTimer().getActualTime();
        }
    }

    public void savePlayerId() {
        // The player id is sent with a leading "-", so id "123" becomes profile "-123".
        YandexMetrica.setUserProfileID(String.format("-%s", Manager.getGeneralState().getPlayerId()));
    }

    public void sendAdsViewFromRoulette() {
        sendAdsViewRewardedFrom(ROULETTE_SOURCE_PARAM);
    }

    public void sendAdsViewFromX2() {
        sendAdsViewRewardedFrom(X2_SOURCE_PARAM);
    }

    public void sendAdsViewFromBribe() {
        sendAdsViewRewardedFrom(BRIBE_SOURCE_PARAM);
    }

    public void sendAdsViewFromNewBuilding() {
        sendAdsViewRewardedFrom(NEW_BUILDING_SOURCE_PARAM);
    }

    public void sendAdsViewFromOldBuilding() {
        sendAdsViewRewardedFrom(OLD_BUILDING_SOURCE_PARAM);
    }

    public void sendAdsViewFromOffline() {
        sendAdsViewRewardedFrom(OFFLINE_SOURCE_PARAM);
    }

    public void sendAdsViewFromBug() {
        sendAdsViewRewardedFrom(BUG_SOURCE_PARAM);
    }

    /**
     * Nothing is reported while a subscription is available. Otherwise the same event name and
     * source value go to both YandexMetrica and Facebook.
     */
    private void sendAdsViewRewardedFrom(String source) {

        if (Manager.getGameState().isSubscriptionAvailable()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(SOURCE_PARAM, source);
        YandexMetrica.reportEvent(ADS_VIEW_REWARDED_FROM_EVENT, params);

        Bundle bundleForFB = new Bundle();
        bundleForFB.putString(SOURCE_PARAM, source);
        AppEventsLogger.newLogger(ClickerCoreApplication.getContext()).logEvent(ADS_VIEW_REWARDED_FROM_EVENT, bundleForFB);
    }

    public void sendAdsViewEvent() {
        YandexMetrica.reportEvent(ADS_VIEW_EVENT);

        AppEventsLogger.newLogger(ClickerCoreApplication.getContext()).logEvent(ADS_VIEW_EVENT);
    }

    public void sendAdsViewEventInterstitial() {
        YandexMetrica.reportEvent(ADS_VIEW_INTERSTITIAL_EVENT);

        AppEventsLogger.newLogger(ClickerCoreApplication.getContext()).logEvent(ADS_VIEW_INTERSTITIAL_EVENT);
    }

    /**
     * This builds a nested map keyed by the building number. For example, building 5 on day 2 of
     * session 7 sends {"5": {"day": 2, "session": 7}}.
     */
    public void sendBuyNewBuilding(int buildingNumber) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> nestedParams = new HashMap<>();

        // Math.abs turns a negative day into a positive one. This happens when the timer is behind
        // the stored first-launch time.
        nestedParams.put(DAY_PARAM, Math.abs(getCurrentDay()));
        nestedParams.put(SESSION_PARAM, state.getSessionCount());

        params.put(String.valueOf(buildingNumber), nestedParams);
        YandexMetrica.reportEvent(BUY_NEW_BUILDING_EVENT, params);
    }

    public void sendOfferBuildingStart(String playerId, String configVersion, int buildingNumber, String purchaserKind) {
        Map<String, Object> params = prepareParamsForOffers(playerId, configVersion, buildingNumber, purchaserKind);

        YandexMetrica.reportEvent(OFFER_BUILDING_START, params);
    }

    public void sendOfferBuildingBuy(String playerId, String configVersion, int buildingNumber, String purchaserKind) {
        Map<String, Object> params = prepareParamsForOffers(playerId, configVersion, buildingNumber, purchaserKind);

        YandexMetrica.reportEvent(OFFER_BUILDING_BUY, params);
    }

    public void sendOfferSeasonStart(String playerId, String configVersion, int buildingNumber, String purchaserKind) {
        Map<String, Object> params = prepareParamsForOffers(playerId, configVersion, buildingNumber, purchaserKind);

        YandexMetrica.reportEvent(OFFER_SEASON_START, params);
    }

    public void sendOfferSeasonBuy(String playerId, String configVersion, int buildingNumber, String purchaserKind) {
        Map<String, Object> params = prepareParamsForOffers(playerId, configVersion, buildingNumber, purchaserKind);

        YandexMetrica.reportEvent(OFFER_SEASON_BUY, params);
    }

    /**
     * Shared by the four offer events, so all of them carry the same shape. Player id and config
     * version sit at the top level, and day, session and purchaser kind sit under the
     * building-number key.
     */
    private Map<String, Object> prepareParamsForOffers(String playerId, String configVersion, int buildingNumber, String purchaserKind) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> nestedParams = new HashMap<>();

        nestedParams.put(DAY_PARAM, Math.abs(getCurrentDay()));
        nestedParams.put(SESSION_PARAM, state.getSessionCount());
        nestedParams.put(PURCHASER_KIND_PARAM, purchaserKind);

        params.put(PLAYER_ID_PARAM, playerId);
        params.put(CONFIG_VERSION_PARAM, configVersion);
        params.put(String.valueOf(buildingNumber), nestedParams);
        return params;
    }

    public void sendNoAds() {
        YandexMetrica.reportEvent(NO_ADS_EVENT);
    }

    public void sendNoAdsInterstitial() {
        YandexMetrica.reportEvent(NO_ADS_INTERSTITIAL_EVENT);
    }

    /**
     * A null or empty id sends nothing. A non-numeric id makes Long.parseLong throw
     * NumberFormatException out of this method. A negative id such as "-42" is reported as "42".
     */
    public void sendPostInstall(String playerId) {
        if (playerId == null || playerId.isEmpty()) {
            return;
        }
        String playerIdValue = String.valueOf(Math.abs(Long.parseLong(playerId)));

        Map<String, Object> params = new HashMap<>();
        params.put(PLAYER_ID_PARAM, playerIdValue);
        YandexMetrica.reportEvent(POST_INSTALL_EVENT, params);
    }

    /**
     * The amount is always logged as USD.
     */
    public void sendPurchaseInFbMetric(float amount) {
        AppEventsLogger.newLogger(ClickerCoreApplication.getContext()).logPurchase(new BigDecimal(amount),
                Currency.getInstance("USD"));
    }

    /**
     * The raw purchase response and its signature are attached as event parameters next to the
     * amount.
     */
    public void sendPurchaseInYaMetric(String responseData, String signature, float amount) {
        Map<String, Object> params = new HashMap<>();
        params.put(RESPONSE_DATA_PARAM, responseData);
        params.put(SIGNATURE_PARAM, signature);
        params.put(AMOUNT_PARAM, amount);
        YandexMetrica.reportEvent(PURCHASE_EVENT, params);
    }

    public void handlePurchase(Purchase purchase, ShopItem gameItem) {

        // A purchase with no matching shop item is not reported.
        if (gameItem == null) {
            return;
        }

        Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                .withData(purchase.getOriginalJson())
                .withSignature(purchase.getSignature())
                .build();

        // YandexMetrica takes amounts in micros, so a dollar equivalent of 5 becomes 5000000. The
        // product id is the first entry of the purchase's product list, and the payload always
        // marks Google Play as the source.
        Revenue revenue = Revenue.newBuilderWithMicros(gameItem.getDollarEquivalent() * 1000000, Currency.getInstance("USD"))
                .withProductID(purchase.getProducts().get(0))
                .withQuantity(purchase.getQuantity())
                .withReceipt(receipt)
                .withPayload("{\"source\":\"Google Play\"}")
                .build();

        YandexMetrica.reportRevenue(revenue);
    }

    /**
     * Returns 0 while either the timer or the first-launch time is 0. Otherwise it returns whole
     * days between them, truncated toward zero: a difference of 90000000 ms gives 1, and -90000000
     * gives -1.
     */
    private long getCurrentDay() {
        if (Manager.getAntiCheatManager().getAppTimer().getActualTime() == 0 ||
                state.getFirstLaunchTime() == 0) return 0;

        return TimeUnit.MILLISECONDS.toDays(
                Manager.getAntiCheatManager().getAppTimer().getActualTime() - state.getFirstLaunchTime());
    }
}
