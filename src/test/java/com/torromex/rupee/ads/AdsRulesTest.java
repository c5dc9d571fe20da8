/*
 * Checks how AdsManager chooses a platform, when it allows interstitials and how it treats
 * subscribers, each scenario on a fresh manager that adsManager builds from a config override. The
 * chosen platforms are read back through platformsShown, which lists the log entries under the tag
 * Platform, so within one test that list grows with every ad shown, across every manager made.
 * What a caller heard is read from an Outcome. The interstitial timer lives in the static game
 * state, so a test calls interstitialTimeHasPassed before each show it expects to run.
 */
package com.torromex.rupee.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.advertising.AdsManager;
import com.torromex.rupee.model.advertising.MopubState;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.roulette.RouletteTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.torromex.rupee.ads.AdsTest.platformsShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of AdsManager that the ad jobs rest on, with the real platforms (offline, only AdMob's stand-in loads). */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {

    @Test
    public void platformsAreTriedInWeightOrderAndANegativeWeightLeavesOneOut() throws Exception {
        AdsManager ads = adsManager("{}");
        // rewarded: AppLovin (3) and MAX (2) come first and have no ad offline, so AdMob (1) shows it
        Outcome rewarded = new Outcome();
        ads.showRewardedAd(rewarded);
        idle();
        assertEquals(List.of("success"), rewarded.events);
        assertEquals(List.of("AdMob"), platformsShown());
        // interstitial: AdMob (1) before AppLovin (0.5), which loads no interstitial offline
        interstitialTimeHasPassed();
        ads.showInterstitialAd(new Outcome());
        idle();
        assertEquals(List.of("AdMob", "AdMob"), platformsShown());
        // AdMob's lower weight makes no difference offline: AppLovin is tried first but has no
        // interstitial, so AdMob shows it and the log gets its third entry.
        ads = adsManager("{\"interstitial_distribution\":{\"default\":{\"AdMob\":0.25,\"AppLovin\":0.5}}}");
        interstitialTimeHasPassed();
        ads.showInterstitialAd(new Outcome());
        idle();
        assertEquals(List.of("AdMob", "AdMob", "AdMob"), platformsShown());

        // AdMob left out: no platform has an ad, so the loader is hidden again and the caller hears cancel
        ads = adsManager("{\"rewarded_distribution\":{\"default\":{\"AdMob\":-1,\"AppLovin\":3,\"MaxMediation\":2}}}");
        List<String> loader = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loader.add(intent.getAction());
            }
        };
        Common.subscribeToIntent("ui_show_loader", receiver);
        Common.subscribeToIntent("ui_hide_loader", receiver);
        // With AdMob at -1, no remaining platform has an ad ready, so availability is false before
        // any show.
        assertFalse(ads.checkAdsAvailability());
        Outcome none = new Outcome();
        ads.showRewardedAd(none);
        idle();
        // The receiver is unsubscribed before the asserts, so it stops collecting loader events
        // once this check is done.
        Common.unsubcribeFromIntent(receiver);
        assertEquals(List.of("cancel"), none.events);
        assertEquals(List.of("ui_show_loader", "ui_hide_loader"), loader);
        // Still three entries: the cancelled show logged no platform.
        assertEquals(3, platformsShown().size());
    }

    @Test
    public void anInterstitialWaitsTheTimeBetweenInterstitialsAfterAnyAd() throws Exception {
        AdsManager ads = adsManager("{}");
        GameState state = Manager.getGameState();
        long between = Manager.getGameDefaults().getTimeBetweenInterstitial();
        interstitialTimeHasPassed();
        Outcome first = new Outcome();
        ads.showInterstitialAd(first);
        idle();
        assertTrue(first.events.contains("success"));
        // A shown interstitial sets the last watch to the current time, within a second of this
        // check.
        assertTrue(System.currentTimeMillis() - state.getLastInterstitialWatch() < 1000);
        // within the time between interstitials nothing shows and the caller hears nothing
        Outcome again = new Outcome();
        ads.showInterstitialAd(again);
        // This leaves the gap five seconds short of the time between interstitials, so this second
        // try is still too early.
        state.setLastInterstitialWatch(System.currentTimeMillis() - between + 5000);
        ads.showInterstitialAd(again);
        idle();
        assertEquals(List.of(), again.events);
        assertEquals(1, platformsShown().size());
        // a rewarded ad starts that time again too
        interstitialTimeHasPassed();
        // The timer was cleared just before this rewarded ad, yet the next interstitial is still
        // held back, so the rewarded show reset the last watch; the log grows only by this ad.
        ads.showRewardedAd(new Outcome());
        idle();
        ads.showInterstitialAd(again);
        idle();
        assertEquals(List.of(), again.events);
        assertEquals(2, platformsShown().size());
    }

    @Test
    public void aSubscriberGetsTheRewardWithoutAnAdAndSeesNoInterstitial() throws Exception {
        AdsManager ads = adsManager("{}");
        Manager.getGameManager().setActivateSubscription("subscription_pro");
        try {
            long timeToAdBonus = Manager.getMopubState().getTimeToAdBonus();
            Outcome rewarded = new Outcome();
            ads.showRewardedAd(rewarded);
            // This is checked before idle runs any looper task: for a subscriber the reward
            // arrives at once, and no platform is logged.
            assertEquals(List.of("success"), rewarded.events);
            interstitialTimeHasPassed();
            Outcome interstitial = new Outcome();
            ads.showInterstitialAd(interstitial);
            idle();
            assertEquals(List.of(), interstitial.events);
            assertEquals(List.of(), platformsShown());
            assertEquals(timeToAdBonus, Manager.getMopubState().getTimeToAdBonus());
        } finally {
            // The subscription lives in the static game manager, so it is cleared even when an
            // assertion fails.
            Manager.getGameManager().setActivateSubscription("");
        }
    }

    /** An AdsManager on the config's ads with these changes to it, its platforms made as MainActivity makes them. */
    private static AdsManager adsManager(String advertisements) throws Exception {
        // appStarted runs first, then configure puts the given JSON under advertisements; with {}
        // it changes nothing.
        RouletteTest.appStarted();
        RouletteTest.configure("{\"advertisements\":" + advertisements + "}");
        AdsManager ads = new AdsManager(new MopubState());
        // The platforms are set up on a bare Robolectric activity, and idle lets their setup tasks
        // on the main looper run before the manager is returned.
        ads.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        return ads;
    }

    private static void interstitialTimeHasPassed() {
        GameState state = Manager.getGameState();
        // This puts the last watch one millisecond past the required gap: with a gap of 60000 ms
        // it becomes now minus 60001.
        state.setLastInterstitialWatch(System.currentTimeMillis() - Manager.getGameDefaults().getTimeBetweenInterstitial() - 1);
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What an ad's caller heard, in order. */
    private static class Outcome implements CancelableBlock<Void> {
        /**
         * The asserts compare this list whole against List.of(...), so an extra or a missing
         * callback fails them.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(Void value) {
            events.add("success");
        }

        @Override
        public void onFail(Exception e) {
            events.add("fail");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    }
}
