/*
 * Works out offline time and a cross-checked clock by combining the last save times with a server
 * time checked against an MD5 signature. The constructor builds a CryptoAntiCheatModule that gets
 * save times from Manager and fetches server time through loadServerTime. updateTime starts the
 * module's calculation. The module then calls loadServerTime, which requests either start data or
 * plain server time under a fresh random request id. Each response is checked and turned into
 * milliseconds. Failures go to onError, and failures with code -351 or a bad signature go to
 * onCheatDetected. tick and offlineTick pass elapsed time on to the module.
 */
package com.torromex.rupee.model.antiCheat;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.helpers.SecureHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.Tickable;
import com.torromex.rupee.model.antiCheat.module.IAppTimer;
import com.torromex.rupee.model.antiCheat.module.ITimeWorker;
import com.torromex.rupee.model.core.network.ErrorData;
import com.torromex.rupee.model.core.network.NetworkManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AntiCheatManager implements Tickable {
    private static final String LOG_TAG = AntiCheatManager.class.getSimpleName();
    private static final int ERROR_CODE_CHEATER = -351;

    private Runnable saveCheatCallback;
    private CryptoAntiCheatModule module;

    public AntiCheatManager() {
        // The method reference works as an INetworkLoader because loadServerTime has the same
        // parameter list.
        INetworkLoader loader = AntiCheatManager.this::loadServerTime;

        ITimeWorker timeWorker = new ITimeWorker() {
            @Override
            public long getLastPauseGameTime() {
                return Manager.getLastSaveTime();
            }

            @Override
            public long getLastPauseLocalGameTime() {
                return Manager.getLastSaveLocalTime();
            }
        };

        // The update timeout passed here is 2 * 60 = 120.
        module = new CryptoAntiCheatModule(timeWorker, loader, 2 * 60);
    }

    public boolean isNeedToDownloadServerTime() {
        return module.isNeedUpdateServerTime();
    }

    public void updateTime(boolean calculateFromServer, Runnable onSuccess, Action<String> onError, Runnable onCheatDetected, Runnable save) {
        // This keeps the save callback from the latest call; each call replaces the earlier one.
        saveCheatCallback = save;
        module.calculateOfflineTime(calculateFromServer, onSuccess, onError, onCheatDetected);
    }

    public float getOfflineTime() {
        return module.getOfflineTime();
    }

    public IAppTimer getAppTimer() {
        return module.getAppTimer();
    }

    private void loadServerTime(boolean fromStartData, Action<Long> onSuccess, Action<String> onError, Runnable onCheatDetected) {

        NetworkManager networkManager = Manager.getNetworkManager();
        // A new id is made for each request and goes into the hash checked on return, so a
        // response only passes for the request that asked for it.
        String requestId = SecureHelper.generateRandomSimpleString();
        Action<Object> onLoadingServerTimeSuccess = body -> {
            onLoadingServerTimeSuccess((Map<String, Object>) body, requestId, onSuccess, onError, onCheatDetected);
        };
        Action<ErrorData> onDataNotLoaded = errorData -> {
            onLoadingServerTimeFailed(errorData.id, errorData.message, onError, onCheatDetected);
        };

        Block<JSONObject> networkHandler = new Block<JSONObject>() {

            @Override
            public void onSuccess(JSONObject data) {
                try{
                    ObjectMapper objectMapper = new ObjectMapper();
                    // The org.json object is turned into a Jackson map through its string form, so
                    // the checks below work on plain maps.
                    HashMap<String, Object> map = objectMapper.readValue(data.toString(), HashMap.class);
                    onLoadingServerTimeSuccess.invoke(map);
                } catch (JsonProcessingException e){ }
            }

            @Override
            public void onFail(Exception error) {
                // A transport failure is passed on with the exception's hash code as its id.
                onDataNotLoaded.invoke(new ErrorData(error.hashCode(), error.getMessage()));
            }
        };

        if (fromStartData) {
            networkManager.requestStartData(requestId, networkHandler);
        } else {
            networkManager.requestServerTime(requestId, networkHandler);
        }
    }

    private void onLoadingServerTimeSuccess(Map<String, Object> data, String requestId, Action<Long> onSuccess, Action<String> onError, Runnable onCheatDetected) {

        Map<String, Object> checkingData = data;

        if (data == null) {
            onError.invoke("Data map is null");
            return;
        }

        // The signed data may be nested under "anticheat-time". If that value is not a map, the
        // cast fails and the top-level map is checked instead.
        if (data.containsKey("anticheat-time")) {
            try {
                checkingData = (Map<String, Object>) data.get("anticheat-time");
            } catch (ClassCastException ignore) {
            }
        }

        if (checkingData == null) {
            onError.invoke("Checking data is null");
            return;
        }

        if (!checkingData.containsKey("time")) {
            onError.invoke("Checking data doesn't contain key \"time\"");
            return;
        }

        if (!checkingData.containsKey("out_key")) {
            onError.invoke("Checking data doesn't contain key \"out_key\"");
            return;
        }

        // The time must arrive as a string, because the hash is computed over its exact text.
        String serverTimeString = (String) checkingData.get("time");

        // The server signs its time with an MD5 of the time, the request id and a shared salt
        String secureKey = String.format("%s%s%s", serverTimeString, requestId, "ANTICHEAT_SALT_PLACEHOLDER");
        String cryptedCode = SecureHelper.generateMD5(secureKey);

        // A signature mismatch calls only onCheatDetected, and that callback may be null. In that
        // case neither onSuccess nor onError runs.
        if (!cryptedCode.equals(checkingData.get("out_key"))) {
            if (onCheatDetected != null) {
                onCheatDetected.run();
            }
            return;
        }
        // The server time is in seconds and may have a fraction; "12.345" becomes 12345 ms, and
        // any part below a millisecond is dropped.
        double serverTime = Double.parseDouble(serverTimeString);
        long time = (long) (serverTime * 1000);

        Runnable successRun = () -> {
            onSuccess.invoke(time);
        };

        successRun.run();
    }

    private void onLoadingServerTimeFailed(int id, String message, Action<String> onError, Runnable onCheatDetected) {

        // Code -351 goes to the cheat callback only, and nothing is logged.
        if (id == ERROR_CODE_CHEATER) {
            if (onCheatDetected != null) {
                onCheatDetected.run();
            }
            return;
        }

        Log.e(LOG_TAG, String.format("Error: %s", message));

        // The message is quoted as JSON, so id 7 with message "timeout" gives {"id": 7, "Message":
        // "timeout"}.
        String result = String.format(Locale.ENGLISH, "{\"id\": %d, \"Message\": %s}", id, JSONObject.quote(message));
        onError.invoke(result);
    }

    @Override
    public void tick(float dt) {
        module.tick(dt);
    }

    public void offlineTick() {
        // Nothing happens when the offline time came from the server. Otherwise the module is
        // ticked once with the whole offline time.
        if (module.isOfflineTimeFromServer()) return;
        tick(getOfflineTime());
    }
}
