/*
 * Each test launches the game to its main screen through GameDriver, opens the market tab and
 * reads its RecyclerView rows by view holder type, comparing what they show with the shop data
 * held by Manager. Purchases go through the game's billing helper, which reaches a store that
 * reports billing unavailable; the last test reaches the helper's private fields by reflection and
 * calls its listener and observer directly. The server check's paid answer comes from a marker on
 * SqbaManager that a test sets and every test clears when it ends.
 */
package com.torromex.rupee.shop;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.viewHolders.MarketItemViewHolder;
import com.torromex.rupee.controller.viewHolders.OfferViewHolder;
import com.torromex.rupee.controller.viewHolders.SoftPackViewHolder;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.seasonalOffer.Offer;
import com.torromex.rupee.model.shop.BillingClientHelper;
import com.torromex.rupee.model.shop.IPurchaseObserver;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.sqba.SqbaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The market tab, the add-stars screen, offers and in-app purchases (the store answers that billing is unavailable). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough for every market row to be laid out
public class MarketTest {
    /**
     * Set by start(); each test gets a fresh launch.
     */
    private GameDriver game;

    /**
     * Clears the paid marker so it can't carry into a later test.
     */
    @After
    public void unpaid() {
        SqbaManager.clearPaidForTest();
    }

    private void start() {
        game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
    }

    private RecyclerView market() {
        game.click("layout_tabbar_shop");
        return (RecyclerView) game.view("fragment_shop_recycler_view");
    }

    /**
     * Only the attached children are looked at, so a row counts only if it was laid out; the tall
     * qualifier above makes room for all of them.
     */
    private static List<RecyclerView.ViewHolder> rows(RecyclerView list, Class<?> type) {
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(holder)) rows.add(holder);
        }
        return rows;
    }

    /**
     * Depth first, skipping an invisible view together with everything under it, each text
     * trimmed.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static int stars() {
        return Manager.getGameState().getStars();
    }

    @Test
    public void theMarketListsTheItemsWithPricesTheSoftPacksTheSubscriptionAndTheOffer() {
        start();
        RecyclerView list = market();
        List<String> shown = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows(list, MarketItemViewHolder.class)) {
            ShopItem item = ((MarketItemViewHolder) row).getShopItem();
            assertTrue(texts(row.itemView).contains(item.getPrice(ClickerCoreApplication.getContext())));
            shown.add(item.getIapName());
        }
        // The item rows in this order, one per star pack.
        assertEquals(List.of("stars_pack_1", "stars_pack_2", "stars_pack_3", "stars_pack_4", "stars_pack_5"), shown);
        List<String> all = texts(list);
        assertTrue(all.toString(), all.contains("10")); // the soft pack's price in stars
        assertTrue(all.contains("$1.99")); // the soft pack for money, shop item 80
        assertTrue(all.contains(game.activity().getString(R.string.subscription_price, "$4.99")));
        // Exactly one offer row.
        assertEquals(1, rows(list, OfferViewHolder.class).size());
        assertTrue(all.contains(Manager.getShopManager().getActualOffer().getTitle()));
    }

    @Test
    public void aPurchaseIsAttemptedAndEndsUnpaidWithTheStoresErrorGivingNothing() {
        start();
        RecyclerView list = market();
        int before = stars();
        // Starting a purchase from the first item row: the store's error is logged and no stars
        // change hands.
        rows(list, MarketItemViewHolder.class).get(0).itemView.performClick();
        game.run(1);
        assertEquals(before, stars());
        assertTrue(ShadowLog.getLogsForTag("ShopManager").stream().anyMatch(l -> l.msg.endsWith("error purchase")));

        List<String> answers = new ArrayList<>();
        // Buying shop item 2 directly must end in onFail with the helper's message, and in no
        // other callback.
        Manager.getShopManager().buyShopItem(Manager.getEntityManager().shopItemWithId(2), new CancelableBlock<Void>() {
            @Override public void onSuccess(Void v) { answers.add("paid"); }
            @Override public void onFail(Exception e) { answers.add(e.getMessage()); }
            @Override public void onCancel() { answers.add("cancelled"); }
        });
        game.run(1);
        assertEquals(List.of("Products don't load. Try again connect billing"), answers);
        assertEquals(before, stars());
    }

    @Test
    public void aSoftPackBoughtWithStarsGivesItsPeopleAndTooFewStarsShowTheShortfall() {
        start();
        View pack = rows(market(), SoftPackViewHolder.class).get(0).itemView;
        // The soft pack costs stars and gives the game state's current soft price in people.
        int price = (int) Manager.getEntityManager().softPacksWithId(1).getPrice();
        assertTrue(stars() >= price);
        int stars = stars();
        double people = Manager.getGameState().getPeopleTotal().getValue();
        double value = Manager.getGameState().getSoftPriceByStars().getValue();
        assertTrue(value > 0);
        pack.performClick();
        assertEquals(stars - price, stars());
        assertEquals(people + value, Manager.getGameState().getPeopleTotal().getValue(), 1e-6);
        while (stars() >= price) pack.performClick();
        int left = stars();
        pack.performClick();
        game.run(1);
        assertEquals(left, stars());
        // The add-stars screen shows the shortfall: with a price of 10 and 7 stars left, it reads
        // 3.
        assertEquals(String.valueOf(price - left), ((TextView) game.view("lack_value")).getText().toString());
    }

    @Test
    public void theOfferBalloonShowsItsTimerAndOpensTheOffer() {
        start();
        // Gives the balloon time to appear.
        game.run(1.5);
        Offer offer = Manager.getShopManager().getActualOffer();
        long left = offer.getDateEnd() - Manager.getAntiCheatManager().getAppTimer().getActualTime();
        View balloon = game.view("offer_animated");
        assertEquals(View.VISIBLE, balloon.getVisibility());
        // Whole days of the time left, plus one: 36 hours left gives 129,600,000 / 86,400,000 = 1,
        // shown as "2 days".
        assertEquals((left / 86_400_000L + 1) + " days", ((TextView) game.view("offer_timer")).getText().toString());
        // Tapping the balloon opens the market with the offer's row.
        game.click("offer_layout");
        RecyclerView list = (RecyclerView) game.view("fragment_shop_recycler_view");
        RecyclerView.ViewHolder row = rows(list, OfferViewHolder.class).get(0);
        assertTrue(texts(row.itemView).contains(offer.getTitle()));
        assertTrue(texts(row.itemView).contains(offer.getShopItem().getPrice(ClickerCoreApplication.getContext())));
    }

    @Test
    public void aPurchaseGivesItsEffectOnlyWhenTheStoreSignedItAndTheServerCheckAnswersPaid() throws Exception {
        start();
        // The helper and its observer are private, so reflection is the way to reach them.
        BillingClientHelper billing = (BillingClientHelper) field(Manager.getShopManager(), "billingClient");
        IPurchaseObserver observer = (IPurchaseObserver) field(billing, "observer");
        String json = "{\"orderId\":\"GPA.0000-0001\",\"packageName\":\"" + game.activity().getPackageName()
                + "\",\"productId\":\"stars_pack_1\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}";
        // Signed with a freshly made key pair, which the helper's check can't match.
        String signature = SecurityTest.sign(SecurityTest.newKeyPair(), json);
        int before = stars();

        // through the listener the billing library calls: not signed with the store's key, so dropped
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                new ArrayList<>(List.of(new Purchase(json, signature))));
        game.run(0.5);
        assertEquals(before, stars());

        // what the helper reports once the store has taken a purchase: the server check decides
        SqbaManager.setPaidForTest("stars_pack_2");
        observer.inAppComplete("stars_pack_1", json, signature, null);
        game.run(0.5);
        assertEquals(before, stars());
        SqbaManager.setPaidForTest("stars_pack_1");
        observer.inAppComplete("stars_pack_1", json, signature, null);
        game.run(0.5);
        // Once the check names this product, it pays stars_pack_1's 50 stars.
        assertEquals(before + 50, stars());
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
