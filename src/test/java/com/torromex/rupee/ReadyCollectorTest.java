package com.torromex.rupee;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.viewControllers.CollectorViewController;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A collector already ready when the street is made, as at a start after time away, takes taps and pays. */
@RunWith(RobolectricTestRunner.class)
public class ReadyCollectorTest {

    @Test
    public void aCollectorReadyWhenTheStreetIsMadeTakesTapsAndPays() {
        GameDriver game = GameDriver.launch(null);
        while (!Manager.isStateRestored()) game.run(0.05);
        Building cafe = Manager.getGameState().getBuildings().get(1);
        Manager.getGameState().setPeopleTotal(cafe.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        cafe.tick(cafe.getCollector().getTimeToReady() + 1);
        // saved, so the cafe comes back as it is should the loader read the save again
        Manager.saveStateIfNeeded(true);

        MainActivity activity = game.runUntil(MainActivity.class, 120);
        GameState state = Manager.getGameState();
        cafe = state.getBuildings().get(1);
        CollectorViewController collector = StreetTest.viewOf(activity.findViewById(R.id.layout_city_street_controller), CollectorViewController.class, cafe);
        // the street places its collectors when it is laid out: a ready one takes taps
        for (int i = 0; i < 300 && collector.getWidth() == 0; i++) game.run(0.1);
        assertTrue(collector.isClickable());
        double amount = cafe.getCollector().getItemsCount();
        double before = state.getPeopleTotal().getValue();
        collector.performClick();
        assertEquals(amount, state.getPeopleTotal().getValue() - before, state.getPeoplePerSecond().getValue());
    }
}
