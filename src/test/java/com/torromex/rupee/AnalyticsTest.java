package com.torromex.rupee;

import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SqbaData;
import com.torromex.rupee.model.analytics.AnalyticsManager;
import com.torromex.rupee.model.shop.ShopItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Analytics: the SDKs set up at start take the game's events; the advertising id's failure here is handled. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void analyticsEventsAreSentAtStartOnPurchasesAdsAndTheBug() throws Exception {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);

        // at start: the session and the first launch are counted
        assertEquals(1, Manager.getAnalyticsState().getSessionCount());
        assertTrue(Manager.getAnalyticsState().getFirstLaunchTime() > 0);

        // an ad watched, one for the bug, and a purchase, as the game reports them
        AnalyticsManager analytics = Manager.getAnalyticsManager();
        analytics.sendAdsViewEvent();
        analytics.sendAdsViewFromBug();
        ShopItem item = Manager.getEntityManager().getAllShopItems().get(0);
        String purchase = "{\"productId\":\"" + item.getIapName() + "\",\"purchaseToken\":\"token\",\"quantity\":1}";
        analytics.sendPurchaseInYaMetric(purchase, "signature", item.getDollarEquivalent());
        analytics.sendPurchaseInFbMetric(item.getDollarEquivalent());
        analytics.handlePurchase(new Purchase(purchase, "signature"), item);
        game.run(1);
        String events = String.join("\n", facebookEvents());
        assertTrue(events, events.contains("\"_eventName\":\"ads_view\""));
        assertTrue(events, events.contains("\"_eventName\":\"ads_view_rew_from\"") && events.contains("\"source\":\"bug\""));
        assertTrue(events, events.contains("\"_eventName\":\"fb_mobile_purchase\""));

        // no advertising id here (no Play services): the billing payload carries an empty one
        SqbaData data = new SqbaData(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && data.generateBillingPayload().get("device_id") == null; i++) game.run(0.1);
        assertEquals("", data.generateBillingPayload().get("device_id"));
    }

    private static List<String> facebookEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("FacebookSDK.AppEvents".equals(item.tag)) events.add(item.msg);
        }
        return events;
    }
}
