package com.torromex.rupee;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.roulette.RouletteTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * Leaving the game saves it to the files dir; the next start reads it back and, after an absence,
 * opens the returning screen that pays the income of the time away.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {
    private static final int ABSENCE_SECONDS = 1800;

    @Test
    public void theGameSavedOnLeavingIsRestoredAtTheNextStartWhichPaysTheOfflineIncome() throws Exception {
        // a save cut short starts a new game, which saves again
        File file = ClickerCoreApplication.getContext().getFileStreamPath("state");
        Files.write(file.toPath(), "{\"game\":{\"people\":".getBytes(StandardCharsets.UTF_8));
        GameDriver game = GameDriver.launch(null);
        MainActivity first = game.runUntil(MainActivity.class, 120);
        game.run(5);
        GameState state = Manager.getGameState();
        for (int i = 0; i < 3; i++) game.click("terminalBackground");
        Building cafe = state.getBuildings().get(1);
        state.setPeopleTotal(cafe.getUpgradePrice().sum(new People(500)));
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        game.run(1);

        // the player leaves: the game is written to the files dir; then its process ends
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(first);
        Manager.getGameManager().pause();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject savedGame = saved.getJSONObject("game");
        double people = state.getPeopleTotal().getValue();
        assertEquals(people, savedGame.getDouble("people"), 1e-6);
        assertEquals(3, savedGame.getInt("overall_taps"));
        assertEquals(1, levelOf(savedGame.getJSONArray("buildings"), cafe.getIdentifier()));

        // half an hour later, under the offline limit, the process starts again and reads it back
        JSONObject save = saved.getJSONObject("save");
        for (String key : new String[]{"last_save_time", "last_save_local_time"}) {
            save.put(key, save.getLong(key) - ABSENCE_SECONDS * 1000L);
        }
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        Manager.init();
        GameState restored = Manager.getGameState();
        assertNotSame(state, restored);
        assertEquals(people, restored.getPeopleTotal().getValue(), 1e-6);
        assertEquals(3, restored.getOverallTaps());
        assertEquals(1, restored.getBuildings().get(1).getLevel());
        assertEquals(state.getStars(), restored.getStars());

        // the old activity went with its process, with no further stop: the host starts the launcher anew
        game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        // the returning screen pays the absence's own income: PPS x its seconds x offline_power
        float offlineSeconds = Manager.getAntiCheatManager().getOfflineTime();
        assertEquals(ABSENCE_SECONDS, offlineSeconds, 30);
        GameDefaults defaults = Manager.getGameDefaults();
        double pps = restored.getPeoplePerSecond().getValue();
        double offlineIncome = pps * (long) offlineSeconds * defaults.getOfflinePower();
        double before = restored.getPeopleTotal().getValue();
        game.click("button_close");
        assertEquals(before + offlineIncome, restored.getPeopleTotal().getValue(), pps);

        // x2 saved with time left and run out while away adds the seconds it covers, at the same rate
        Manager.getGameManager().takeBonusX2();
        RouletteTest.restartFromSave(game);
        Manager.getGameState().setTimeToBonusX2Revoke(0);
        double paid = Manager.getGameManager().createOfflineBonus(ABSENCE_SECONDS * 1000L).getValue();
        assertEquals(2 * ABSENCE_SECONDS * defaults.getOfflinePower(), paid / Manager.getGameState().getPeoplePerSecond().getValue(), 1);
    }

    private static int levelOf(JSONArray buildings, int id) throws Exception {
        for (int i = 0; i < buildings.length(); i++) {
            if (buildings.getJSONObject(i).getInt("identifier") == id) return buildings.getJSONObject(i).getInt("level");
        }
        throw new AssertionError("building " + id + " not saved");
    }
}
