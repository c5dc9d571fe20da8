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

/** A collector already ready when the street is made, as at a start after time away, pays on a finger's tap. */
@RunWith(RobolectricTestRunner.class)
public class ReadyCollectorTest {

    @Test
    public void aCollectorReadyWhenTheStreetIsMadePaysOnATap() {
        GameDriver game = GameDriver.launch(null);
        while (!Manager.isStateRestored()) game.run(0.05);
        GameState state = Manager.getGameState();
        Building cafe = state.getBuildings().get(1);
        state.setPeopleTotal(cafe.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        cafe.tick(cafe.getCollector().getTimeToReady() + 1);

        MainActivity activity = game.runUntil(MainActivity.class, 120);
        game.run(1);
        double amount = cafe.getCollector().getItemsCount();
        double before = state.getPeopleTotal().getValue();
        StreetTest.touch(StreetTest.viewOf(activity.findViewById(R.id.layout_city_street_controller), CollectorViewController.class, cafe));
        assertEquals(amount, state.getPeopleTotal().getValue() - before, state.getPeoplePerSecond().getValue());
    }
}
