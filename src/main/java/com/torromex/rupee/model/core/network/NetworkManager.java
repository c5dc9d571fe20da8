package com.torromex.rupee.model.core.network;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.delegates.DelegateHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.general.GeneralState;
import com.torromex.utils.EncodedRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call to the game server: a form-url-encoded POST to the config's api_url plus the call's
 * path, answered with a JSON object. Requests go out one at a time in the order they were made;
 * the shared lock is taken before a request is queued and released by EncodedRequest when its
 * answer is delivered. Blocks are called on the main thread. An answer holding an "error" object
 * ({id, message}) goes to onFail.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final int TIMEOUT_MS = 10000;

    private final RequestQueue queue;
    private final Semaphore lock = new Semaphore(1);
    // Waits for the lock off the main thread, where the answers that release it are delivered.
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public NetworkManager() {
        queue = Volley.newRequestQueue(ClickerCoreApplication.getContext());
    }

    /**
     * Answers {player_id, privk}.
     */
    public void createUser(Block<JSONObject> callback) {
        Map<String, String> params = new HashMap<>();
        put(params, "country", Locale.getDefault().getCountry());
        put(params, "push_token", Manager.getGeneralState().getPushToken());
        post("/player/create", params, callback);
    }

    /**
     * Sends the profile and the city (the "data" that other players' clients read as a Friend).
     */
    public void updateUser(Block<JSONObject> callback) {
        GeneralState general = Manager.getGeneralState();
        JSONObject data = Manager.getGameState().getLocalCity().toDictionary();
        try {
            data.putOpt("cur_soc_type", general.getCurrentNetwork());
            data.putOpt("cur_soc_id", general.getCurrentNetworkId());
        } catch (JSONException e) {
            Log.e(TAG, "city data", e);
        }

        Map<String, String> params = playerParams();
        put(params, "nick", general.getCurrentNick());
        put(params, "score", String.valueOf(Manager.getGameState().getScore()));
        put(params, "push_token", general.getPushToken());
        put(params, "soc_network", general.getCurrentNetwork());
        put(params, "soc_id", general.getCurrentNetworkId());
        put(params, "data", data.toString());
        post("/player/update", params, callback);
    }

    /**
     * Answers {anticheat-time: {time, out_key}, news-get: {league_recalc}}; out_key is signed with
     * the request id.
     */
    public void requestStartData(String requestId, Block<JSONObject> callback) {
        Map<String, String> params = playerParams();
        put(params, "request_id", requestId);
        post("/start-data", params, callback);
    }

    /**
     * Answers {anticheat-time: {time, out_key}}.
     */
    public void requestServerTime(String requestId, Block<JSONObject> callback) {
        Map<String, String> params = playerParams();
        put(params, "request_id", requestId);
        post("/anticheat-time", params, callback);
    }

    /**
     * Answers {player: {player_id, nick, score, league, soc, data}}.
     */
    public void requestPlayer(String playerId, Block<JSONObject> callback) {
        Map<String, String> params = playerParams();
        put(params, "id", playerId);
        post("/player/get", params, callback);
    }

    /**
     * Answers {players: [...]}, the players of that league.
     */
    public void requestPlayersByLeague(int league, Block<JSONObject> callback) {
        Map<String, String> params = playerParams();
        put(params, "league", String.valueOf(league));
        post("/league/players", params, callback);
    }

    /**
     * Answers {players: [...]}, the players known under those ids of the network.
     */
    public void requestPlayersBySocIds(List<String> socIds, String network, Block<JSONObject> callback) {
        Map<String, String> params = playerParams();
        put(params, "network", network);
        put(params, "soc_ids", TextUtils.join(",", socIds));
        post("/players/by-soc", params, callback);
    }

    /**
     * Answers {page_name, banners: [...]}, from the config's more_apps_url when it has one.
     */
    public void requestOtherGames(Block<JSONObject> callback) {
        String moreAppsUrl = Manager.getGameDefaults().getMoreAppsUrl();
        String url = TextUtils.isEmpty(moreAppsUrl) ? Manager.getGameDefaults().getApiUrl() + "/other-games" : moreAppsUrl;
        send(url, playerParams(), callback);
    }

    /**
     * Delivers the player's country code, kept in the game state; on failure the last known one
     * (possibly null), so the caller always goes on.
     */
    public void getCode(Action<String> callback) {
        post("/player/code", playerParams(), new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                String code = object.optString("code");
                if (!code.isEmpty()) {
                    Manager.getGameState().setCountryCode(code);
                }
                DelegateHelper.invoke(callback, Manager.getGameState().getCountryCode());
            }

            @Override
            public void onFail(Exception exception) {
                Log.e(TAG, "country code: " + exception.getMessage());
                DelegateHelper.invoke(callback, Manager.getGameState().getCountryCode());
            }
        });
    }

    private Map<String, String> playerParams() {
        Map<String, String> params = new HashMap<>();
        put(params, "player_id", Manager.getGeneralState().getPlayerId());
        put(params, "privk", Manager.getGeneralState().getPrivateKey());
        return params;
    }

    /**
     * Volley refuses null values, so null and empty ones are left out.
     */
    private static void put(Map<String, String> params, String key, String value) {
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }

    private void post(String path, Map<String, String> params, Block<JSONObject> callback) {
        send(Manager.getGameDefaults().getApiUrl() + path, params, callback);
    }

    private void send(String url, Map<String, String> params, Block<JSONObject> callback) {
        EncodedRequest request = new EncodedRequest(Request.Method.POST, url, params,
                ClickerCoreApplication.getContext().getPackageName(),
                response -> {
                    JSONObject error = response.optJSONObject("error");
                    if (error != null) {
                        callback.onFail(new Exception(String.format(Locale.ENGLISH, "%d %s", error.optInt("id"), error.optString("message"))));
                    } else {
                        callback.onSuccess(response);
                    }
                },
                callback::onFail);
        request.setLock(lock);
        request.setShouldCache(false);
        // No retry: a repeated create would make a second player.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));

        sender.execute(() -> {
            try {
                // An answer that is never delivered (its looper gone) must not hold up the calls
                // after it for good.
                lock.tryAcquire(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            queue.add(request);
        });
    }
}
