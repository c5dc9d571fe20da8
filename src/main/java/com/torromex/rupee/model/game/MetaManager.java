/*
 * Coordinates the league and friends meta-game on a shared MetaState. It starts the session,
 * creating a player first if none has an id. It fetches league players and social friends, ranks
 * them, and derives the player's place and the crystal and gold rewards from that rank. League
 * data flows from requestPlayerLeague through changedLeague and updatePlayersInLeague into
 * updatePlayersInLeagueWithData, which sorts by score, sets the position and calls
 * updateLeaguePlaceReward. Rewards can be taken once per league recalculation id, which
 * processNewsData sets from server news, and friends are ranked by people per second to pick the
 * one just above the player.
 */
package com.torromex.rupee.model.game;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.NotificatorViewController;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.helpers.SecureHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.social.Friend;
import com.torromex.rupee.model.socialCore.ObjectCallback;
import com.torromex.rupee.model.socialCore.SocialCore;
import com.torromex.rupee.model.socialCore.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaManager {
    /**
     * Every method reads and writes this instance, including its package-private fields and
     * setters.
     */
    private MetaState state;

    public MetaManager(MetaState state) {
        this.state = state;
    }

    /**
     * Both branches end in requestStartData with the same random key and pass its result or error
     * to callback, which may be null. Without a player id, the player is created first and start
     * data is requested only if creation succeeds. Otherwise referral data is refreshed while the
     * request is sent.
     */
    public void processApplicationStart(Block<JSONObject> callback) {
        Manager.getGameManager().setReferralSystemEnabled();

        final String randKey = SecureHelper.generateRandomSimpleString();

        if (Manager.getGeneralState().getPlayerId() == null) {
            Manager.getGeneralManager().createPlayer(new Block<Void>() {
                @Override
                public void onSuccess(Void object) {
                    Manager.getNetworkManager().requestStartData(randKey, new Block<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            if (callback != null) {
                                callback.onSuccess(object);
                            }
                        }

                        @Override
                        public void onFail(Exception exception) {
                            if (callback != null) {
                                callback.onFail(exception);
                            }
                        }
                    });
                }

                @Override
                public void onFail(Exception exception) {
                    if (callback != null) {
                        callback.onFail(exception);
                    }
                }
            });
        } else {
            Manager.getReferalsManager().updateData();

            Manager.getNetworkManager().requestStartData(randKey, new Block<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {
                    if (callback != null) {
                        callback.onSuccess(object);
                    }
                }

                @Override
                public void onFail(Exception exception) {
                    if (callback != null) {
                        callback.onFail(exception);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the league list with a fresh local-player entry in place of the stored one,
     * re-sorts it and recomputes position and rewards. Position is 1-based and counts entries up
     * to and including the player. If the player isn't listed, the loop runs to the end and the
     * position equals the list size, for example 20 for a 20-player list, or 0 for an empty list.
     */
    public void updateLocalPlayerInLeague() {
        ArrayList<Friend> copy = new ArrayList<>();
        for (int i = 0; i < state.playersInLeague.size(); i++) {
            Friend friend = state.playersInLeague.get(i);
            if (friend.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                friend = Friend.getFriendLocalPlayer();
            }

            copy.add(friend);
        }

        // Highest score first, so index 0 is place 1.
        Collections.sort(copy, (lhs, rhs) -> rhs.getScore() - lhs.getScore());

        int playerIndex = 0;
        for (int i = 0; i < copy.size(); i++) {
            playerIndex++;
            Friend player = copy.get(i);

            if (player.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                break;
            }
        }
        // Position must be set before updateLeaguePlaceReward, which reads it to choose the gold
        // range.
        state.setPlayerPosition(playerIndex);
        updateLeaguePlaceReward();

        // The stored list is replaced only after rewards are computed; the reward step reads the
        // position, not the list.
        state.playersInLeague = copy;
    }

    /**
     * Clears both rewards first, so a league or place outside every range leaves that reward at
     * zero. Crystals depend on the league number: 0, negatives and anything above 15000 get none.
     */
    private void updateLeaguePlaceReward() {
        state.setLeagueCrystalsReward(0);
        state.setLeagueGoldReward(new People(0));

        // The league is matched against the crystal ranges. For example, league 101 falls in
        // "101-500".
        int currentLeague = state.getPlayerLeague();

        Map<String, Integer> crystalsRewards = Manager.getGameDefaults().getCrystalLeagueRewards();
        if (currentLeague >= 0) {
            if (currentLeague >= 1 && currentLeague <= 100) {
                state.setLeagueCrystalsReward(crystalsRewards.get("1-100"));
            }

            if (currentLeague >= 101 && currentLeague <= 500) {
                state.setLeagueCrystalsReward(crystalsRewards.get("101-500"));
            }

            if (currentLeague >= 501 && currentLeague <= 1000) {
                state.setLeagueCrystalsReward(crystalsRewards.get("501-1000"));
            }

            if (currentLeague >= 1001 && currentLeague <= 5000) {
                state.setLeagueCrystalsReward(crystalsRewards.get("1001-5000"));
            }

            if (currentLeague >= 5001 && currentLeague <= 15000) {
                state.setLeagueCrystalsReward(crystalsRewards.get("5001-15000"));
            }
        }

        // gold rewards are keyed by place ranges of five: "1-5", "6-10", ...
        Map<String, Double> goldRewards = Manager.getGameDefaults().getGoldPlaceRewards();
        // Walks the ranges 1-5, 6-10, 11-15 and so on, one range per map entry, so a map of 4
        // entries covers places 1 to 20.
        int placeIndex = 1;
        int placeToIndex = 5;
        for (int i = 0; i < goldRewards.size(); i++) {
            if (state.getPlayerPosition() >= placeIndex && state.getPlayerPosition() <= placeToIndex) {
                // Gold is people per second times the range's multiplier, divided by the current
                // boost multiplier. Example: place 7 matches on the second pass (6-10); with 100
                // people per second, multiplier 30 and boost 2 the reward is 100 * 30 / 2 = 1500.
                state.setLeagueGoldReward(new People(Manager.getGameState().getPeoplePerSecond().getValue() * goldRewards.get(placeIndex + "-" + placeToIndex) / Manager.getGameState().currentPpsBoostMultiplier()));
                return;
            }

            placeIndex += 5;
            placeToIndex += 5;
        }


    }

    /**
     * Uses the same five-place ranges as updateLeaguePlaceReward and returns 0 for a place below 1
     * or past the last range. Example: place 12 matches "11-15" on the third pass.
     */
    public Double getGoldRewardMultiplierForPlace(int place) {
        Map<String, Double> goldRewards = Manager.getGameDefaults().getGoldPlaceRewards();
        int placeIndex = 1;
        int placeToIndex = 5;
        for (int i = 0; i < goldRewards.size(); i++) {
            if (place >= placeIndex && place <= placeToIndex) {
                return goldRewards.get(placeIndex + "-" + placeToIndex);
            }

            placeIndex += 5;
            placeToIndex += 5;
        }

        return 0.;
    }

    /**
     * League 0 returns at once without calling callback, so a caller waiting on it gets no reply.
     */
    public void updatePlayersInLeague(int league, final Block<Void> callback) {
        if (league == 0) {
            return;
        }

        Manager.getNetworkManager().requestPlayersByLeague(league, new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                updatePlayersInLeagueWithData(object);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(Exception exception) {
                if (callback != null) {
                    // The caller receives a new empty Exception, not the one from the network
                    // layer.
                    callback.onFail(new Exception());
                }
            }
        });
    }

    /**
     * Keeps only entries with a non-empty nick and turns them into Friend objects. It sorts them
     * by score descending, replaces the league list, caches each friend by game id, then sets the
     * position as in updateLocalPlayerInLeague and refreshes rewards. The response must hold a
     * "players" array.
     */
    public void updatePlayersInLeagueWithData(JSONObject data) {
        ArrayList<JSONObject> players = new ArrayList<>();

        JSONArray jsonArray = data.optJSONArray("players");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            String nick = object.optString("nick");

            // optString returns an empty string for a missing nick, so such entries fail the
            // length check.
            if (nick != null && nick.length() > 0) {
                players.add(object);
            }
        }

        ArrayList<Friend> friendsEntities = Friend.friendsArrayFromDictionary(players);
        if (friendsEntities != null) {
            Collections.sort(friendsEntities, (first, second) -> second.getScore() - first.getScore());
            state.playersInLeague = friendsEntities;
            storeFriendsArray(friendsEntities);
        }

        int playerIndex = 0;
        for (int i = 0; i < friendsEntities.size(); i++) {
            playerIndex++;
            Friend player = friendsEntities.get(i);

            if (player.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                break;
            }
        }

        state.setPlayerPosition(playerIndex);

        updateLeaguePlaceReward();
    }

    /**
     * Caches friends in list order, so a later friend with the same game id replaces an earlier
     * one.
     */
    private void storeFriendsArray(ArrayList<Friend> friendsEntities) {
        for (Friend friend : friendsEntities) {
            storeCacheFriend(friend);
        }
    }

    /**
     * Null friends are skipped and the cache is created on first use, so friendsCache may be null
     * before this. Whether or not the id was present, the entry for that game id ends up holding
     * this friend.
     */
    private void storeCacheFriend(Friend friend) {
        if (friend == null) {
            return;
        }

        if (state.friendsCache == null) {
            state.friendsCache = new HashMap<>();
        }

        if (state.friendsCache.containsKey(friend.getGameId())) {
            state.friendsCache.remove(friend.getGameId());
        }

        state.friendsCache.put(friend.getGameId(), friend);
    }

    /**
     * The background check runs before the news is parsed, and callback, when given, is told of
     * success after parsing.
     */
    public void processNewsData(JSONObject data, boolean inFactory, Block<Void> callback) {
        checkJbPlayerForBackground(inFactory, callback);
        parseReceivedNews(data, inFactory);

        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * A missing "league_recalc" gives 0. Any id that differs from a stored last-taken id makes
     * that reward takeable again.
     */
    private void parseReceivedNews(JSONObject data, boolean inFactory) {
        int leagueRecalc = data.optInt("league_recalc");
        state.setCurrentLeagueRecalcId(leagueRecalc);
    }

    /**
     * Grants gold at most once per recalculation id: the current id is recorded before the gold is
     * added, so a second call in the same recalculation returns early. Only positive gold is
     * added, and the stored reward is then zeroed.
     */
    public void takeLeagueGoldReward() {
        if (!state.isCanTakeGoldReward()) {
            return;
        }

        state.setLastLeagueRecalcGoldRewardGet(state.getCurrentLeagueRecalcId());

        if (state.getLeagueGoldReward().getValue() > 0) {
            Manager.getGameManager().addPeople(state.getLeagueGoldReward());
        }

        state.setLeagueGoldReward(new People(0));

    }

    /**
     * Same flow as takeLeagueGoldReward, with crystals added as stars.
     */
    public void takeLeagueCrystalsReward() {
        if (!state.isCanTakeCrystalReward()) {
            return;
        }

        state.setLastLeagueRecalcCrystalRewardGet(state.getCurrentLeagueRecalcId());

        if (state.getLeagueCrystalsReward() > 0) {
            Manager.getGameManager().addStars(state.getLeagueCrystalsReward());
        }

        state.setLeagueCrystalsReward(0);
    }

    /**
     * Fetches the player record, applies its league through changedLeague and then loads that
     * league's players. A response without a "player" object fails with "data is incorrect". If
     * loading the league's players fails, a notification is shown before the failure is passed on.
     */
    public void requestPlayerLeague(Block<Void> callback) {
        Manager.getNetworkManager().requestPlayer(Manager.getGeneralState().getPlayerId(), new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                JSONObject player = null;

                if (object != null) {
                    player = object.optJSONObject("player");
                }

                if (player == null) {
                    if (callback != null) {
                        callback.onFail(new Exception("data is incorrect"));
                    }
                    return;
                }

                // Holds the league the server reports now; changedLeague compares it with the
                // stored league.
                int prevLeague = player.optInt("league");
                changedLeague(prevLeague);

                updatePlayersInLeague(state.getPlayerLeague(), new Block<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        if (callback != null) {
                            callback.onSuccess(object);
                        }
                    }

                    @Override
                    public void onFail(Exception exception) {
                        NotificatorViewController.getInstance().showNotification(ClickerCoreApplication.getContext().getString(R.string.notification_vote_fail), true);

                        if (callback != null) {
                            callback.onFail(exception);
                        }
                    }
                });

            }

            @Override
            public void onFail(Exception exception) {
                if (callback != null) {
                    callback.onFail(exception);
                }
            }
        });
    }

    /**
     * Stores the server's league in both branches. The alert, the save and any stars happen only
     * when the league changed and the stored league isn't 0. Stars are granted when the stored
     * number is larger, e.g. stored 5 and server 3 grants stars, stored 3 and server 5 doesn't.
     */
    private void changedLeague(int prevLeague) {
        if (state.getPlayerLeague() != prevLeague && state.getPlayerLeague() != 0) {
            if (state.getPlayerLeague() > prevLeague) {
                // a lower league number is a higher league
                Manager.getGameManager().addStars(Manager.getGameDefaults().getLeagueUpReward());
            }

            Manager.getAlertsManager().showLeagueChangedMicroAlert();
            state.setPlayerLeague(prevLeague);

            Manager.saveState();
        } else {
            state.setPlayerLeague(prevLeague);
        }
    }

    /**
     * Looks up the app's users on a social network and asks the server for their players by social
     * id. It adds the local player, ranks everyone by people per second descending, stores the
     * list and picks the friend to beat.
     */
    public void updateIngamePlayers(String network, Block<Void> callback) {
        SocialCore.getSocialCore().getAppUser(network, new ObjectCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> object) {
                List<String> socIdList = new ArrayList<>(object.size());

                for (int i = 0; i < object.size(); i++) {
                    socIdList.add(object.get(i).getId());
                }

                Manager.getNetworkManager().requestPlayersBySocIds(socIdList, network, new Block<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        JSONArray playersObj = object.optJSONArray("players");

                        List<Friend> foundFriends = new ArrayList<>();

                        for (int i = 0; i < playersObj.length(); i++) {
                            Friend friend = Friend.createFriendWithDictionary(playersObj.optJSONObject(i));
                            foundFriends.add(friend);
                        }

                        foundFriends.add(Friend.getFriendLocalPlayer());
                        // Compares doubles with Double.compare, highest rate first.
                        Collections.sort(foundFriends, (lhs, rhs) -> Double.compare(rhs.getCity().getPeoplePerSecond().getValue(), lhs.getCity().getPeoplePerSecond().getValue()));
                        state.setIngameBordelloFriends(foundFriends);

                        state.storeFriendsArray(foundFriends);
                        updateFriendToBeat();

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFail(Exception exception) {
                        if (callback != null) {
                            callback.onFail(exception);
                        }
                    }
                });

                // Runs right after the server request is sent, not after its reply, and uses the
                // count of social ids rather than players found.
                bordelloCustomLevelup(socIdList.size());
            }

            @Override
            public void onFail(Exception exception) {
                if (callback != null) {
                    callback.onFail(exception);
                }
            }
        });
    }

    /**
     * Passes friendsCount minus (level - 1) for each bordello building. Example: level 3 with 5
     * friends passes 5 - 2 = 3, and a level equal to friendsCount + 1 passes 0.
     */
    private void bordelloCustomLevelup(int friendsCount) {
        for (Building building : Manager.getGameState().getBuildings()) {
            if (building.getKind() == Building.ENUM_BUILDING_KIND_BORDELLO) {
                building.customLevelUpWithLevel(friendsCount - (building.getLevel() - 1));
            }
        }
    }

    /**
     * Refreshes the local entry first, then takes the friend ranked directly above the player.
     * None is set when the player is first or absent. Example: the player at index 2 gets the
     * friend at index 1.
     */
    private void updateFriendToBeat() {
        updateLocalPlayerIngameBordelloFriends();

        for (int i = 0; i < state.ingameBordelloFriends.size(); i++) {
            if (state.ingameBordelloFriends.get(i).getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                if (i > 0) {
                    state.setBordelloFriendToBeat(state.ingameBordelloFriends.get(i - 1));
                } else {
                    state.setBordelloFriendToBeat(null);
                }

                return;
            }
        }

        state.setBordelloFriendToBeat(null);
    }

    /**
     * Returns with no change if the list was never set. The re-sorted copy is stored through
     * setIngameBordelloFriends, which copies it again.
     */
    public void updateLocalPlayerIngameBordelloFriends() {
        List<Friend> copy = new ArrayList<>();
        if (state.ingameBordelloFriends == null) {
            return;
        }

        for (int i = 0; i < state.ingameBordelloFriends.size(); i++) {
            Friend friend = state.ingameBordelloFriends.get(i);
            if (friend.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                friend = Friend.getFriendLocalPlayer();
            }

            copy.add(friend);
        }

        Collections.sort(copy, (lhs, rhs) -> Double.compare(rhs.getCity().getPeoplePerSecond().getValue(), lhs.getCity().getPeoplePerSecond().getValue()));
        state.setIngameBordelloFriends(copy);
    }

    private void checkJbPlayerForBackground(boolean inFactory, Block<Void> callback) {
    }
}
