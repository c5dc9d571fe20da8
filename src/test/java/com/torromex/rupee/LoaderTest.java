package com.torromex.rupee;

import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The loader's start-up against the game server: with it down first, then up after a retry. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @Test
    public void withTheServerDownTheLoaderOffersARetryThatCreatesThePlayerLoadsStartDataAndOpensTheGame() throws Exception {
        // the stand-in listens elsewhere, so nothing answers at the config's api_url
        StandInServer.start(GameDriver.SERVER_PORT + 1);
        GameDriver game = GameDriver.launch(null);
        // Waits up to 30 seconds of game time for the error container to become visible, and fails
        // if it does not.
        ServerJobsTest.runUntilShown(game, "main_loader_error_container", 30);
        assertEquals(game.activity().getString(R.string.loading_no_internet),
                ((TextView) game.view("main_loader_error_message")).getText().toString());
        assertEquals(View.VISIBLE, game.view("main_loader_error_repeat_button").getVisibility());

        StandInServer.stop();
        StandInServer.start(GameDriver.SERVER_PORT);
        // Taken before the click, so any time the server reports afterward is at least this value;
        // the timer check below allows 1000 ms of slack under it.
        long serverUp = System.currentTimeMillis();
        game.click("main_loader_error_repeat_button");
        game.runUntil(MainActivity.class, 120);

        String playerId = Manager.getGeneralState().getPlayerId();
        assertNotNull(playerId);
        JSONObject player = ServerJobsTest.serverPlayer(playerId);
        assertEquals(Manager.getGeneralState().getCurrentNick(), player.getString("nick"));
        assertEquals(1, Manager.getMetaState().getPlayerLeague());
        // serverUp divided by 86,400,000 gives the day count since the epoch; for example,
        // 1,728,000,000,000 ms gives 20,000. The delta of 1 allows for a day boundary between the
        // two clock readings.
        assertEquals(serverUp / (24 * 3600 * 1000L), Manager.getMetaState().getCurrentLeagueRecalcId(), 1);
        // the time check took the server's time
        assertTrue(Manager.getAntiCheatManager().getAppTimer().getActualTime() >= serverUp - 1000);
        assertEquals(ClickerCoreApplication.ENUM_DEFAULTS_STATE_INITIALIZED, ClickerCoreApplication.getDefaultState());
    }
}
