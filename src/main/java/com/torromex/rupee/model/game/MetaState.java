/*
 * Holds the league and friends meta-game state that MetaManager works on, and persists part of it
 * to JSON. initWithCoder restores league, position, rewards and recalculation ids, and
 * encodeWithCoder writes the same keys back; friend lists and the cache stay in memory. The
 * recalculation ids gate rewards: each reward is takeable while its last-taken id differs from the
 * current id. Loading on a new calendar day advances the current id by one. Setters for rankings
 * and rewards are package-private, so only this package writes them.
 */
package com.torromex.rupee.model.game;

import com.torromex.rupee.model.People;
import com.torromex.rupee.model.social.Friend;
import com.torromex.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaState {

    /**
     * Keys shared by encodeWithCoder and initWithCoder; renaming one leaves values already saved
     * under the old key unread.
     */
    private static final String CDR_PLAYER_LEAGUE = "player_league";
    private static final String CDR_ALERT_SHOWED_LEAGUE = "alert_showed_league";
    private static final String CDR_PLAYER_POSITION = "player_position";
    private static final String CDR_GOLD_REWARD = "gold_league_reward";
    private static final String CDR_CRYSTALS_REWARD = "crystals_league_reward";
    private static final String CDR_LAST_LEAGUE_GOLD_RECALC = "last_gold_league_recalc";
    private static final String CDR_LAST_LEAGUE_CRYSTAL_RECALC = "last_crystal_league_recalc";
    private static final String CDR_CURRENT_LEAGUE_RECALC = "current_league_recalc_id";
    private static final String CDR_LAST_TIME = "last_time";
    /**
     * Package-private so MetaManager can read and replace these fields directly.
     */
    Map<String, Friend> friendsCache = new HashMap<>();
    ArrayList<Friend> playersInLeague = new ArrayList<>();
    /**
     * Starts null, unlike the two fields above; getIngameBordelloFriends copies it, so it must be
     * set first.
     */
    List<Friend> ingameBordelloFriends;
    private int lastLeagueRecalcCrystalRewardGet;
    private int currentLeagueRecalcId;
    private int lastLeagueRecalcGoldRewardGet;
    private People leagueGoldReward = new People(0);
    private int leagueCrystalsReward;
    private Friend bordelloFriendToBeat;
    private int playerLeague;
    private int alertShowedLeague;
    private int playerPosition;
    private String lastTime;

    public MetaState() {
    }

    /**
     * Returns null for null data; missing int keys read as 0 and a missing date as an empty
     * string. When the saved date isn't today, the current id goes up by one. Example: saved
     * current id 7 with both last-taken ids 7 loads as 8 on a new day, so both rewards become
     * takeable. lastTime is then set to today.
     */
    public static MetaState initWithCoder(JSONObject data) {
        if (data == null) return null;
        MetaState state = new MetaState();

        state.playerLeague = data.optInt(CDR_PLAYER_LEAGUE);
        state.alertShowedLeague = data.optInt(CDR_ALERT_SHOWED_LEAGUE);
        state.playerPosition = data.optInt(CDR_PLAYER_POSITION);

        state.leagueCrystalsReward = data.optInt(CDR_CRYSTALS_REWARD);
        // optDouble gives NaN, not 0, when the gold key is missing.
        state.leagueGoldReward = new People(data.optDouble(CDR_GOLD_REWARD));

        state.lastLeagueRecalcGoldRewardGet = data.optInt(CDR_LAST_LEAGUE_GOLD_RECALC);
        state.lastLeagueRecalcCrystalRewardGet = data.optInt(CDR_LAST_LEAGUE_CRYSTAL_RECALC);
        state.currentLeagueRecalcId = data.optInt(CDR_CURRENT_LEAGUE_RECALC);

        state.lastTime = data.optString(CDR_LAST_TIME);

        // a new day means a new league recalculation
        String dateNow = DateUtils.getInstance().getOnlyDate().format(System.currentTimeMillis());
        if (!state.lastTime.equals(dateNow)) {
            state.currentLeagueRecalcId++;
        }

        state.lastTime = DateUtils.getInstance().getOnlyDate().format(System.currentTimeMillis());

        return state;
    }

    public int getPlayerLeague() {
        return playerLeague;
    }

    void setPlayerLeague(int playerLeague) {
        this.playerLeague = playerLeague;
    }

    public int getAlertShowedLeague() {
        return alertShowedLeague;
    }

    public void setAlertShowedLeague(int alertShowedLeague) {
        this.alertShowedLeague = alertShowedLeague;
    }

    public int getPlayerPosition() {
        return playerPosition;
    }

    void setPlayerPosition(int playerPosition) {
        this.playerPosition = playerPosition;
    }

    /**
     * Returns a new array, so changing it doesn't change the stored list; the Friend objects
     * themselves are shared.
     */
    public Friend[] getPlayersInLeague() {
        Friend[] enumeration = new Friend[playersInLeague.size()];
        playersInLeague.toArray(enumeration);

        return enumeration;
    }

    void setPlayersInLeague(ArrayList<Friend> playersInLeague) {
        this.playersInLeague = playersInLeague;
    }

    /**
     * True until takeLeagueGoldReward records the current id; a new recalculation id makes it true
     * again.
     */
    public boolean isCanTakeGoldReward() {
        return lastLeagueRecalcGoldRewardGet != currentLeagueRecalcId;
    }

    /**
     * Same rule as isCanTakeGoldReward, for crystals.
     */
    public boolean isCanTakeCrystalReward() {
        return lastLeagueRecalcCrystalRewardGet != currentLeagueRecalcId;
    }

    public int getLastLeagueRecalcGoldRewardGet() {
        return lastLeagueRecalcGoldRewardGet;
    }

    void setLastLeagueRecalcGoldRewardGet(int lastLeagueRecalcGoldRewardGet) {
        this.lastLeagueRecalcGoldRewardGet = lastLeagueRecalcGoldRewardGet;
    }

    public int getLastLeagueRecalcCrystalRewardGet() {
        return lastLeagueRecalcCrystalRewardGet;
    }

    void setLastLeagueRecalcCrystalRewardGet(int lastLeagueRecalcCrystalRewardGet) {
        this.lastLeagueRecalcCrystalRewardGet = lastLeagueRecalcCrystalRewardGet;
    }

    public int getCurrentLeagueRecalcId() {
        return currentLeagueRecalcId;
    }

    public void setCurrentLeagueRecalcId(int currentLeagueRecalcId) {
        this.currentLeagueRecalcId = currentLeagueRecalcId;
    }

    public int getLeagueCrystalsReward() {
        return leagueCrystalsReward;
    }

    void setLeagueCrystalsReward(int leagueCrystalsReward) {
        this.leagueCrystalsReward = leagueCrystalsReward;
    }

    public People getLeagueGoldReward() {
        return new People(leagueGoldReward);
    }

    void setLeagueGoldReward(People leagueGoldReward) {
        this.leagueGoldReward = new People(leagueGoldReward);
    }

    /**
     * Writes the fields initWithCoder reads, with gold stored as a double; friend lists aren't
     * written. A JSONException is printed, and the puts after it are skipped.
     */
    public void encodeWithCoder(JSONObject data) {
        try {
            data.put(CDR_PLAYER_LEAGUE, playerLeague);
            data.put(CDR_ALERT_SHOWED_LEAGUE, alertShowedLeague);
            data.put(CDR_PLAYER_POSITION, playerPosition);

            data.put(CDR_CRYSTALS_REWARD, leagueCrystalsReward);
            data.put(CDR_GOLD_REWARD, leagueGoldReward.getValue());

            data.put(CDR_LAST_LEAGUE_GOLD_RECALC, lastLeagueRecalcGoldRewardGet);
            data.put(CDR_LAST_LEAGUE_CRYSTAL_RECALC, lastLeagueRecalcCrystalRewardGet);
            data.put(CDR_CURRENT_LEAGUE_RECALC, currentLeagueRecalcId);
            data.put(CDR_LAST_TIME, lastTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLastTime(String time) {
        lastTime = time;
    }

    public String getLastTime() {
        return lastTime;
    }

    public Map<String, Object> backupState() {
        return new HashMap<>();
    }

    /**
     * Stores a copy, or an empty list for null, so later changes to the caller's list aren't seen
     * here.
     */
    void setIngameBordelloFriends(List<Friend> friends) {
        if (friends == null) {
            ingameBordelloFriends = new ArrayList<>();
        } else {
            ingameBordelloFriends = new ArrayList<>(friends);
        }

    }

    /**
     * Returns a copy, so callers can't reorder the stored ranking.
     */
    public List<Friend> getIngameBordelloFriends() {
        return new ArrayList<>(ingameBordelloFriends);
    }

    public Friend getBordelloFriendToBeat() {
        return bordelloFriendToBeat;
    }

    void setBordelloFriendToBeat(Friend bordelloFriendToBeat) {
        this.bordelloFriendToBeat = bordelloFriendToBeat;
    }

    public void restoreStateFromBackup(Map<String, Object> state) {

    }

    public void storeFriendsArray(List<Friend> friends) {

    }
}
