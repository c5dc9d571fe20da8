/*
 * Holds the player's general profile: server id and key, nick, social network ids, push token, and
 * rating and banner timing values. encodeWithCoder and the JSON constructor round-trip it through
 * a JSONObject under the CDR_ keys. backupState and restoreFromBackup copy a smaller set of fields
 * through a map. Both constructors start the rating countdown from the game defaults, and the JSON
 * one then overwrites it.
 */
package com.torromex.rupee.model.general;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class GeneralState implements IGeneralState {

    /**
     * These keys are shared by the JSON form and the backup map, and changing one stops previously
     * saved values from being read back.
     */
    private static final String CDR_PLAYER_ID = "player_id";
    private static final String CDR_PRIVATE_KEY = "private_key";
    private static final String CDR_CURRENT_NICK = "current_nick";
    private static final String CDR_CURRENT_NETWORK = "current_network";
    private static final String CDR_CURRENT_NETWORK_ID = "current_network_id";
    private static final String CDR_LOCAL_AVATAR_NAME = "local_avatar_name";
    private static final String CDR_NICK_CHANGED = "is_nick_changed";
    private static final String CDR_BORDELLO_VK_ID = "bordello_id";
    private static final String CDR_BORDELLO_FB_ID = "bordello_fb_id";
    private static final String CDR_BJ = "hello_world_test_write";
    private static final String CDR_PUSH_TOKEN = "push_token";
    private static final String CDR_LAST_EVENT_ID = "event_id";
    private static final String CDR_BANNER_DATE = "banner_date";
    private static final String CDR_DECLINED_GP = "declined_gp";
    // AFTER UPDATE RATING ASK //
    private static final String CDR_LAST_RATED_VERSION = "last_rated_version";
    private static final String CDR_TIME_TO_RATING_LEFT = "time_to_rating_left";

    private static final String CDR_ANTI_CHEAT_TIME = "anti-cheat_time";

    // Emits the current player id once and completes
    public Observable<String> getPlayerIdCreatedEvent = Observable.create(subscriber -> {
        // The id is read through Manager when someone subscribes, not from this instance.
        subscriber.onNext(Manager.getGeneralState().getPlayerId());
        subscriber.onCompleted();
    });

    private String playerId;
    private String privateKey;
    private String currentNick;
    private String currentNetwork;
    private String currentNetworkId;
    private String localAvatarName;
    /**
     * Kept only through the JSON coder, because backupState leaves it out.
     */
    private boolean nicknameChanged;
    private String bordelloVkId;
    private String bordelloFbId;
    private boolean dbj;
    private String pushToken;
    private boolean friendsAlowed;
    private boolean fbPostingDisabled;
    /**
     * lastEventId and bannerDateLast are only written and read back here, with no accessor shown.
     */
    private int lastEventId;
    private long bannerDateLast;
    /**
     * Kept as an int but used as a flag: any value above zero means declined.
     */
    private int declinedLoginGp;

    private String lastRatedVersion;
    private long timeToRatingLeft;

    /**
     * Stored under the anti-cheat key, and set only from inside this package.
     */
    private long timeDiffUsual;

    public static GeneralState init() {
        return new GeneralState();
    }
    public static GeneralState initWithCoder(JSONObject coder) {
        return new GeneralState(coder);
    }

    private GeneralState() {
        // This runs first in the JSON constructor too, and the decoded value then replaces it.
        setTimeToRatingLeft(Manager.getGameDefaults().getRatingFirstAskTime());
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }
    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPrivateKey() {
        return privateKey;
    }
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String getLocalAvatarName() {
        return localAvatarName;
    }

    @Override
    public String getCurrentNick() {
        return currentNick;
    }
    public void setCurrentNick(String currentNick) {
        this.currentNick = currentNick;
    }

    @Override
    public String getCurrentNetwork() {
        return currentNetwork;
    }
    public void setCurrentNetwork(String currentNetwork) {
        this.currentNetwork = currentNetwork;
    }

    @Override
    public String getCurrentNetworkId() {
        return currentNetworkId;
    }
    public void setCurrentNetworkId(String currentNetworkId) {
        this.currentNetworkId = currentNetworkId;
    }

    public boolean isDeclinedLoginGp() {
        // For example, 1 gives true and 0 gives false.
        return declinedLoginGp > 0;
    }
    public void declineLoginGp() {
        declinedLoginGp = 1;
    }

    @Override
    public String getBordelloVkId() {
        return bordelloVkId;
    }
    public void setBordelloVkId(String bordelloVkId) {
        this.bordelloVkId = bordelloVkId;
    }

    @Override
    public String getBordelloFbId() {
        return bordelloFbId;
    }
    public void setBordelloFbId(String bordelloFbId) {
        this.bordelloFbId = bordelloFbId;
    }

    @Override
    public boolean isHaveBordello() {
        // True while either social id is set. Clearing the FB id on a VK switch still leaves this
        // true.
        return bordelloFbId != null || bordelloVkId != null;
    }

    @Override
    public Building getLastOpenedBuildingAtShop() {
        return null;
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public boolean isFriendsAlowed() { return friendsAlowed; }

    @Override
    public boolean isFbPostingDisabled() { return fbPostingDisabled; }

    @Override
    public long getTimeToRatingLeft() {
        return timeToRatingLeft;
    }
    public void setTimeToRatingLeft(long timeToRatingLeft) {
        this.timeToRatingLeft = timeToRatingLeft;
    }

    /**
     * Package-private, and GeneralManager.resetPlayer sets it to true.
     */
    void setDBJ(boolean dbj) {
        this.dbj = dbj;
    }

    @Override
    public boolean isAfterUpdateRatingAsk() {

        // Any non-null version counts, even an empty string.
        return lastRatedVersion != null;
    }

    private GeneralState(JSONObject coder) {

        // Delegating to the no-arg constructor needs Manager.getGameDefaults to be ready during
        // decoding.
        this();

        // Missing keys decode to the optX defaults: false, 0, or an empty string, except the ids,
        // nick and rated version, which stay null.
        playerId = coder.optString(CDR_PLAYER_ID, null);
        privateKey = coder.optString(CDR_PRIVATE_KEY, null);
        currentNick = coder.optString(CDR_CURRENT_NICK, null);
        currentNetwork = coder.optString(CDR_CURRENT_NETWORK);
        currentNetworkId = coder.optString(CDR_CURRENT_NETWORK_ID);
        localAvatarName = coder.optString(CDR_LOCAL_AVATAR_NAME);
        nicknameChanged = coder.optBoolean(CDR_NICK_CHANGED);
        bordelloVkId = coder.optString(CDR_BORDELLO_VK_ID, null);
        bordelloFbId = coder.optString(CDR_BORDELLO_FB_ID, null);
        dbj = coder.optBoolean(CDR_BJ);
        pushToken = coder.optString(CDR_PUSH_TOKEN);
        lastEventId = coder.optInt(CDR_LAST_EVENT_ID);
        bannerDateLast = coder.optLong(CDR_BANNER_DATE);
        lastRatedVersion = coder.optString(CDR_LAST_RATED_VERSION, null);
        // A missing key decodes to 0, replacing the default first-ask time that this() set.
        timeToRatingLeft = coder.optLong(CDR_TIME_TO_RATING_LEFT);
        timeDiffUsual = coder.optLong(CDR_ANTI_CHEAT_TIME);
        declinedLoginGp = coder.optInt(CDR_DECLINED_GP);
    }

    public void encodeWithCoder(JSONObject coder) {
        try {
            // The booleans, event id, banner date, rating time and anti-cheat time are always
            // written. Null strings and a zero decline value are left out, so decoding falls back
            // to its defaults for them.
            coder.put(CDR_BJ, dbj);
            if (playerId != null) {
                coder.put(CDR_PLAYER_ID, playerId);
            }

            if (privateKey != null) {
                coder.put(CDR_PRIVATE_KEY, privateKey);
            }

            if (currentNick != null) {
                coder.put(CDR_CURRENT_NICK, currentNick);
            }

            if (currentNetwork != null) {
                coder.put(CDR_CURRENT_NETWORK, currentNetwork);
            }

            if (currentNetworkId != null) {
                coder.put(CDR_CURRENT_NETWORK_ID, currentNetworkId);
            }

            if (localAvatarName != null) {
                coder.put(CDR_LOCAL_AVATAR_NAME, localAvatarName);
            }

            coder.put(CDR_NICK_CHANGED, nicknameChanged);

            if (bordelloVkId != null) {
                coder.put(CDR_BORDELLO_VK_ID, bordelloVkId);
            }

            if (bordelloFbId != null) {
                coder.put(CDR_BORDELLO_FB_ID, bordelloFbId);
            }

            if (pushToken != null) {
                coder.put(CDR_PUSH_TOKEN, pushToken);
            }

            coder.put(CDR_LAST_EVENT_ID, lastEventId);
            coder.put(CDR_BANNER_DATE, bannerDateLast);

            if (declinedLoginGp != 0) {
                coder.put(CDR_DECLINED_GP, declinedLoginGp);
            }

            // AFTER UPDATE RATING ASK //
            if (lastRatedVersion != null) {
                coder.put(CDR_LAST_RATED_VERSION, lastRatedVersion);
            }
            coder.put(CDR_TIME_TO_RATING_LEFT, timeToRatingLeft);
            coder.put(CDR_ANTI_CHEAT_TIME, timeDiffUsual);

        } catch (JSONException e) {
            // The error is only printed, and the keys written before the failure stay in the
            // coder.
            e.printStackTrace();
        }
    }

    /**
     * Copies a subset into a map. The nick-changed flag, social ids, last event id and anti-cheat
     * time are not included.
     */
    public Map<String, Object> backupState() {
        Map<String, Object> state = new HashMap<>();

        if (playerId != null) {
            state.put(CDR_PLAYER_ID, playerId);
        }

        if (privateKey != null) {
            state.put(CDR_PRIVATE_KEY, privateKey);
        }

        if (localAvatarName != null) {
            state.put(CDR_LOCAL_AVATAR_NAME, localAvatarName);
        }

        if (pushToken != null) {
            state.put(CDR_PUSH_TOKEN, pushToken);
        }

        // Numbers and flags are stored boxed as Long, Boolean and Integer, and restoreFromBackup
        // casts them back to exactly those types.
        state.put(CDR_BANNER_DATE, bannerDateLast);

        // AFTER UPDATE RATING ASK //
        if (lastRatedVersion != null) {
            state.put(CDR_LAST_RATED_VERSION, lastRatedVersion);
        }
        state.put(CDR_TIME_TO_RATING_LEFT, timeToRatingLeft);

        state.put(CDR_BJ, dbj);

        if (declinedLoginGp != 0) {
            state.put(CDR_DECLINED_GP, declinedLoginGp);
        }

        if (currentNick != null) {
            state.put(CDR_CURRENT_NICK, currentNick);
        }

        if (currentNetworkId != null) {
            state.put(CDR_CURRENT_NETWORK_ID, currentNetworkId);
        }

        if (currentNetwork != null) {
            state.put(CDR_CURRENT_NETWORK, currentNetwork);
        }

        return state;

    }

    public void restoreFromBackup(Map<String, Object> backup) {
        // A missing string key restores as null, overwriting the current value. Fields outside the
        // backup keep whatever they already hold.
        playerId = (String) backup.get(CDR_PLAYER_ID);
        privateKey = (String) backup.get(CDR_PRIVATE_KEY);
        localAvatarName = (String) backup.get(CDR_LOCAL_AVATAR_NAME);
        pushToken = (String) backup.get(CDR_PUSH_TOKEN);
        // Unboxing needs the banner date, rating time and flag keys to be present; backupState
        // always writes them, and a map without them throws NullPointerException.
        bannerDateLast = (Long) backup.get(CDR_BANNER_DATE);

        // AFTER UPDATE RATING ASK //
        lastRatedVersion = (String) backup.get(CDR_LAST_RATED_VERSION);
        timeToRatingLeft = (Long) backup.get(CDR_TIME_TO_RATING_LEFT);

        dbj = (Boolean) backup.get(CDR_BJ);
        // backupState() leaves this key out when the value is 0
        Integer declined = (Integer) backup.get(CDR_DECLINED_GP);
        declinedLoginGp = declined != null ? declined : 0;

        currentNick = (String) backup.get(CDR_CURRENT_NICK);
        currentNetwork = (String) backup.get(CDR_CURRENT_NETWORK);
        currentNetworkId = (String) backup.get(CDR_CURRENT_NETWORK_ID);
    }

    public long getTimeDiffUsual() {
        return timeDiffUsual;
    }
    void setTimeDiffUsual(long diff) {
        timeDiffUsual = diff;
    }
}
