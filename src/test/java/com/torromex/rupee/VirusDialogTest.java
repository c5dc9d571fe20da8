package com.torromex.rupee;

import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.BugProcessor;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The virus: once it starts, a tap on it opens its dialog, which pays it off with stars. One game start. */
@RunWith(RobolectricTestRunner.class)
public class VirusDialogTest {

    private static String text(GameDriver game, String id) {
        return ((TextView) game.view(id)).getText().toString();
    }

    @Test
    public void theVirusIsPaidOffWithStarsAndNotWithoutEnough() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        BugProcessor bug = state.getBugProcessor();
        bug.setTimeToStart(0);
        game.run(1.5);
        assertTrue(bug.isActive());
        assertEquals(View.VISIBLE, game.view("bug_virus").getVisibility());

        game.click("bug");
        int price = bug.paybackPrice();
        assertEquals(String.valueOf(price), text(game, "payoff_price"));

        // short of stars: the star shop asks for the difference, and the virus stays
        state.setStars(price - 3);
        game.click("payoff_btn");
        game.run(1);
        assertEquals("3", text(game, "lack_value"));
        assertTrue(bug.isActive());
        assertEquals(price - 3, state.getStars());

        state.setStars(price + 5);
        game.click("payoff_btn");
        game.run(1);
        assertFalse(bug.isActive());
        assertEquals(5, state.getStars());
        assertEquals(View.GONE, game.view("bug_virus").getVisibility());

        // a virus that ends by itself while its dialog is open closes the dialog
        bug.setTimeToStart(0);
        game.run(1.5);
        game.click("bug");
        bug.setTimeToEnd(500);
        game.run(2);
        assertNull(((MainActivity) game.activity()).getSupportFragmentManager().findFragmentByTag("Virus"));
    }
}
