package com.torromex.rupee;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The buildings tab of the shop, opened from the main screen. One game start: the game keeps its state in statics. */
@RunWith(RobolectricTestRunner.class)
public class BuildingShopTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The first amount of coins in a text, such as "17.25410₿ of 12.25410₿" or "138.08M₿". */
    private static double coins(String text) {
        Matcher matcher = Pattern.compile("([0-9.]+[KMBT]?)₿").matcher(text);
        assertTrue(text, matcher.find());
        return Common.parseCoolDoubleString(matcher.group(1));
    }

    @Test
    public void buildingsAreBoughtWithPeopleStepByTheMultiplierAndShowTheShortfall() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        Building kiosk = state.getBuildings().get(0);
        double price = kiosk.getUpgradePrice(1).getValue();
        assertTrue(state.getPeopleTotal().getValue() >= price);
        game.click("layout_tabbar_build");
        game.run(1);

        game.click("layout_shop_building_item_simple_buy_people_button");
        game.run(4);
        assertEquals(1, kiosk.getLevel());
        assertTrue(state.getPeopleTotal().getValue() < price);

        // the multiplier steps through the configured counts and wraps; the price follows it
        View priceView = game.view("layout_shop_building_item_simple_buy_people_button").findViewById(R.id.peoples_per_second);
        for (String step : new String[]{"10", "100", "1"}) {
            game.click("layout_shop_building_item_simple_multiplier_coefficient_button");
            assertEquals(step, text(game.view("layout_shop_building_item_simple_multiplier_coefficient_text")));
            double expected = kiosk.getUpgradePrice(Integer.parseInt(step)).getValue();
            assertEquals(expected, coins(text(priceView)), expected * 1e-3);
        }

        // without enough people: the dialog tells the shortfall and nothing is bought
        state.setPeopleTotal(new People(1));
        game.click("layout_shop_building_item_simple_buy_people_button");
        double shortfall = kiosk.getUpgradePrice(1).getValue() - 1;
        assertEquals(shortfall, coins(text(game.view("description_with_delta"))), shortfall * 1e-3);
        assertEquals(1, kiosk.getLevel());
        assertTrue(state.getPeopleTotal().getValue() >= 1);

        // its stars offer buys the level for the stars it shows
        int stars = state.getStars();
        int starsPrice = Integer.parseInt(text(game.view("building_stars_price")));
        game.click("buy_building_by_stars");
        game.run(3);
        assertEquals(2, kiosk.getLevel());
        assertEquals(stars - starsPrice, state.getStars());

        // a building not built yet and far beyond the balance gets no stars offer
        Building cafe = state.getBuildings().get(1);
        RecyclerView list = (RecyclerView) game.view("fragment_shop_building_view_pager");
        state.setPeopleTotal(new People(1));
        // the purchase rebinds the rows; as a player sees the new price first, a second of game time refreshes them
        game.run(1);
        list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.layout_shop_building_item_simple_buy_people_button).performClick();
        game.run(0.5);
        assertEquals(View.GONE, game.view("buy_building_by_stars").getVisibility());
        assertEquals(0, cafe.getLevel());
    }
}
