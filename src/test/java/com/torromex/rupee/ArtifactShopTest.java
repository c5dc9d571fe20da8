/*
 * Drives one started game through the artifacts tab of the shop and checks the game state after
 * each tap. A people-price tap that cannot be paid changes nothing. A stars tap moves the first
 * artifact from available to bought and takes its stars price. A stars tap short of stars opens
 * the star shop with the missing amount, and a people tap with exactly the price buys. Last, an
 * artifact built from JSON is bought through the game manager, and the test sleeps past its action
 * time to see it expire and go back on sale.
 */
package com.torromex.rupee;

import android.widget.TextView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The artifacts tab of the shop, and what a bought artifact does. One game start: the game keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
public class ArtifactShopTest {

    @Test
    public void artifactsAreBoughtWithStarsOrPeopleNotAtAllWithoutEnoughAndTimedOnesRunOut() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        game.click("layout_tabbar_powerup");
        game.run(1);
        Artifact first = state.getAvailableArtifacts().get(0);
        int stars = state.getStars();
        // Precondition for the next tap: the starting balance is below the people price, so the
        // price-view tap must buy nothing and leave the stars as they were.
        assertTrue(first.getPeoplePrice().getValue() > state.getPeopleTotal().getValue());

        game.click("shop_art_item_price_view");
        game.run(4);
        assertTrue(state.getAvailableArtifacts().contains(first));
        assertEquals(stars, state.getStars());

        game.click("shop_art_item_crystal_button");
        game.run(4);
        assertFalse(state.getAvailableArtifacts().contains(first));
        assertTrue(state.getBoughtArtifacts().contains(first));
        // With 10 stars and a stars price of 3, for example, the balance must now read 7.
        assertEquals(stars - first.getStarsPrice(), state.getStars());

        // short of stars: the star shop asks for the difference, and nothing is bought
        Artifact next = state.getAvailableArtifacts().get(0);
        // Two stars below the price, so lack_value must read exactly 2, the difference the star
        // shop asks for.
        state.setStars(next.getStarsPrice() - 2);
        game.click("shop_art_item_crystal_button");
        game.run(2);
        assertEquals("2", ((TextView) game.view("lack_value")).getText().toString());
        assertTrue(state.getAvailableArtifacts().contains(next));
        assertEquals(next.getStarsPrice() - 2, state.getStars());
        // Back closes the star shop so the next click reaches the artifacts tab again.
        game.back();
        game.run(1);

        // People exactly equal to the price is enough to buy, and the check below expects less
        // than half the price left after the purchase.
        state.setPeopleTotal(new People(next.getPeoplePrice().getValue()));
        game.click("shop_art_item_price_view");
        game.run(4);
        assertTrue(state.getBoughtArtifacts().contains(next));
        assertTrue(state.getPeopleTotal().getValue() < next.getPeoplePrice().getValue() / 2);

        // an artifact with an action time works until that time has run out on the wall clock, then it is for sale again
        Artifact timed = new Artifact().entityFromDictionary(new JSONObject("{\"artifact_id\":99,"
                + "\"name\":\"ARTIFACT_PPC_SIMPLE_TIMED\",\"required_artifacts\":[],\"required_achievements\":[],"
                + "\"price\":\"1\",\"price_stars\":1,\"power\":1,\"action_time\":2,\"level\":1}")).copy();
        // The per-click income before the timed artifact, compared against while it works and
        // after it expires.
        double ppc = state.getPeoplePerClick().getValue();
        state.setStars(1);
        // Bought straight through the game manager with one star, the stars price in its JSON, so
        // no shop row is needed for it.
        Manager.getGameManager().buyArtifactByStars(timed, null);
        game.run(0.5);
        assertTrue(state.getBoughtArtifacts().contains(timed));
        assertTrue(state.getPeoplePerClick().getValue() > ppc);

        // Real sleep past the two action-time seconds, because the expiry is measured on the wall
        // clock, which game time from run does not move.
        Thread.sleep(2000);
        game.run(0.5);
        assertFalse(state.getBoughtArtifacts().contains(timed));
        assertTrue(state.getAvailableArtifacts().contains(timed));
        // Back to the exact value within 1e-9, so the artifact's power is fully withdrawn, not
        // only reduced.
        assertEquals(ppc, state.getPeoplePerClick().getValue(), 1e-9);
    }
}
