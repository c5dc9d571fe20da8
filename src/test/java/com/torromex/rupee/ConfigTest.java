/*
 * Tests the game data loading that the Application starts on its own. The first test waits for the
 * state to be restored. It then compares the loaded defaults, buildings, offers and new game with
 * the bundled defaults-sqbd.json and offers.json assets. The second test writes bad content into
 * the files at the config and offers paths and checks how GameDefaults.init fails for each case.
 * Its finally block writes the assets back, whatever the outcome.
 */
package com.torromex.rupee;

import android.os.Looper;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game data: the Application's own start loads both config assets and starts a new game from them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void theApplicationsStartLoadsBothConfigsAndANewGameHasTheInitialPeopleAndStars() throws Exception {
        waitForTheApplicationsStart();
        JSONObject config = new JSONObject(asset("defaults-sqbd.json"));
        JSONObject data = config.getJSONObject("data");

        // The Application's defaults state reports the configs as loaded.
        assertEquals(ClickerCoreApplication.ENUM_DEFAULTS_STATE_INITIALIZED, ClickerCoreApplication.getDefaultState());
        assertTrue(new File(ClickerCoreApplication.getPathToConfig()).isFile());
        assertTrue(new File(ClickerCoreApplication.getPathToOffers()).isFile());
        // The service version comes from the config's top-level version string.
        assertEquals(config.getString("version"), Manager.getGameDefaults().getServiceAppVersion());
        assertEquals(config.getJSONObject("collections").getJSONArray("buildings").length(),
                Manager.getEntityManager().getBuildings().size());
        assertEquals(new JSONObject(asset("offers.json")).getJSONArray("offers").length(),
                Manager.getGameDefaults().getOffersData().getOffers().size());
        // A new game starts from the data section's initial people and stars.
        assertEquals(data.getDouble("initial_people"), Manager.getGameState().getPeopleTotal().getValue(), 0);
        assertEquals(data.getInt("initial_stars"), Manager.getGameState().getStars());
    }

    @Test
    public void aConfigWithoutDataThrowsAnUnreadableOneGivesNullAndOffersThatDontMapThrow() throws Exception {
        waitForTheApplicationsStart();
        File config = new File(ClickerCoreApplication.getPathToConfig());
        File offers = new File(ClickerCoreApplication.getPathToOffers());
        try {
            write(config, "{\"version\": \"2\", \"collections\": {}}");
            // A config with no data section fails with a NullPointerException.
            assertThrows(NullPointerException.class, GameDefaults::init);

            write(config, "not a config");
            // Text that is not JSON makes init return null instead of throwing.
            assertNull(GameDefaults.init());

            write(config, asset("defaults-sqbd.json"));
            // Here offers is an object, not an array, so the offers cannot be mapped and init
            // throws with the message checked below.
            write(offers, "{\"version\": \"2\", \"offers\": {\"id\": 1}}");
            RuntimeException e = assertThrows(RuntimeException.class, GameDefaults::init);
            assertEquals("Can't read the config", e.getMessage());
        } finally {
            write(config, asset("defaults-sqbd.json"));
            write(offers, asset("offers.json"));
        }
    }

    /** The Application loads the configs on a thread of its own and hands over on the main looper. */
    private static void waitForTheApplicationsStart() throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), and idles the main looper each
        // round so the hand-over posted there can run.
        for (int i = 0; i < 1000 && !Manager.isStateRestored(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the game's state was not restored", Manager.isStateRestored());
    }

    private static String asset(String name) throws IOException {
        try (InputStream in = ClickerCoreApplication.getContext().getAssets().open(name)) {
            // Reads the whole asset as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates the parent folders in case they are not there yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
