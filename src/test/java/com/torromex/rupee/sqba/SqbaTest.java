/*
 * Exercises the game's Sqba SDK use through SqbaHelper. The helpers wait for the application's
 * config load, clear the SqbaHelper singleton by reflection so the next getInstanse acts as a
 * fresh app start, mint bonus codes and read the latest toast. The tests check the config paths
 * and that a deep-link code pays its stars once, while reused or unknown codes toast a failure.
 * They also check that a dashless code still pays, and that a blocked registration keeps the
 * first-run flag until a later start.
 */
package com.torromex.rupee.sqba;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.core.MainLoaderActivity;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.sqba.SqbaManager;
import com.torromex.sqba.entities.UseTypeBonus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The maker's SDK as the game uses it through SqbaHelper: config versions, bonus codes, registration. */
@RunWith(RobolectricTestRunner.class)
public class SqbaTest {

    /** Waits for the Application's own config load (started in onCreate) to end, as the loader does. */
    private static Context loaded() throws InterruptedException {
        // Each round runs main-looper tasks due within 50 ms of fake time and sleeps 20 ms of real
        // time: at most 600 rounds, about 12 s of real sleep.
        for (int i = 0; i < 600 && ClickerCoreApplication.getDefaultState() != ClickerCoreApplication.ENUM_DEFAULTS_STATE_INITIALIZED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(ClickerCoreApplication.ENUM_DEFAULTS_STATE_INITIALIZED, ClickerCoreApplication.getDefaultState());
        return ClickerCoreApplication.getContext();
    }

    /** The SDK as a new start of the app makes it: a new SqbaHelper (init, registration) over this app's files. */
    private static SqbaHelper newStart() throws Exception {
        // Looked up by its declared name; renaming the field in SqbaHelper makes this throw
        // NoSuchFieldException.
        Field instance = SqbaHelper.class.getDeclaredField("instanse");
        instance.setAccessible(true);
        // The receiver is null because the field is static; the next getInstanse then builds a new
        // helper.
        instance.set(null, null);
        return SqbaHelper.getInstanse();
    }

    private static String newCode(int stars) {
        // A one-element array lets the lambda store the code, which is read right after the call,
        // so the callback must run before generateCodeWithBonus returns or null comes back.
        String[] code = new String[1];
        // For 25 the bonus body is {"stars": 25}.
        SqbaManager.getInstance().generateCodeWithBonus(UseTypeBonus.MASS, "{\"stars\": " + stars + "}", c -> code[0] = c, null);
        return code[0];
    }

    private static String lastNotification() {
        // Assumes the latest toast has a custom view holding an R.id.text TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static GameDriver startGame(Intent intent) {
        GameDriver game = GameDriver.launch(intent);
        game.runUntil(MainActivity.class, 120);
        game.run(0.5);
        return game;
    }

    @Test
    public void theConfigLoadsThroughSqbaVersionsAtStart() {
        startGame(null);
        // the local copies of the bundled files, not the sqba download folder
        assertTrue(ClickerCoreApplication.getPathToConfig().endsWith("/defaults-sqbd.json"));
        assertTrue(ClickerCoreApplication.getPathToOffers().endsWith("/offers.json"));
        assertFalse(ClickerCoreApplication.getPathToConfig().contains("sqba_files"));
        assertFalse(Manager.getGameDefaults().getOffersData().getOffers().isEmpty());
    }

    @Test
    public void aDeepLinkCodeAddsItsStarsOnceAndAWrongOrReusedCodeShowsTheFailure() throws Exception {
        Context context = loaded();
        SqbaHelper sqba = newStart();
        String code = newCode(25);
        int stars = Manager.getGameState().getStars();
        // A VIEW intent on the app's URL scheme with host bonus and the code as its query;
        // setClass routes it explicitly to MainLoaderActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.url_scheme) + "://bonus?code=" + code))
                .setClass(context, MainLoaderActivity.class);
        startGame(link);
        assertEquals(stars + 25, Manager.getGameState().getStars());
        assertEquals(context.getString(R.string.microalert_bonus_code_success, "25", "stars"), lastNotification());

        String failed = context.getString(R.string.microalert_bonus_code_failed);
        sqba = newStart(); // a later start: the code was used already
        sqba.useCurrentCode(code);
        assertEquals(failed, lastNotification());
        // Both checks expect the same text, so without this reset the next assert could pass on
        // the reused code's toast even if the unknown code showed none.
        ShadowToast.reset();
        sqba.useCurrentCode("NO-SU-CH");
        assertEquals(failed, lastNotification());
        assertEquals(stars + 25, Manager.getGameState().getStars());
    }

    @Test
    public void aCodeTypedWithoutItsDashesIsFoundOnTheRetry() throws Exception {
        startGame(null);
        SqbaHelper sqba = newStart();
        int stars = Manager.getGameState().getStars();
        String code = newCode(7);
        // Every dash is removed, yet all 7 stars must still be paid.
        sqba.useCurrentCode(code.replace("-", ""));
        assertEquals(stars + 7, Manager.getGameState().getStars());
        assertEquals(ClickerCoreApplication.getContext().getString(R.string.microalert_bonus_code_success, "7", "stars"),
                lastNotification());
    }

    @Test
    public void aFailedRegistrationIsRetriedAtTheNextStart() throws Exception {
        Context context = loaded();
        // The preferences file named from the package plus SqbaHelper, where first_run_app is
        // kept.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "SqbaHelper", Context.MODE_PRIVATE);
        prefs.edit().clear().commit(); // as on a first start
        File blocker = new File(context.getFilesDir(), "sqba_store.json.tmp");
        // mkdirs gives false if the path already exists, so this also shows it was absent.
        assertTrue(blocker.mkdirs()); // the SDK can't write its records
        newStart();
        // Defaults to true, so a missing key also reads as a first run; true here means the failed
        // registration left it unmarked.
        assertTrue(prefs.getBoolean("first_run_app", true));

        assertTrue(blocker.delete());
        newStart();
        // Now false: the second start's registration went through.
        assertFalse(prefs.getBoolean("first_run_app", true));
    }
}
