package com.torromex.rupee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.torromex.rupee.controller.core.FriendCityActivity;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.core.MainLoaderActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.social.Friend;
import com.torromex.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game-server jobs, each through the game's own screens against the loopback stand-in. The stand-in keeps
 * running between the methods, so the player that one start created is the one the next start finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String API = "http://127.0.0.1:" + GameDriver.SERVER_PORT + "/api";
    /**
     * Set by start() and by the cheater test; it stays null in the failed-request test, which
     * never launches the game.
     */
    private GameDriver game;
    /**
     * Set only by start(), so it is null in the cheater test.
     */
    private MainActivity main;

    /** Lets the last answers arrive, then ends the screens, so that the next method's game alone gets the events. */
    @After
    public void endTheScreens() {
        if (game == null) return;
        game.run(1);
        // Both the current activity and the kept main one are checked. The isDestroyed test stops
        // the same object from being destroyed twice when they are one.
        for (Activity activity : new Activity[]{game.activity(), main}) {
            if (activity != null && !activity.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
    }

    @Test
    public void aWrongOutKeyCountsAsACheaterWithNoRetry() {
        StandInServer.start(GameDriver.SERVER_PORT);
        StandInServer.setTimeSalt("forged");
        try {
            game = GameDriver.launch(null);
            runUntilShown(game, "main_loader_error_container", 30);
            assertEquals(game.activity().getString(R.string.loading_cheater),
                    ((TextView) game.view("main_loader_error_message")).getText().toString());
            // INVISIBLE rather than VISIBLE means no retry is offered, and five more seconds must
            // still leave the loader in front.
            assertEquals(View.INVISIBLE, game.view("main_loader_error_repeat_button").getVisibility());
            game.run(5);
            assertTrue(game.activity() instanceof MainLoaderActivity);
        } finally {
            StandInServer.setTimeSalt(null);
        }
    }

    @Test
    public void theGameSavesToTheServerOnStop() throws Exception {
        start();
        double saved = serverCity().getDouble("people");
        // Six seconds let the terminal greeting finish; taps during the greeting earn nothing.
        game.run(6);
        for (int i = 0; i < 3; i++) game.click("terminalBackground");
        double people = Manager.getGameState().getPeopleTotal().getValue();
        // Ensures the taps changed the total, otherwise the equality after stopping would pass
        // without any save.
        assertNotEquals(saved, people, 0);

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(game.activity());
        // Polls for up to 10 seconds before the exact (delta 0) comparison.
        await(game, () -> serverCity().getDouble("people") == people, 10);
        assertEquals(people, serverCity().getDouble("people"), 0);
    }

    @Test
    public void theTournamentTableListsTheLeague() throws Exception {
        // The rival is created on the server before the game starts.
        String rival = rival("Rival Table", null);
        start();
        game.click("layout_city_info_panel_statistic_button");
        await(game, () -> rowNicks().contains(rival), 10);
        List<String> nicks = rowNicks();
        assertTrue(nicks.toString(), nicks.contains(rival));
        assertTrue(nicks.toString(), nicks.contains(Manager.getGeneralState().getCurrentNick()));
    }

    @Test
    public void renamingTakes2To15CharactersReachesTheServerAndElseShowsTheWrongName() throws Exception {
        start();
        String nick = Manager.getGeneralState().getCurrentNick();
        game.click("layout_city_info_panel_statistic_button");
        await(game, () -> rowNicks().contains(nick), 10);
        String wrongName = game.activity().getString(R.string.actionsheet_note_wrong_name);
        // Both names fall outside 2 to 15 characters: "N" has 1 and "Sixteen chars ok" has 16.
        // Each must raise exactly one wrong-name toast and keep the nick.
        for (String name : new String[]{"N", "Sixteen chars ok"}) {
            int toasts = ShadowToast.shownToastCount();
            rename(nick, name);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(wrongName, lastToastText());
            assertEquals(nick, Manager.getGeneralState().getCurrentNick());
        }
        // "Fifteen chars!!" has exactly 15 characters, the top of the accepted range.
        rename(nick, "Fifteen chars!!");
        // Waits for both the table row and the server's stored nick, since they update separately.
        await(game, () -> rowNicks().contains("Fifteen chars!!")
                && "Fifteen chars!!".equals(serverPlayer(Manager.getGeneralState().getPlayerId()).getString("nick")), 10);
        assertEquals("Fifteen chars!!", Manager.getGeneralState().getCurrentNick());
        assertEquals("Fifteen chars!!", serverPlayer(Manager.getGeneralState().getPlayerId()).getString("nick"));
        assertTrue(rowNicks().contains("Fifteen chars!!"));
    }

    @Test
    public void aFriendsCityOpensFromTheTableAndClosesBackToTheGame() throws Exception {
        // The city JSON goes up as the player's data. The friend screen must then show 4321 people
        // and a first building at level 3.
        String rival = rival("Rival City", "{\"people\": 4321, \"pps\": 2, \"stars\": 7,"
                + " \"buildings\": [{\"identifier\": 1, \"level\": 3}]}");
        start();
        game.click("layout_city_info_panel_statistic_button");
        await(game, () -> rowNicks().contains(rival), 10);
        tapRow(rival);
        game.runUntil(FriendCityActivity.class, 10);

        assertEquals(rival, ((TextView) game.view("activity_city_friend_name")).getText().toString());
        Friend friend = Manager.getGameState().getSelectedFriend();
        assertEquals(4321, friend.getCity().getPeopleTotal().getValue(), 0);
        assertEquals(3, friend.getCity().getBuildings().get(0).getLevel());

        // its close button brings the game's own city back
        game.click("activity_friend_close_button");
        // assertSame proves the original MainActivity comes back, not a newly made one.
        assertSame(main, game.runUntil(MainActivity.class, 5));
    }

    @Test
    public void otherGamesShowInSettingsAndOpenTheirStorePage() throws Exception {
        start();
        game.click("layout_city_settings");
        RecyclerView list = (RecyclerView) game.view("other_games_recycler_view");
        await(game, () -> list.getChildCount() > 0, 10);
        assertEquals(3, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.harbortycoon", store.getDataString());
    }

    @Test
    public void theReferralLinkAndRewardReachThePlayer() throws Exception {
        start();
        Common.sendIntent("ui_show_referal_link");
        await(game, () -> game.view("refLinkView") != null, 10);
        String link = ((TextView) game.view("refLinkView")).getText().toString();
        assertTrue(link, link.endsWith("/referal/invite/" + Manager.getGeneralState().getPlayerId()));

        // a friend opens the link and installs the game
        new URL(link).openStream().close();
        post("/player/create", "");
        int stars = Manager.getGameState().getStars();
        // Called directly, so the referral data is fetched now rather than on some later schedule.
        Manager.getReferalsManager().updateData();
        int reward = Manager.getGameDefaults().getReferalReward();
        // The plural form is chosen by reward, and reward is also the number formatted into the
        // message.
        String message = game.activity().getResources().getQuantityString(R.plurals.referal_reward_message, reward, reward);
        await(game, () -> game.texts().contains(message), 10);

        assertTrue(game.texts().contains(message));
        // Stars must rise by exactly one reward, so a single referral was counted.
        assertEquals(stars + reward, Manager.getGameState().getStars());
    }

    @Test
    public void aFailedRequestReachesTheCallersOnFail() throws Exception {
        StandInServer.start(GameDriver.SERVER_PORT);
        // This test never launches the game; it idles the main looper until the saved state is
        // restored, up to 1000 rounds.
        for (int i = 0; i < 1000 && !Manager.isStateRestored(); i++) idle();
        List<Object> results = new ArrayList<>();
        // Asks for a player id the test never created. Exactly one result must arrive, and it must
        // be an Exception, so onFail ran and onSuccess did not.
        Manager.getNetworkManager().requestPlayer("987654321", new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                results.add(value);
            }

            @Override
            public void onFail(Exception e) {
                results.add(e);
            }
        });
        for (int i = 0; i < 1000 && results.isEmpty(); i++) idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);
    }

    private void start() {
        StandInServer.start(GameDriver.SERVER_PORT);
        game = GameDriver.launch(null);
        main = game.runUntil(MainActivity.class, 120);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Like a supplier of a boolean, but it may throw; await treats a throw as not yet true.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Lets game time pass until the check holds (the server answers in real time, on threads of its own). */
    static void await(GameDriver game, Check check, double maxSeconds) {
        // Steps 0.1 seconds of game time, so maxSeconds 10 allows up to 100 steps. It returns
        // without failing on timeout, leaving the verdict to the caller's assertions.
        for (int i = 0; i < maxSeconds * 10 && !holds(check); i++) game.run(0.1);
    }

    private static boolean holds(Check check) {
        try {
            return check.holds();
        } catch (Exception | AssertionError e) {
            return false;
        }
    }

    static void runUntilShown(GameDriver game, String idName, double maxSeconds) {
        await(game, () -> game.view(idName).getVisibility() == View.VISIBLE, maxSeconds);
        assertEquals(idName + " not shown", View.VISIBLE, game.view(idName).getVisibility());
    }

    /** Another player, made on the stand-in as that player's own game would: created, then saved. */
    private static String rival(String nick, String city) throws Exception {
        StandInServer.start(GameDriver.SERVER_PORT);
        // An empty form is enough to create a player; the returned player_id and privk then sign
        // the update.
        JSONObject created = post("/player/create", "");
        // Nick and city are URL-encoded into the form; score is fixed at 500, and data is sent
        // only when a city is given.
        post("/player/update", "player_id=" + created.getString("player_id") + "&privk=" + created.getString("privk")
                + "&score=500&nick=" + URLEncoder.encode(nick, "UTF-8")
                + (city == null ? "" : "&data=" + URLEncoder.encode(city, "UTF-8")));
        return nick;
    }

    static JSONObject serverPlayer(String id) throws Exception {
        // Throws JSONException when the answer has no player object.
        return post("/player/get", "id=" + id).getJSONObject("player");
    }

    private static JSONObject serverCity() throws Exception {
        return serverPlayer(Manager.getGeneralState().getPlayerId()).getJSONObject("data");
    }

    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reads the whole answer as one JSON object; HttpURLConnection throws an IOException from
        // getInputStream on an HTTP error status.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private List<String> rowNicks() {
        List<String> nicks = new ArrayList<>();
        RecyclerView list = (RecyclerView) game.view("fragment_tournament_stats_recycler_view");
        // Only rows currently laid out as children are read, and rows without a name view are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tournament_stats_item_name);
            if (name != null) nicks.add(name.getText().toString());
        }
        return nicks;
    }

    private void tapRow(String nick) {
        RecyclerView list = (RecyclerView) game.view("fragment_tournament_stats_recycler_view");
        // Clicks the first laid-out row whose name matches, then lets half a second pass for what
        // the click opens.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tournament_stats_item_name);
            if (name != null && nick.equals(name.getText().toString())) {
                list.getChildAt(i).performClick();
                game.run(0.5);
                return;
            }
        }
        throw new AssertionError("no row " + nick);
    }

    /** Taps the player's own row and confirms the name in the dialog that opens. */
    private void rename(String ownNick, String name) {
        tapRow(ownNick);
        // Types into the dialog's edit text, then presses the positive button of the latest dialog
        // to confirm.
        game.type("layout_alert_edit_text", name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.run(0.5);
    }

    private static String lastToastText() {
        // The toast's text is read from its custom view through R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
