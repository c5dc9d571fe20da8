package com.torromex.rupee.shop;

import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.shop.ShopManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The offer timers (offers.json): a building offer waits time_between_offers after the last offer, then shows for its duration. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    private static String timer(GameDriver game) {
        return ((TextView) game.view("offer_timer")).getText().toString();
    }

    @Test
    public void aBuildingOfferComesAfterTheWaitBetweenOffersAndEndsAfterItsDuration() {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        ShopManager shop = Manager.getShopManager();
        View balloon = game.view("offer_animated");
        game.run(1.5);
        assertEquals(1, shop.getActualOffer().getId()); // the season offer
        shop.buyOffer(shop.getActualOffer()); // as its shop item records it when bought
        Manager.getGameManager().upgradeBuildingWithId(3, 1); // the growth offer starts from building 3
        game.run(1.5);
        assertNull(shop.getActualOffer());
        assertEquals(View.INVISIBLE, balloon.getVisibility());

        Manager.getAntiCheatManager().tick(3600); // time_between_offers
        game.run(1.5);
        assertEquals(2, shop.getActualOffer().getId());
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertTrue(timer(game).matches("23:59:\\d\\d")); // its duration, a day, counts down

        Manager.getAntiCheatManager().tick(86400 - 10);
        game.run(1.5);
        assertEquals(2, shop.getActualOffer().getId());
        assertTrue(timer(game).matches("00:00:0\\d"));
        Manager.getAntiCheatManager().tick(10);
        game.run(1.5);
        assertNull(shop.getActualOffer());
        assertEquals(View.INVISIBLE, balloon.getVisibility());
    }
}
