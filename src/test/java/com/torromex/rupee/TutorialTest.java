package com.torromex.rupee;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tutorial hints of TutorialManager: the finger on the terminal, the next-building and rank bubbles. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void anIdlePlayerIsShownTheFingerOrTheNextBuildingAndOnceRichTheRankBubbleUntilTapped() throws InterruptedException {
        GameDriver game = GameDriver.launch(null);
        MainActivity activity = game.runUntil(MainActivity.class, 120);
        GameState state = Manager.getGameState();
        View finger = game.view("hint_finger");
        View nextBuilding = game.view("help_bubble_building");
        View rank = game.view("rank_tutorial");
        long idle = Manager.getGameDefaults().getHintTimerInit();

        // with nothing to buy, an idle player is pointed at the terminal; any touch takes the finger away
        state.setPeopleTotal(new People(0));
        touchScreen(activity);
        idleFor(game, idle);
        assertEquals(View.VISIBLE, finger.getVisibility());
        assertTrue(nextBuilding.getVisibility() != View.VISIBLE);
        touchScreen(activity);
        game.run(0.2);
        assertTrue(finger.getVisibility() != View.VISIBLE);

        // with the next building affordable, the bubble points at it; being rich also shows the rank bubble
        state.setPeopleTotal(new People(1_000_000));
        game.run(0.2);
        assertEquals(View.VISIBLE, rank.getVisibility());
        assertTrue(nextBuilding.getVisibility() != View.VISIBLE);
        idleFor(game, idle);
        assertEquals(View.VISIBLE, nextBuilding.getVisibility());
        assertTrue(finger.getVisibility() != View.VISIBLE);

        // tapping the rank bubble marks the tutorial shown: it doesn't come back
        game.click("rank_tutorial");
        game.run(1);
        assertEquals(View.GONE, rank.getVisibility());
        assertTrue(state.isTutorialShowed());
    }

    /** The hints count the idle time by the wall clock. */
    private static void idleFor(GameDriver game, long millis) throws InterruptedException {
        Thread.sleep(millis + 500);
        game.run(0.2);
    }

    private static void touchScreen(MainActivity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
