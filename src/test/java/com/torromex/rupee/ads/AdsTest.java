package com.torromex.rupee.ads;

import android.view.View;

import com.torromex.rupee.Common;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.fragments.ReturningFragment;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.BugProcessor;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.roulette.RouletteTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each job rewarded by an ad, started as the game starts it. The config tries AppLovin and MAX first: offline their
 * ads never load, so each ad comes from the next platform, AdMob. One game start in this class: the game keeps its
 * state in statics, and its loader runs once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void eachJobRewardedByAnAdRunsOnTheFirstPlatformWithAnAdReady() throws Exception {
        // the config's privacy policy asks for consent again: the loader asks AppLovin's CMP, which can show no
        // form offline, so the game goes on and keeps the time of the last consent (it asks again next start)
        GameDriver game = RouletteTest.launch();
        while (!Manager.isStateRestored()) game.run(0.05);
        RouletteTest.configure("{\"privacy_policy\":{\"gdpr_repeatable\":true,\"gdpr_interval\":60}}");
        Manager.getGdprState().setLastGdprTimestamp(1);
        game.runUntil(MainActivity.class, 120);
        assertEquals(1, Manager.getGdprState().getLastGdprTimestamp());

        GameState state = Manager.getGameState();
        GameDefaults defaults = Manager.getGameDefaults();
        // one more building level for an ad (the build shop's ads_button)
        Building first = state.getBuildings().get(0);
        int level = first.getLevel();
        Manager.getGameManager().buyUpgradeForBuildingByAds(first, 1, null);
        game.run(1);
        assertEquals(level + 1, first.getLevel());
        assertEquals(List.of("AdMob"), platformsShown());
        // a watched ad restarts the ad-bonus timer
        assertEquals(defaults.getMopubTimeInterval(), Manager.getMopubState().getTimeToAdBonus(), 1500);
        double pps = state.getPeoplePerSecond().getValue();
        assertTrue(pps > 0);

        // the x2 speed bonus, offered once its reload has passed
        game.run(defaults.getBonusX2Reload() / 1000.0 + 1);
        assertEquals(View.VISIBLE, game.view("nabiullina_speed").getVisibility());
        game.click("nabiullina_speed");
        game.run(0.5);
        assertTrue(state.isBonusX2Active());

        // the bribe: its lump of income for an ad
        openBribe(game);
        double bribe = Manager.getGameManager().createBribeSum().getValue();
        double people = state.getPeopleTotal().getValue();
        game.click("button_need");
        game.run(0.5);
        assertEquals(people + bribe, state.getPeopleTotal().getValue(), 3 * state.getPeoplePerSecond().getValue());

        // a declined bribe plays an interstitial, once the time between interstitials has passed
        openBribe(game);
        state.setLastInterstitialWatch(System.currentTimeMillis() - defaults.getTimeBetweenInterstitial() - 1);
        people = state.getPeopleTotal().getValue();
        long now = System.currentTimeMillis();
        game.click("button_not_need");
        game.run(0.5);
        assertTrue(state.getLastInterstitialWatch() >= now);
        assertEquals(people, state.getPeopleTotal().getValue(), 2 * state.getPeoplePerSecond().getValue());
        assertEquals(List.of("AdMob", "AdMob", "AdMob", "AdMob"), platformsShown());

        // an artifact bought with people (the artifacts shop) is followed by an interstitial
        state.setPeopleTotal(new People(1e6));
        game.click("layout_tabbar_powerup");
        int bought = state.getBoughtArtifacts().size();
        state.setLastInterstitialWatch(System.currentTimeMillis() - defaults.getTimeBetweenInterstitial() - 1);
        game.click("shop_art_item_price_view");
        for (int i = 0; i < 100 && platformsShown().size() < 5; i++) game.run(0.1);
        assertEquals(bought + 1, state.getBoughtArtifacts().size());
        assertTrue(state.getPeopleTotal().getValue() < 1e6);
        assertEquals(5, platformsShown().size());
        game.back();

        // the returning screen's x2: twice the offline income, once
        long away = 3_600_000L;
        double offline = Manager.getGameManager().createOfflineBonus(away).getValue();
        new ReturningFragment(away).show(((MainActivity) game.activity()).getSupportFragmentManager(), "Returning");
        game.run(0.5);
        people = state.getPeopleTotal().getValue();
        game.click("button_multiply");
        game.run(0.5);
        assertEquals(people + offline * defaults.getBonusX2Multiplier(), state.getPeopleTotal().getValue(),
                3 * state.getPeoplePerSecond().getValue());
        // the closed screen hears no more ticks
        assertEquals(0, GameDriver.subscribed(ReturningFragment.class));

        // with no ad ready, x2 waits for one: the ad that comes meanwhile plays once and pays once
        RouletteTest.configure("{\"advertisements\":{\"rewarded_distribution\":{\"default\":{\"AdMob\":-1}}}}");
        Manager.getAdsManager().initialize(game.activity());
        new ReturningFragment(away).show(((MainActivity) game.activity()).getSupportFragmentManager(), "Returning");
        game.run(0.5);
        people = state.getPeopleTotal().getValue();
        game.click("button_multiply");
        RouletteTest.configure("{}");
        Manager.getAdsManager().initialize(game.activity());
        game.run(3);
        assertEquals(7, platformsShown().size());
        assertEquals(people + offline * defaults.getBonusX2Multiplier(), state.getPeopleTotal().getValue(),
                5 * state.getPeoplePerSecond().getValue());

        // skipping virus time for an ad
        BugProcessor bug = state.getBugProcessor();
        bug.setTimeToStart(0);
        game.run(0.5);
        assertTrue(bug.isActive());
        Common.sendIntent("ui_open_fragment_virus");
        game.run(0.5);
        double end = bug.getTimeToEnd();
        game.click("skip_for_ads_btn");
        game.run(0.5);
        assertEquals(end - defaults.getTimeSkipForAd() * 1000, bug.getTimeToEnd(), 1000);
        assertEquals(8, platformsShown().size());

        // the ad-bonus timer is saved and comes back at the next start
        long timeToAdBonus = Manager.getMopubState().getTimeToAdBonus();
        RouletteTest.restartFromSave(game);
        assertEquals(timeToAdBonus, Manager.getMopubState().getTimeToAdBonus(), 200);
        game.run(2);
        assertTrue(Manager.getMopubState().getTimeToAdBonus() < timeToAdBonus);
    }

    /** The platforms that AdsManager picked, in order. */
    static List<String> platformsShown() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Platform")) names.add(item.msg);
        return names;
    }

    /** Waits for the flying slot to be free, lets a bribe fly in and taps it. */
    private static void openBribe(GameDriver game) {
        View flying = game.view("activity_main_flying_bonus");
        for (int i = 0; i < 60 && !"BONUS_TAG_BRIBE".equals(String.valueOf(flying.getTag())); i++) {
            if ("BONUS_TAG_NONE".equals(String.valueOf(flying.getTag()))) Common.sendIntent("bonus_bribe_appeared");
            game.run(1);
        }
        game.click("activity_main_flying_bonus");
        game.run(0.5);
    }
}
