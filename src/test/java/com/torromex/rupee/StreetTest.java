/*
 * Launches the game, waits for MainActivity and drives the second building of the game state
 * through its life on the street. Before it is built, a tap leaves the shop closed. Once bought it
 * shows level 1, earns its rate every second, and opens the shop when tapped. Its collector counts
 * down, ignores an early touch, and pays its item count once ready. A fourth building's collector
 * is then made ready directly and pays stars. The helpers walk the view tree to find the view that
 * belongs to a building by its identifier, and read the visible text inside a view.
 */
package com.torromex.rupee;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.viewControllers.CollectorViewController;
import com.torromex.rupee.view.BuildingLevelView;
import com.torromex.rupee.controller.viewControllers.street.BuildingViewController;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The street: a building built there earns its income every second, and its collector pays people or
 * stars once ready, and nothing before.
 */
@RunWith(RobolectricTestRunner.class)
public class StreetTest {

    @Test
    public void aBuiltBuildingEarnsItsIncomeEverySecondAndItsCollectorPaysOnlyWhenReady() {
        GameDriver game = GameDriver.launch(null);
        MainActivity activity = game.runUntil(MainActivity.class, 120);
        GameState state = Manager.getGameState();
        Building cafe = state.getBuildings().get(1);
        View street = activity.findViewById(R.id.layout_city_street_controller);
        View shop = game.view("activity_main_shop_container");

        // a building not built yet ignores taps
        viewOf(street, BuildingViewController.class, cafe).performClick();
        // Runs half a second so anything the click posted has run before the shop's visibility is
        // checked.
        game.run(0.5);
        assertEquals(View.GONE, shop.getVisibility());

        // built as the building shop does it: the street shows its level, the player earns its income
        state.setPeopleTotal(cafe.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        game.run(1);
        assertEquals("1", text(viewOf(street, BuildingLevelView.class, cafe)));
        double pps = state.getPeoplePerSecond().getValue();
        // The state's total rate must equal this building's own rate to within 1e-9.
        assertEquals(cafe.getPeoplePerSecond().getValue(), pps, 1e-9);
        double before = people();
        game.run(10);
        // The tolerance is one second of income, so a tick on either edge of the ten seconds still
        // passes: with pps 2 the gain must lie between 18 and 22.
        assertEquals(10 * pps, people() - before, pps);

        // tapped once built, it opens the building shop
        viewOf(street, BuildingViewController.class, cafe).performClick();
        game.run(0.5);
        assertEquals(View.VISIBLE, shop.getVisibility());
        game.click("activity_main_shop_close_button");
        game.run(0.5);

        // its collector counts down and pays nothing when tapped early
        CollectorViewController collector = viewOf(street, CollectorViewController.class, cafe);
        assertEquals(View.VISIBLE, collector.getVisibility());
        assertFalse(collector.isClickable());
        // A countdown such as "4:59" matches; the text is also the failure message.
        assertTrue(text(collector), text(collector).matches("\\d+:\\d\\d"));
        before = people();
        // Uses touch rather than performClick because performClick calls the listener even on a
        // view that is not clickable.
        touch(collector);
        assertEquals(0, people() - before, pps);

        // once ready it shows its amount and pays it when tapped, then counts down again
        game.run(cafe.getCollector().getTimeToReady() / 1000.0 + 1.5);
        assertTrue(collector.isClickable());
        double amount = cafe.getCollector().getItemsCount();
        // The amount is truncated to a long, so 12.7 must show as "+12".
        assertTrue(text(collector), text(collector).contains("+" + (long) amount));
        before = people();
        collector.performClick();
        assertEquals(amount, people() - before, pps);
        assertFalse(cafe.getCollector().isReady());
        // After just over a second the view shows the new countdown again and is no longer
        // clickable.
        game.run(1.1);
        assertFalse(collector.isClickable());

        // a stars collector pays stars
        Building starsBuilding = state.getBuildings().get(3);
        state.setPeopleTotal(starsBuilding.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(starsBuilding, 1, null);
        game.run(1);
        // Ticks the building past its time to ready so the collector is ready without running that
        // much game time; the following run lets the view show it.
        starsBuilding.tick(starsBuilding.getCollector().getTimeToReady() + 1);
        game.run(1.1);
        int stars = state.getStars();
        viewOf(street, CollectorViewController.class, starsBuilding).performClick();
        assertEquals(stars + (int) starsBuilding.getCollector().getItemsCount(), state.getStars());
        // At least one star must be counted, or the equality above would prove nothing.
        assertTrue(starsBuilding.getCollector().getItemsCount() >= 1);
    }

    /** A finger's tap: unlike performClick, it does nothing on a view that isn't clickable. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP ten milliseconds later at the same point make a tap, which a view that
        // is not clickable ignores.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // A click that the UP posts to the main looper only runs when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first view of the requested type whose building identifier matches, searching
     * the whole tree under root, and throws an AssertionError if none matches.
     */
    static <T extends View> T viewOf(View root, Class<T> type, Building building) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View view : all) {
            if (!type.isInstance(view)) continue;
            // Only these three view types are handled; any other type reaches the last branch and
            // fails its cast.
            int id = view instanceof BuildingViewController ? ((BuildingViewController) view).getBuilding().getIdentifier()
                    : view instanceof CollectorViewController ? ((CollectorViewController) view).getBuilding().getIdentifier()
                    : ((BuildingLevelView) view).getLevelLabel().identifier;
            if (id == building.getIdentifier()) return type.cast(view);
        }
        throw new AssertionError("no " + type.getSimpleName() + " for building " + building.getIdentifier());
    }

    /**
     * Collects depth first with each parent before its children, hidden views included.
     */
    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    /**
     * Joins the text of every visible TextView in tree order with no separator, then trims it, so
     * hidden labels add nothing.
     */
    private static String text(View view) {
        List<View> all = new ArrayList<>();
        collect(view, all);
        StringBuilder text = new StringBuilder();
        for (View v : all) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) text.append(((TextView) v).getText());
        }
        return text.toString().trim();
    }

    /**
     * Reads the total afresh on each call, so two calls bracket a change.
     */
    private static double people() {
        return Manager.getGameState().getPeopleTotal().getValue();
    }
}
