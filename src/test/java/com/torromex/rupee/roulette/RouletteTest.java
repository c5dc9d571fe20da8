package com.torromex.rupee.roulette;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.fragments.AfterSpinDialog;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.rupee.model.game.entities.FortuneOutcome.OutcomeKind;
import com.torromex.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The roulette tab as the game opens it (ShopRouletteFragment, AfterSpinDialog). One game start in this class:
 * the game keeps its state in statics, and its loader runs once a process.
 */
@RunWith(RobolectricTestRunner.class)
public class RouletteTest {

    @Test
    public void theWheelSpinsForStarsOrAFreeChargeAndChargesComeBackWithGameTime() throws Exception {
        GameDriver game = startGame();
        Manager.getGameState().setStars(2);
        game.click("layout_tabbar_roulette");
        game.run(0.5);
        assertEquals("3/3", text(game, "charges_amount"));
        // the wheel can't be turned before a spin is bought
        fling(game, 60);
        assertEquals(View.VISIBLE, game.view("buttons").getVisibility());

        // a paid spin without enough stars shows the shortfall on the add-stars screen, and spends nothing
        game.click("rotate_for_pay");
        game.run(0.5);
        assertEquals("3", text(game, "lack_value"));
        assertEquals(2, Manager.getGameState().getStars());
        game.back();

        Manager.getGameState().setStars(20);
        game.click("rotate_for_pay");
        assertEquals(15, Manager.getGameState().getStars());
        assertEquals(View.VISIBLE, game.view("rotate_action").getVisibility());
        // a fling too small to turn the wheel doesn't count: the spin stays bought
        fling(game, 0);
        game.run(1);
        assertEquals(View.VISIBLE, game.view("rotate_action").getVisibility());
        // the drawn outcome is shown by AfterSpinDialog and paid on Take (the draw is left one outcome)
        List<FortuneOutcome> outcomes = Manager.getFortuneState().getPossibleOutcomes();
        FortuneOutcome boost = outcomes.stream().filter(outcome -> outcome.getKind() == OutcomeKind.SmallBoost).findFirst().get();
        outcomes.removeIf(outcome -> outcome.getKind() != OutcomeKind.Stars);
        int prize = (int) outcomes.get(0).getPower();
        fling(game, 60);
        game.run(8);
        assertEquals(String.valueOf(prize), text(game, "win_item_description"));
        game.click("take_button");
        assertEquals(15 + prize, Manager.getGameState().getStars());
        // its mini shop hears no more ticks once the dialog is gone
        assertEquals(0, GameDriver.subscribed(AfterSpinDialog.class));
        assertEquals(View.VISIBLE, game.view("buttons").getVisibility());

        // a free spin: the ad plays, then a charge is spent and the wheel turns
        game.click("rotate_for_free");
        game.run(1);
        assertEquals(2, Manager.getFortuneState().getChargesAmount());
        assertTrue(text(game, "charges_amount").startsWith("2/3 (00:59:5"));
        assertEquals(View.VISIBLE, game.view("rotate_action").getVisibility());
        // its outcome a boost, paid once on Take and not again when the dialog closes itself 4 s on
        outcomes.set(0, boost);
        fling(game, -60);
        for (int i = 0; i < 100 && game.dialogRoot() == null; i++) game.run(0.1);
        int taken = Manager.getGameState().getBonusesCollectedTotal();
        game.click("take_button");
        game.run(5);
        assertEquals(taken + 1, Manager.getGameState().getBonusesCollectedTotal());
        // the boost closed the shop
        game.click("layout_tabbar_roulette");

        // with the config's repair time at 5 s: no charge left says to wait and shows when the next comes
        configure("{\"fortune_wheel_charges_repair_time\":5}");
        for (int i = 0; i < 2; i++) {
            Manager.getFortuneManager().resetTimer();
            Manager.getFortuneManager().wasteCharge();
        }
        game.run(1.2);
        assertEquals(View.VISIBLE, game.view("rotate_disabled").getVisibility());
        assertTrue(text(game, "timer_disabled").startsWith("00:00:0"));
        game.click("rotate_for_free");
        assertTrue(game.texts().contains(game.activity().getString(R.string.please_wait)));
        assertEquals(0, Manager.getFortuneState().getChargesAmount());
        game.run(4.5);
        assertEquals(1, Manager.getFortuneState().getChargesAmount());
        assertEquals(View.VISIBLE, game.view("rotate_for_free").getVisibility());
        game.run(12);
        assertEquals("3/3", text(game, "charges_amount"));

        // the charges and their timer are saved, and come back at the next start; time goes on from there
        Manager.getFortuneManager().resetTimer();
        Manager.getFortuneManager().wasteCharge();
        Manager.getFortuneManager().wasteCharge();
        restartFromSave(game);
        assertEquals(1, Manager.getFortuneState().getChargesAmount());
        assertTrue(Manager.getFortuneState().getTimeToNextCharge() > 0);
        game.run(5.5);
        assertTrue(Manager.getFortuneState().getChargesAmount() >= 2);
    }

    // ---- helpers

    /** Starts the game as the launcher does, to the main screen. */
    public static GameDriver startGame() {
        GameDriver game = launch();
        game.runUntil(MainActivity.class, 120);
        return game;
    }

    /** Starts the launcher. */
    public static GameDriver launch() {
        return GameDriver.launch(null);
    }

    /** Lets the Application load the config and restore the game, without the screens. */
    public static void appStarted() {
        StandInServer.start(GameDriver.SERVER_PORT);
        for (int i = 0; i < 600 && !Manager.isStateRestored(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(Manager.isStateRestored());
    }

    /**
     * A config update as the game gets one: the config's data with these values changed (objects one level deep).
     * A whole data object, since GameDefaults takes some absent keys as defaults (api_url among them).
     */
    public static void configure(String changes) throws Exception {
        InputStream in = ClickerCoreApplication.getContext().getAssets().open("defaults-sqbd.json");
        JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        JSONObject update = new JSONObject(changes);
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject into = data.optJSONObject(key), from = update.optJSONObject(key);
            if (into == null || from == null) {
                data.put(key, update.get(key));
                continue;
            }
            for (Iterator<String> inner = from.keys(); inner.hasNext(); ) {
                String name = inner.next();
                into.put(name, from.get(name));
            }
        }
        Manager.getGameDefaults().getValuesFromDictionary(data);
    }

    /** The game goes to the background (it stops and saves), and starts again from its save file. */
    public static void restartFromSave(GameDriver game) {
        Manager.getGameManager().pause();
        assertTrue(ClickerCoreApplication.getContext().getFileStreamPath("state").exists());
        Manager.restoreState(null);
        Manager.resumeGame(game.activity());
    }

    private static String text(GameDriver game, String id) {
        return ((TextView) game.view(id)).getText().toString();
    }

    /** A swipe on the wheel, from right of its centre, dy pixels down (0: no movement). */
    private static void fling(GameDriver game, float dy) {
        View wheel = game.view("roulette");
        int[] at = new int[2];
        wheel.getLocationOnScreen(at);
        float x = at[0] + wheel.getWidth() / 2f + 100, y = at[1] + wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
