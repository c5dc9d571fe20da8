/*
 * Builds player entries for the social list, either from the local game state or from server JSON,
 * and refreshes one entry by fetching it again through the network manager.
 * createFriendWithDictionary first fills the per-network ids from the "soc" array. It then reads
 * the "data" object to set the active network type and social id, falling back to the id stored
 * for that network. friendsArrayFromDictionary parses a list of entries and swaps the one matching
 * the local player id for a snapshot built from live local state.
 */
package com.torromex.rupee.model.social;

import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.City;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend {
    /**
     * Network codes stored in type: setStringType maps "fb", "gc" and "vk" to 1, 2 and 3, and
     * anything else to 0. These differ from SocialCore's numbering, where VK is 0.
     */
    public static final int ENUM_FRIEND_TYPE_NONE = 0;
    public static final int ENUM_FRIEND_TYPE_FACEBOOK = 1;
    public static final int ENUM_FRIEND_TYPE_GAME_CENTER = 2;
    public static final int ENUM_FRIEND_TYPE_VK = 3;

    private String gameId;
    private String facebookId;
    private String vkontakteId;
    private String gameCenterId;
    private String nick;
    /**
     * Id on the network the player currently uses. It is "" when parsed JSON names no network or
     * lacks the matching id, and null for the local player when no network id is known.
     */
    private String socialId;

    private int score;
    /**
     * One of the ENUM_FRIEND_TYPE values; it is 0 until setStringType runs.
     */
    private int type;
    private int league;
    private City city;

    /**
     * Snapshot of the local player taken from the managers at call time; Friend has no setters, so
     * these values do not follow later changes.
     */
    public static Friend getFriendLocalPlayer() {
        Friend friend = new Friend();
        friend.nick = Manager.getGeneralState().getCurrentNick();
        friend.gameId = Manager.getGeneralState().getPlayerId();
        friend.setStringType(Manager.getGeneralState().getCurrentNetwork());
        // socialId stays null when the general state has no network id.
        if (Manager.getGeneralState().getCurrentNetworkId() != null) {
            friend.socialId = Manager.getGeneralState().getCurrentNetworkId();
        }
        friend.score = Manager.getGameState().getScore();
        friend.league = Manager.getMetaState().getPlayerLeague();
        friend.city = Manager.getGameState().getLocalCity();
        return friend;
    }

    public static Friend createFriendWithDictionary(JSONObject jsonObject) {
        Friend friend = new Friend();
        // Starts as "" so a missing or unresolved current-network id yields an empty string rather
        // than null.
        friend.socialId = "";
        // The city is parsed from the same top-level object as the player fields.
        friend.city = City.newFromDictionary(jsonObject);
        friend.nick = jsonObject.optString("nick");
        friend.score = jsonObject.optInt("score");
        friend.gameId = jsonObject.optString("player_id");
        // League stays 0 when the key is missing or not a number, because optInt then returns 0.
        friend.league = 0;
        if (jsonObject.optInt("league") != 0) {
            friend.league = jsonObject.optInt("league");
        }

        // Per-network ids are collected before "data" is read, because the fallback below looks
        // them up by the chosen type. Entries with an unknown network name are ignored, and a
        // repeated network keeps its last id.
        JSONArray jsonArray = jsonObject.optJSONArray("soc");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    String network = obj.optString("network");
                    String socId = obj.optString("soc_id");
                    if (network != null) {
                        switch (network) {
                            case "fb":
                                friend.facebookId = socId;
                                break;
                            case "vk":
                                friend.vkontakteId = socId;
                                break;
                            case "gc":
                                friend.gameCenterId = socId;
                                break;
                        }
                    }
                }
            }
        }

        // Without a "data" object, type stays 0 and socialId stays "".
        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject != null) {
            String currentNetwork = dataObject.optString("cur_soc_type");
            friend.setStringType(currentNetwork);
            String currentNetId = dataObject.optString("cur_soc_id");
            // Example: cur_soc_type "vk", an empty cur_soc_id and a soc entry
            // {"network":"vk","soc_id":"42"} give type 3 and socialId "42". An unknown type gives
            // type 0 and socialId "".
            if (currentNetId != null && !currentNetId.isEmpty()) {
                friend.socialId = currentNetId;
            } else {
                // need to find currentNetId by currentNetwork in list of networks
                friend.setSocialIdFromSelfSocIdsWithSelfType();
            }
        }
        return friend;
    }

    public static ArrayList<Friend> friendsArrayFromDictionary(ArrayList<JSONObject> jsonArray) {
        ArrayList<Friend> friendArrayList = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            Friend friend = createFriendWithDictionary(jsonArray.get(i));

            // The server entry for the local player is replaced by a fresh local snapshot. gameId
            // comes from optString, so equals is called on a non-null string.
            if (friend.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                friend = getFriendLocalPlayer();
            }
            friendArrayList.add(friend);
        }

        return friendArrayList;
    }

    /**
     * Fetches the friend again by game id and hands a newly built Friend to the callback; the
     * object passed in is left unchanged. Every path reports through the callback when it is
     * non-null.
     */
    public static void friendUpdate(Friend friend, Block<Friend> callback) {
        if (friend == null) {
            if (callback != null) callback.onFail(new NullPointerException());
            return;
        }

        try {
            // Negative ids are treated as bots and rejected, so "-7" fails with "Bot". An id that
            // is not a long, including null, makes parseLong throw NumberFormatException, which is
            // passed to the callback.
            if (Long.parseLong(friend.getGameId()) < 0) {
                if (callback != null) callback.onFail(new Exception("Bot"));
                return;
            }
        } catch (NumberFormatException e) {
            if (callback != null) callback.onFail(e);
            return;
        }

        if (friend.getGameId() != null) {
            Manager.getNetworkManager().requestPlayer(friend.getGameId(), new Block<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                    // The player record sits under "player" in the response; without it the update
                    // fails with "no player".
                    JSONObject playerObject = object.optJSONObject("player");
                    if (playerObject == null) {
                        if (callback != null) callback.onFail(new Exception("no player"));
                        return;
                    }
                    Friend f = createFriendWithDictionary(playerObject);
                    if (callback != null) callback.onSuccess(f);
                }

                @Override
                public void onFail(Exception e) {
                    if (callback != null) callback.onFail(e);
                }
            });
        } else {
            if (callback != null) callback.onFail(new Exception("can't update"));
        }
    }

    public int getScore() {
        return score;
    }

    /**
     * Example: "fb" sets 1, "gc" 2 and "vk" 3, while null, "" or any other name sets 0.
     */
    public void setStringType(String type) {
        if (type == null) {
            this.type = 0;
        } else if (type.equals("vk")) {
            this.type = 3;
        } else if (type.equals("fb")) {
            this.type = 1;
        } else if (type.equals("gc")) {
            this.type = 2;
        } else {
            this.type = 0;
        }
    }

    public String getNick() {
        return nick;
    }

    public String getGameId() {
        return gameId;
    }

    public City getCity() {
        return city;
    }

    public int getLeague() {
        return league;
    }

    /**
     * Copies the id matching the current type from the soc fields. If that id is null, socialId
     * keeps its previous value, and type 0 clears it to "".
     */
    private void setSocialIdFromSelfSocIdsWithSelfType() {
        switch (type) {
            case Friend.ENUM_FRIEND_TYPE_VK:
                if (vkontakteId != null) {
                    socialId = vkontakteId;
                }
                break;
            case Friend.ENUM_FRIEND_TYPE_FACEBOOK:
                if (facebookId != null) {
                    socialId = facebookId;
                }
                break;
            case Friend.ENUM_FRIEND_TYPE_GAME_CENTER:
                if (gameCenterId != null) {
                    socialId = gameCenterId;
                }
                break;
            case Friend.ENUM_FRIEND_TYPE_NONE:
                socialId = "";
                break;
        }
    }
}
