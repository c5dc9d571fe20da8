package com.torromex.rupee;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play Games: sign-in offered at the loader; failed here, the game goes on without it and doesn't ask again. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    @Test
    public void aFailedSignInLetsTheGameGoOnWithoutPlayGamesAndIsNotOfferedAgain() {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        GameHelper helper = ClickerCoreApplication.getGameHelper();
        assertNotNull(helper);
        assertFalse(helper.isSignedIn());
        assertTrue(Manager.getGeneralState().isDeclinedLoginGp());

        // not signed in: a finished building's score stays in the game (the leaderboard is not asked)
        int level = Manager.getGameState().getBuildings().get(0).getLevel();
        Manager.getGameManager().upgradeBuildingWithId(1, 1);
        game.run(1);
        assertEquals(level + 1, Manager.getGameState().getBuildings().get(0).getLevel());

        // the next start goes to the game without offering sign-in
        ClickerCoreApplication.setGameHelper(null);
        game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        assertNull(ClickerCoreApplication.getGameHelper());
    }
}
