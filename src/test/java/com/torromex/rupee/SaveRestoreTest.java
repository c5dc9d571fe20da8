package com.torromex.rupee;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.core.MainLoaderActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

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
 * Leaving the game saves it to the files dir; the next start reads it back and, after a long absence,
 * opens the returning screen that pays the offline income.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {

    @Test
    public void theGameSavedOnLeavingIsRestoredAtTheNextStartWhichPaysTheOfflineIncome() throws Exception {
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
        File file = new File(first.getFilesDir(), "state");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject savedGame = saved.getJSONObject("game");
        double people = state.getPeopleTotal().getValue();
        assertEquals(people, savedGame.getDouble("people"), 1e-6);
        assertEquals(3, savedGame.getInt("overall_taps"));
        assertEquals(1, levelOf(savedGame.getJSONArray("buildings"), cafe.getIdentifier()));

        // three hours later the game starts again and reads it back
        JSONObject save = saved.getJSONObject("save");
        for (String key : new String[]{"last_save_time", "last_save_local_time"}) {
            save.put(key, save.getLong(key) - 3 * 3600_000L);
        }
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        first.finish();
        Manager.init();
        GameState restored = Manager.getGameState();
        assertNotSame(state, restored);
        assertEquals(people, restored.getPeopleTotal().getValue(), 1e-6);
        assertEquals(3, restored.getOverallTaps());
        assertEquals(1, restored.getBuildings().get(1).getLevel());
        assertEquals(state.getStars(), restored.getStars());

        first.startActivity(new Intent(first, MainLoaderActivity.class));
        game.run(0.1);
        game.runUntil(MainActivity.class, 120);
        // the returning screen pays the income of the offline time, up to its limit
        GameDefaults defaults = Manager.getGameDefaults();
        double offlineIncome = restored.getPeoplePerSecond().getValue() * defaults.getOfflineMiningLimit() * defaults.getOfflinePower();
        double before = restored.getPeopleTotal().getValue();
        game.click("button_close");
        assertEquals(before + offlineIncome, restored.getPeopleTotal().getValue(), restored.getPeoplePerSecond().getValue());
    }

    private static int levelOf(JSONArray buildings, int id) throws Exception {
        for (int i = 0; i < buildings.length(); i++) {
            if (buildings.getJSONObject(i).getInt("identifier") == id) return buildings.getJSONObject(i).getInt("level");
        }
        throw new AssertionError("building " + id + " not saved");
    }
}
