package com.torromex.rupee;


import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the screen tests share: the game started up to its main screen, and other players on the stand-in server. */
final class Screens {
    private Screens() {
    }

    /** The game on its main screen, with the start-up providers of the manifest made as the system makes them. */
    static GameDriver start() throws Exception {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        game.run(1);
        return game;
    }

    /** Another player, made on the game server as their own game would: the form fields that sign them in. */
    static String otherPlayer() throws IOException {
        JSONObject created = post("player/create", "country=XX");
        return "player_id=" + created.optString("player_id") + "&privk=" + created.optString("privk");
    }

    /** That player's game saving them, with the given fields (nick, score). */
    static void update(String player, String fields) throws IOException {
        post("player/update", player + "&" + fields);
    }

    private static JSONObject post(String call, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + GameDriver.SERVER_PORT + "/api/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
