package com.torromex.rupee;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.TeleportItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The teleport and the offer to buy more teleports for stars. One game start. */
@RunWith(RobolectricTestRunner.class)
public class TeleportDialogsTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aTeleportPaysTheIncomeOfItsTimeThenOffersMoreForStars() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        state.setPeopleTotal(state.getBuildings().get(0).getUpgradePrice(1));
        Manager.getGameManager().buyUpgradeForBuilding(state.getBuildings().get(0), 1, null);
        double pps = state.getPeoplePerSecond().getValue() / state.currentPpsBoostMultiplier();
        assertTrue(pps > 0);

        // as the terminal's teleport bonus starts it: an hour ahead
        Bundle hour = new Bundle();
        hour.putLong("duration", 3600);
        double people = state.getPeopleTotal().getValue();
        Common.sendIntent("ui_terminal_teleport_bonus", hour);
        game.run(6);
        assertEquals(people + pps * 3600, state.getPeopleTotal().getValue(), pps * 10);

        // then the offer of more: the shortest for its stars
        game.run(3.5);
        TeleportItems shortest = Manager.getEntityManager().teleportItemWithId(1);
        state.setStars((int) shortest.getStars() + 1);
        people = state.getPeopleTotal().getValue();
        game.click("short_teleport_btn");
        game.run(6);
        assertEquals(1, state.getStars());
        assertEquals(people + pps * shortest.getDuration() * 3600, state.getPeopleTotal().getValue(), pps * 10);

        // short of stars: the star shop asks for the difference, and there is no teleport
        game.run(3.5);
        people = state.getPeopleTotal().getValue();
        game.click("short_teleport_btn");
        game.run(6);
        assertEquals(String.valueOf((int) shortest.getStars() - 1), text(game.view("lack_value")));
        assertEquals(1, state.getStars());
        assertEquals(people, state.getPeopleTotal().getValue(), pps * 10);
    }
}
