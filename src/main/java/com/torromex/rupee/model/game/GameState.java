/*
 * Holds the whole mutable game session: resource totals as People values, per-click and per-second
 * rates, bonus timers, ad and tutorial flags, and the state's own lists of buildings, achievements
 * and artifacts. A new game comes from init(), which copies the default entities from the entity
 * manager. A saved game comes from initWithCoder(), which calls init() first and then overlays the
 * JSON save, adding any default entity the save lacks. encodeWithCoder() writes the same keys
 * back, while backupState() and restoreFromBackup() carry only a small subset. peopleTotal and
 * waitingArtifacts are changed in place under their own locks, and several setters broadcast UI
 * intents through Common.sendIntent.
 */
package com.torromex.rupee.model.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.BugProcessor;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.entities.achievement.Achievement;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.game.entities.city.City;
import com.torromex.rupee.model.game.entities.city.Collector;
import com.torromex.rupee.model.game.entities.city.LocalCity;
import com.torromex.rupee.model.social.Friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Special object containing full game state with all in-game parameters (amount of money,
 * performance of buildings, etc.).
 */
public class GameState {
    /**
     * Tag passed to Log.d; used when a stored app version forces the rate request time back to its
     * default.
     */
    private static final String LOG_TAG = "GameState";

    /**
     * Buildings with this visual name are kept out of the state: init(), the saved-building loop
     * and the default merge in initWithCoder() all skip them.
     */
    public static final String BUILDING_AIRSHIP = "BUILDING_AIRSHIP";

    // PRIVATE PROPERTIES

    private Friend selectedFriend;

    // TOTAL

    private final People peopleTotal = new People(0d);
    /**
     * The next/additional rate fields hold whatever their setters pass in and are not written by
     * encodeWithCoder(), so a restored game starts them at zero.
     */
    private People nextPPC = new People(0d);
    private People nextPPS = new People(0d);
    private People additionalPPC = new People(0d);
    private People additionalPPS = new People(0d);
    /**
     * Starts at 1, not 0. setPeoplePerClick scales a value as it is stored, and getPeoplePerClick
     * may scale it again when it is read.
     */
    private People peoplePerClick = new People(1d);
    private People peoplePerSecond = new People(0d);
    private People basePPS = new People(0d);
    private People peopleByClickTotal = new People(0d);
    /**
     * The heat value is held only through its getter and setter here and is not part of the JSON
     * save.
     */
    private double heatMultiplier;
    /**
     * Seeded from the game defaults by init(). Because initWithCoder() runs init() and no heat key
     * is saved, a restored game also starts from the default maximum.
     */
    private double heatMultiplierMax;
    private boolean bordelloBought;
    private boolean tutorialdShowed;
    private boolean privacyShowed;
    private boolean tutorialOpen;
    private boolean referralSystemEnabled;
    private String refLink;
    /**
     * Kept as a private People; the getter and setter both copy it, so callers never share this
     * instance.
     */
    private People bordelloPPS = new People(0d);
    /**
     * Set to the current time by init(). It is restored from birth_time only when the save has
     * that key.
     */
    private long previousBirthTime;
    private long timeOnline;
    private int overallTaps;
    /**
     * Running sum of every amount passed to addOverallPeople. It is restored from overall_people
     * with a default of 0.
     */
    private double overallPeople;
    private int bonusesCollectedTotal;
    private boolean wasSocialBonusGiven;
    private long bugActiveTime;
    private boolean bugActive;
    /**
     * Flipped inside setPeopleTotal by comparing the new total against the per-second rate. It is
     * not saved, so a restored game starts with it false.
     */
    private boolean isCheater;
    private long timeToRateRequestAppearance;
    private long timeToReferalRequestAppearance;
    private double bonusBribe;
    private double bonusX3Probability;
    private long bonusX3Time;
    private long unitBuildingTime;
    private long timeToUnheat;

    private double nextHeatMultiplierMax;
    private boolean loggedInPast;

    /**
     * Scales peoplePerSecond in timeToNextBuilding. Until a setter gives it a value it is 0, and
     * timeToNextBuilding then returns -1.
     */
    private double backgroundPeopleMultiplier;

    private People altarPowerPPS;
    private People altarAdditionalPPC;
    private double powerPPCByPPS;

    private double bonusX7Probability;
    private long bonusX7Time;
    private long bonusProTime;

    private long bonusX2Time;
    private long bonusX2Reload;
    private long offlineTimeToReset;
    private double buildingSpeedMultiplier;
    private double additionalBuildingSpeedMultiplier;
    private double nextBuildingSpeedMultiplier;

    private int stars;
    private City localCity;
    /**
     * Final, so it can also serve as the lock for every change to it. init() fills it with copies
     * of all default artifacts, and initWithCoder() removes each one that appears among the bought
     * artifacts.
     */
    private final List<Artifact> waitingArtifacts = new ArrayList<>();
    private double unitPriceFactor;
    /**
     * Stored as a double, but its setter takes an int.
     */
    private double tempProccessingUnitPriceFactor;

    private boolean bonusTerminalMultiplierActive;

    private long timeToBonusProRevoke;

    private long timeToBonusX2Revoke;
    private long timeToBonusX3Revoke;
    private long timeToBonusX3Appearance;
    private long timeToBonusX7Revoke;
    private long timeToBonusX7Appearance;
    private long timeToBonusProAppearance;
    private long timeToBonusX10Revoke;
    private long timeToBonusX100Revoke;
    private long timeToBribeBonusAppearance;
    /**
     * Snapshot of the x2 revoke time taken at load, exposed through getPreviousX2Revoke. Later
     * calls to setTimeToBonusX2Revoke leave it unchanged.
     */
    private long peviousX2Revoke;
    private long timeToHashBonusX2Revoke;
    private long timeToHashBonusX4Revoke;
    private long timeToHashBonusX8Revoke;
    private boolean subscriptionAvilable;
    private boolean isDoubleIapActive;
    private boolean isBonusX7Active;
    private boolean isBonusX3Active;
    private long timeToResetBug;

    private People softPriceByStars = new People(0d);
    private People softPriceByMoney = new People(0d);
    private int countShowedBanners;
    private long timeLastShowedBanners;
    private boolean wasFirstInterstitial = false;
    /**
     * These four watch times start at the object's construction time. lastNextBuildingWatch, by
     * contrast, starts at 0 and is the only one of them saved and restored.
     */
    private long lastInterstitialWatch = System.currentTimeMillis();
    private long lastRewardedlWatch = System.currentTimeMillis();
    private long lastCurrentBuildingWatch = System.currentTimeMillis();
    private long lastNextBuildingBought = System.currentTimeMillis();

    private long lastNextBuildingWatch;
    private String activeSubscriptionIap;

    private String countryCode;


    /**
     * Package-private. init() replaces it, and initWithCoder() refills it in place. Both sort it
     * by each building's sort index before returning.
     */
    List<Building> buildings = new ArrayList<>();

    private List<Achievement> activeAchievements = new ArrayList<>();
    private List<Artifact> availableArtifacts = new ArrayList<>();
    private List<Integer> availableTerminalHashBonuses = new ArrayList<>();
    /**
     * Keyed by achievement identifier, so a saved list with a repeated identifier keeps the last
     * entry read.
     */
    private Map<Integer, Achievement> completedAchievements = new HashMap<>();
    private Map<Integer, Artifact> boughtArtifacts = new HashMap<>();

    private List<Collector> collectors = new ArrayList<>();
    /**
     * Created fresh by init() and replaced from the bug_processor key when that key parses.
     * encodeWithCoder() serializes it through toDictionary().
     */
    private BugProcessor bugProcessor;

    private boolean isReturningOpen = false;

    // CONSTANTS

    private final static String CDR_PEOPLE_TOTAL = "people";
    /**
     * JSON keys shared by encodeWithCoder and initWithCoder. Changing a value means existing saves
     * no longer supply that field, and it falls back to its default.
     */
    private final static String CDR_PEOPLE_BY_CLICK_TOTAL = "people_by_click";
    private final static String CDR_BUILDINGS = "buildings";
    private final static String CDR_BIRTH_TIME = "birth_time";
    private final static String CDR_TIME_ONLINE = "time_online";
    private final static String CDR_SCORE = "score";
    private final static String CDR_ACHIEVEMENTS = "achievements";
    private final static String CDR_BONUSES_TOTAL = "bonuses_total";
    private final static String CDR_WAS_SOCIAL_BONUS_GIVEN = "social_bonus_given";
    private final static String CDR_STARS = "stars";
    private final static String CDR_RATE_REQUEST_TIME = "rate_request_time";
    private final static String CDR_OVERALL_PEOPLE = "overall_people";
    private final static String CDR_OVERALL_TAPS = "overall_taps";
    private final static String CDR_BONUS_X2_RELOAD = "x2_bonus_reload";
    private final static String CDR_BONUS_X2_REVOKE = "x2_bonus_revoke";
    private final static String CDR_BUG_PROCESSOR = "bug_processor";
    private final static String CDR_TERMINAL_BONUSES = "terminal_bonuses";
    private final static String CDR_OFFLINE_TIME_TO_RESET = "offline_time_to_reset";
    /**
     * Read only by restoreFromBackup, as the map key for a list of achievement JSON objects.
     * backupState does not write it.
     */
    private final static String CDR_BACKUP_ACTIVE_ACHIEVEMENTS = "active_achievements";
    private final static String CDR_COMPLETED_ACHIEVEMENTS = "completed_achievements";
    private final static String CDR_ARTIFACTS = "artifacts";
    private final static String CDR_SHOWED_TUTORIAL = "showed_tutorial";
    private final static String CDR_SHOWED_PRIVACY = "showed_privacy";
    private final static String CDR_COUNT_SHOWED_BANNERS = "count_showed_banners";
    private final static String CDR_LAST_TIME_SHOWED_BANNERS = "last_time_showed_banners";
    private final static String CDR_WAS_FIRST_INTERSTITIAL = "was_first_interstitial";
    private final static String CDR_LAST_NEXT_BUILDING_WATCH = "last_next_building_watch";
    private final static String CDR_BORDELLO_BOUGHT = "bordello_bought";
    private final static String CDR_LOGGED_IN_PAST = "logged_in_past";

    private final static String CDR_BUILDING_MAX_ID = "building_max_id";
    private final static String BASE_PEOPLE_PER_CLICK = "base_people_per_click";
    private final static String HEAT_MULTIPLIER_PER_CLICK = "heat_multiplier_per_click";

    public long getTimeToBonusX3Appearance() {
        return timeToBonusX3Appearance;
    }

    long getTimeToBonusX7Appearance() {
        return timeToBonusX7Appearance;
    }

    public long getTimeToBonusProAppearance() {
        return timeToBonusProAppearance;
    }

    void setTimeToBonusX7Appearance(long timeToBonusX7Appearance) {
        this.timeToBonusX7Appearance = timeToBonusX7Appearance;
    }

    public void setTimeToBonusX3Appearance(long timeToBonusX3Appearance) {
        this.timeToBonusX3Appearance = timeToBonusX3Appearance;
    }

    public void setTimeToBonusProAppearance(long timeToBonusProAppearance) {
        this.timeToBonusProAppearance = timeToBonusProAppearance;
    }

    long getTimeToBribeBonusAppearance() {
        return timeToBribeBonusAppearance;
    }

    void setTimeToBribeBonusAppearance(long timeToBribeBonusAppearance) {
        this.timeToBribeBonusAppearance = timeToBribeBonusAppearance;
    }

    /**
     * Calculates score (which is equal to total of buildings' levels).
     * @return Score.
     */
    public int getScore() {
        // The sum of every level in the state's building list, from which airship buildings are
        // excluded. For example, levels 3, 0 and 5 give a score of 8.
        return buildingsTotal();
    }

    public Friend getSelectedFriend() {
        return selectedFriend;
    }

    public void setSelectedFriend(Friend selectedFriend) {
        this.selectedFriend = selectedFriend;
    }

    // CONSTRUCTOR

    private GameState() { }

    /**
     * Creates new GameState object for new game.
     * @return New GameState object.
     */
    public static GameState init() {
        // The constructor is private, so instances come only from init() or from initWithCoder(),
        // which calls init().
        GameState returnState = new GameState();

        // must consist of copies (instead of links to immutable objects) for correct archiving/restoring
		List<Building> buildings = Manager.getEntityManager().getBuildings();
		// Sized for the full default count even though airship entries are skipped below.
		List<Building> buildingsForState = new ArrayList<>(buildings.size());
        for(Building buildingEntity : buildings) {

            // Airship entries are dropped before copying, so they never reach the state, a save or
            // the score.
            if (buildingEntity.getVisualName().equals(BUILDING_AIRSHIP)) {
                continue;
            }
            buildingsForState.add(buildingEntity.copy());
        }
		// The list is assigned before it is sorted. Collections.sort reorders the same list
		// object, so the state sees the sorted order.
		returnState.buildings = buildingsForState;

        // sort
        Collections.sort(buildingsForState, (lhs, rhs) ->
                lhs.getSortIndex() - rhs.getSortIndex());

        // Each achievement is copied so that progress made in this state does not touch the entity
        // manager's objects. A null copy is skipped.
        List<Achievement> achievements = Manager.getEntityManager().getAchievements();
        List<Achievement> achievementsForState = new ArrayList<>(achievements.size());
        for(Achievement achievementEntity : achievements) {
            Achievement achievementCopy = achievementEntity.copy();
            if (achievementCopy == null) continue;
            achievementsForState.add(achievementCopy);
        }
        returnState.activeAchievements = achievementsForState;

        List<Artifact> artifacts = Manager.getEntityManager().getArtifacts();
        // Every default artifact starts out as waiting. initWithCoder later removes the ones the
        // save marks as bought.
        List<Artifact> artifactsForState = new ArrayList<>();
        for(Artifact artifactEntity : artifacts) {
            Artifact artifactCopy = artifactEntity.copy();
            if (artifactCopy == null) continue;
            artifactsForState.add(artifactCopy);
        }
        // Filled under the same lock that addWaitingArtifacts and deleteWaitingArtifacts use.
        synchronized (returnState.waitingArtifacts) {
            returnState.waitingArtifacts.clear();
            returnState.waitingArtifacts.addAll(artifactsForState);
        }

        synchronized (returnState.peopleTotal) {
            // The value is changed in place instead of replacing the object, so peopleTotal stays
            // the same lock target.
            returnState.peopleTotal.setValue(Manager.getGameDefaults().getInitialPeople());
        }
        returnState.peopleByClickTotal = new People(0d);
        // A brand-new game counts its birth time from now.
        returnState.previousBirthTime = System.currentTimeMillis();
        returnState.bonusesCollectedTotal = 0;
        returnState.stars = Manager.getGameDefaults().getInitialStar();
        // Timer and limit fields start from the game defaults. initWithCoder overwrites some of
        // them with saved values.
        returnState.bonusX2Reload = Manager.getGameDefaults().getBonusX2Reload();
        returnState.offlineTimeToReset = Manager.getGameDefaults().getOfflineTimeToReset();
        returnState.heatMultiplierMax = Manager.getGameDefaults().getHeatMultiplierMax();
        returnState.unitBuildingTime = Manager.getGameDefaults().getUnitBuildingTime();


        // Both appearance delays start at their configured first values, and only the rate request
        // delay is saved.
        returnState.timeToRateRequestAppearance = Manager.getGameDefaults().getRatingFirstAskTime();
        returnState.timeToReferalRequestAppearance = Manager.getGameDefaults().getReferalAlertAppearInterval();

        returnState.bugActive = false;
        returnState.subscriptionAvilable = false;
        returnState.bonusTerminalMultiplierActive = false;
        // The bug processor starts fresh here. initWithCoder replaces it only when the save holds
        // a readable bug_processor object.
        returnState.bugProcessor = new BugProcessor();

        return returnState;
    }

    /**
     * Creates new GameState object from saved game.
     * @param coder JSONObject with saved data.
     * @return Restored GameState object.
     */
    public static GameState initWithCoder(JSONObject coder) {
        // necessary parameters
        GameState returnState = init();

        // init() has already filled returnState with default copies and values, and the save is
        // laid over them. With the Android JSON library, optDouble on a missing key yields NaN.
        returnState.peopleTotal.setValue(coder.optDouble(CDR_PEOPLE_TOTAL));
        // The per-click total is replaced with a new People, while peopleTotal above is updated in
        // place.
        returnState.peopleByClickTotal = new People(coder.optDouble(CDR_PEOPLE_BY_CLICK_TOTAL));

        // optional parameters
        returnState.previousBirthTime = coder.has(CDR_BIRTH_TIME) ?
                coder.optLong(CDR_BIRTH_TIME) : System.currentTimeMillis();
        // Unlike birth time, these keys are read without a has() check. A save that lacks stars
        // therefore leaves 0 stars, not the initial default from init(), and the same holds for
        // bonusX2Reload and offlineTimeToReset.
        returnState.timeOnline = coder.optLong(CDR_TIME_ONLINE);
        returnState.bonusesCollectedTotal = coder.optInt(CDR_BONUSES_TOTAL);
        returnState.wasSocialBonusGiven = coder.optBoolean(CDR_WAS_SOCIAL_BONUS_GIVEN);
        returnState.stars = coder.optInt(CDR_STARS);
        returnState.bonusX2Reload = coder.optLong(CDR_BONUS_X2_RELOAD);
        returnState.timeToBonusX2Revoke = coder.optLong(CDR_BONUS_X2_REVOKE);
        // The saved x2 revoke time is also kept as the previous value, which getPreviousX2Revoke
        // exposes.
        returnState.peviousX2Revoke = returnState.timeToBonusX2Revoke;
        returnState.offlineTimeToReset = coder.optLong(CDR_OFFLINE_TIME_TO_RESET);

        try{
            // A missing or malformed bug_processor key throws JSONException, which is swallowed,
            // so the BugProcessor from init() stays in place.
            returnState.bugProcessor = BugProcessor.entityFromDictionary(coder.getJSONObject(CDR_BUG_PROCESSOR));
        }catch (JSONException e){}

        // Reads the app_version integer from the "application" preferences; -1 stands for no
        // stored value.
        Context context =  ClickerCoreApplication.getContext();
        SharedPreferences settings = context.getSharedPreferences("application", Context.MODE_PRIVATE);
        // The saved rate request time is kept only when app_version is -1 or equals 62. Any other
        // value logs and resets the delay to the configured first-ask time.
        int appVersion = settings.getInt("app_version", -1);

        if (appVersion == -1 || appVersion == 62)
            returnState.timeToRateRequestAppearance = coder.optLong(CDR_RATE_REQUEST_TIME);
        else  {
            Log.d(LOG_TAG,"Version update");
            returnState.timeToRateRequestAppearance = Manager.getGameDefaults().getRatingFirstAskTime();
        }

        // The remaining counters and flags default to 0 or false when their keys are absent.
        returnState.overallTaps = coder.optInt(CDR_OVERALL_TAPS);
        returnState.overallPeople = coder.optDouble(CDR_OVERALL_PEOPLE, 0d);
        returnState.bordelloBought = coder.optBoolean(CDR_BORDELLO_BOUGHT);
        returnState.tutorialdShowed = coder.optBoolean(CDR_SHOWED_TUTORIAL);
        returnState.privacyShowed = coder.optBoolean(CDR_SHOWED_PRIVACY);
        returnState.countShowedBanners = coder.optInt(CDR_COUNT_SHOWED_BANNERS);
        returnState.timeLastShowedBanners = coder.optLong(CDR_LAST_TIME_SHOWED_BANNERS);
        returnState.loggedInPast = coder.optBoolean(CDR_LOGGED_IN_PAST);
        returnState.wasFirstInterstitial = coder.optBoolean(CDR_WAS_FIRST_INTERSTITIAL);
        // Of the watch times, only this one is restored from the save; the others keep their
        // construction-time values.
        returnState.lastNextBuildingWatch = coder.optLong(CDR_LAST_NEXT_BUILDING_WATCH);


        // A missing buildings array is treated as empty, so the merge below is left with just the
        // default copies.
        JSONArray jsonBuildings = coder.optJSONArray(CDR_BUILDINGS);
        if (jsonBuildings == null) jsonBuildings = new JSONArray();
        List<Building> buildings = new ArrayList<>(jsonBuildings.length());
        List<Collector> collectors = new ArrayList<>();

        for(int i = 0; i < jsonBuildings.length(); i++) {
            JSONObject buildingCoder = jsonBuildings.optJSONObject(i);
            // newFromDictionary can return null, for example for a null element from
            // optJSONObject; such entries are skipped below.
            Building building = Building.newFromDictionary(buildingCoder);
            // Saved airship buildings are dropped just as in init().
            if(building != null && building.getVisualName().equals(BUILDING_AIRSHIP))
                continue;

            // load collectors
            if(building != null) {
                // A loaded building's collector joins the shared collector list in the building's
                // save order.
                if (building.getCollector() != null) {
                    collectors.add(building.getCollector());
                }
                buildings.add(building);
            }
        }

        // add default buildings missing from the saved game
        for(Building b : returnState.buildings) {
            // Default copies from init() are checked against the loaded ones by identifier. A
            // default whose identifier is absent from the save is appended together with its
            // collector.
            if(b.getVisualName().equals(BUILDING_AIRSHIP))
                continue;

            // Marks that a saved building already has this identifier. For example, saved ids 1
            // and 2 against default ids 1, 2 and 3 append only building 3.
            boolean floor = false;
            for(Building d : buildings) {
                if (d.getIdentifier() == b.getIdentifier()) {
                    floor = true;
                    break;
                }
            }
            if(!floor){
                if(b.getCollector() != null) {
                    collectors.add(b.getCollector());
                }
                // The appended default is the same copy that init() placed in
                // returnState.buildings, so it stays referenced after the clear below.
                buildings.add(b);
            }
        }

        // The merged list is empty only when both the save and the defaults are empty; then the
        // defaults list is left as it was.
        if(buildings.size() > 0) {
            // Cleared and refilled in place instead of reassigned, so the list object created by
            // init() is kept.
            returnState.buildings.clear();
            returnState.buildings.addAll(buildings);
        }

        // Sorts the merged list by sort index, so appended defaults move to their proper place.
        Collections.sort(returnState.buildings, (lhs, rhs) ->
                lhs.getSortIndex() - rhs.getSortIndex());
        // The collector list is replaced wholesale; its order follows loading order, not the
        // sorted building order.
        returnState.collectors = collectors;

        // Achievements are merged the same way: saved entries first, then every default whose
        // identifier is missing from the save.
        JSONArray jsonAchievements = coder.optJSONArray(CDR_ACHIEVEMENTS);
        if (jsonAchievements == null) jsonAchievements = new JSONArray();
        List<Achievement> achievements = new ArrayList<>(jsonAchievements.length());
        for(int i = 0; i < jsonAchievements.length(); i++) {
            JSONObject achievementCoder = jsonAchievements.optJSONObject(i);
            Achievement achievement = Achievement.newFromDictionary(achievementCoder);

            if (achievement != null) {
                achievements.add(achievement);
            }
        }

        // add default achievements missing from the saved game
        for( Achievement achievement : returnState.activeAchievements) {
            // checking for achievements alreade in the bank of active achievements
            boolean AchievementFloor = false;
            for(Achievement d : achievements) {
                // Compares identifiers with ==, which matches by value because getIdentifier is
                // compared here in the same way as for buildings and artifacts.
                if (d.getIdentifier() == achievement.getIdentifier()) {
                    AchievementFloor = true;
                    break;
                }
            }
            // Only defaults whose identifier is absent from the save are appended.
            if(AchievementFloor == false){
                achievements.add(achievement);
                continue;
            }
        }

        // An empty merge keeps the default list from init().
        if(achievements.size() > 0) {
            returnState.activeAchievements = achievements;
        }



        // Completed achievements have no defaults to merge. The map is rebuilt from the save and,
        // as a HashMap, keeps the last entry for a repeated identifier.
        JSONArray jsonCompletedAchievements = coder.optJSONArray(CDR_COMPLETED_ACHIEVEMENTS);
        if (jsonCompletedAchievements == null) jsonCompletedAchievements = new JSONArray();
        Map<Integer, Achievement> completedAchievements = new HashMap<>(jsonCompletedAchievements.length());
        for(int i = 0; i < jsonCompletedAchievements.length(); i++) {

            JSONObject achievementCoder = jsonCompletedAchievements.optJSONObject(i);
            Achievement a = Achievement.newFromDictionary(achievementCoder);
            if (a != null) completedAchievements.put(a.getIdentifier(), a);
        }

        // With nothing saved, the empty map created at field initialization stays in place.
        if(completedAchievements.size() > 0) {
            returnState.completedAchievements = completedAchievements;
        }

        // Saved artifacts are the bought ones; they are keyed by identifier, with later duplicates
        // overwriting earlier ones.
        JSONArray jsonArtifacts = coder.optJSONArray(CDR_ARTIFACTS);
        if (jsonArtifacts == null) jsonArtifacts = new JSONArray();
        Map<Integer, Artifact> artifacts = new HashMap<>(jsonArtifacts.length());
        for(int i = 0; i < jsonArtifacts.length(); i++) {

            JSONObject artfactCoder = jsonArtifacts.optJSONObject(i);

            Artifact artifact = Artifact.newFromDictionary(artfactCoder);
            if (artifact != null) {
                artifacts.put(artifact.getIdentifier(), artifact);
            }
        }

        // bought artifacts are no longer waiting
        returnState.boughtArtifacts = artifacts;
        // For each bought artifact, removes the first waiting artifact with the same identifier.
        // For example, waiting ids 1, 2 and 3 with bought id 2 leave 1 and 3.
        for (Artifact art : artifacts.values()) {
            Iterator<Artifact> it = returnState.waitingArtifacts.iterator();
            while (it.hasNext()) {
                Artifact waitArt = it.next();
                if (art.getIdentifier() == waitArt.getIdentifier()) {
                    it.remove();
                    break;
                }
            }
        }


        // Fields not read above, such as rates, heat values and most bonus revoke times, keep the
        // values init() or field initialization gave them.
        return returnState;
    }

    // GENERAL METHODS
    /**
     * Archives this state object's content to JSON object accepted from archiving utility class.
     * @param coder JSONObject to archive data to.
     */
    public void encodeWithCoder(JSONObject coder) throws JSONException {
        // Writes exactly the keys that initWithCoder reads. Any field missing here falls back to
        // its default on the next load.
        try {
            coder.put(CDR_PEOPLE_TOTAL, peopleTotal.getValue());
            coder.put(CDR_PEOPLE_BY_CLICK_TOTAL, peopleByClickTotal.getValue());
            coder.put(CDR_BIRTH_TIME, previousBirthTime);
            coder.put(CDR_TIME_ONLINE, timeOnline);
            coder.put(CDR_BONUSES_TOTAL, bonusesCollectedTotal);
            coder.put(CDR_WAS_SOCIAL_BONUS_GIVEN, wasSocialBonusGiven);
            coder.put(CDR_STARS, stars);
            coder.put(CDR_RATE_REQUEST_TIME, timeToRateRequestAppearance);
            coder.put(CDR_OVERALL_TAPS, overallTaps);
            coder.put(CDR_OVERALL_PEOPLE, overallPeople);
            coder.put(CDR_BONUS_X2_RELOAD, bonusX2Reload);
            coder.put(CDR_BONUS_X2_REVOKE, timeToBonusX2Revoke);
            coder.put(CDR_OFFLINE_TIME_TO_RESET, offlineTimeToReset);
            // Serializes the BugProcessor that init() created or initWithCoder restored.
            coder.put(CDR_BUG_PROCESSOR, bugProcessor.toDictionary());
            coder.put(CDR_WAS_FIRST_INTERSTITIAL, wasFirstInterstitial);

            coder.put(CDR_LAST_NEXT_BUILDING_WATCH, lastNextBuildingWatch);

            // Goes through the getter, which returns the same field used elsewhere.
            coder.put(CDR_BORDELLO_BOUGHT, isBordelloBought());
            coder.put(CDR_LOGGED_IN_PAST, loggedInPast);
            coder.put(CDR_SHOWED_TUTORIAL, tutorialdShowed);
            coder.put(CDR_SHOWED_PRIVACY, privacyShowed);
            coder.put(CDR_COUNT_SHOWED_BANNERS, countShowedBanners);
            coder.put(CDR_LAST_TIME_SHOWED_BANNERS, timeLastShowedBanners);


            // Buildings are written in the list's current, sorted order. Airship entries never
            // reach this list, so they are never saved.
            JSONArray buildings = new JSONArray();
            for(Building building : this.buildings) {
                JSONObject buildingWrite = building.toDictionary();
                buildings.put(buildingWrite);
            }
            coder.put(CDR_BUILDINGS, buildings);


            // Active achievements are written in full, so their progress survives a save and load.
            JSONArray achievements = new JSONArray();
            for(Achievement achievement : this.activeAchievements) {
                JSONObject achievementWrite = achievement.toDictionary();
                achievements.put(achievementWrite);
            }
            coder.put(CDR_ACHIEVEMENTS, achievements);


            // Completed achievements are written in the map's iteration order, which has no set
            // sequence; on load they are keyed by identifier again.
            JSONArray completedAchievements = new JSONArray();
            for(Achievement a : this.completedAchievements.values()) {
                JSONObject achievementWrite = a.toDictionary();
                completedAchievements.put(achievementWrite);
            }
            coder.put(CDR_COMPLETED_ACHIEVEMENTS, completedAchievements);


            // Only bought artifacts are stored. The waiting list is rebuilt on load as the
            // defaults minus the bought ones.
            JSONArray artifacts = new JSONArray();
            for(Artifact artifact : this.boughtArtifacts.values()) {
                JSONObject artifactArchive = artifact.toDictionary();
                artifacts.put(artifactArchive);
            }
            coder.put(CDR_ARTIFACTS, artifacts);

        } catch (JSONException e) {
            // Passed on, so the caller keeps the previous save instead of a partial one.
            throw e;
        }
    }

    /**
     * Returns the number of seconds until the next building can be bought in background mode;
     * -1 if there's no possibilities.
     * @return Time until payoff.
     */
    public double timeToNextBuilding() {
        // если подкачивание невозможно
        if(peoplePerSecond.multiply(backgroundPeopleMultiplier).getValue() < 1e-5) {
            // -1 signals that background income is too small to measure: the effective per-second
            // rate is below 1e-5, including when the background multiplier is 0.
            return -1;
        // если подкачиваение возможно
		} else {
			// найдем первое здание с нулевым уровнем
			for (Building building : buildings) {
				// Picks the first zero-level building in sort order, which is the next one to be
				// bought.
				if (building.getLevel() == 0) {
					// Seconds equal remaining price over effective rate. For example, price 1000,
					// total 400, a rate of 10 and a multiplier of 0.5 give 600 / 5 = 120. If the
					// total already exceeds the price, the result is negative.
					return building.getUpgradePrice().sum(-peopleTotal.getValue()).getValue()
									/ (peoplePerSecond.getValue() * backgroundPeopleMultiplier);
				}
			}
        }
        // если все уже куплено
        return -1;
    }

    /**
     * Returns total count of buildings' levels.
     * @return Total count of buildings' levels.
     */
    public int buildingsTotal() {
        // Adds levels across the whole list; getScore returns this value.
        int result = 0;
        for(Building building : buildings) {
            result += building.getLevel();
        }
        return result;
    }



    /**
     * Returns list of all collectors.
     * @return List of all collectors.
     */
    public List<Collector> getCollectors() {
        // Returns the live list, so changes made through it alter the state directly.
        return collectors;
    }


    /**
     * Returns list of all buildings.
     * @return List of all buildings.
     */
    public List<Building> getBuildings() {
        // Returns the live, sorted list, not a copy.
        return buildings;
    }

    /**
     * Returns building with given identifier.
     * @param identifier Identifier of building to get.
     * @return Building object or null if not found.
     */
    public Building getBuildingById(int identifier) {
        // Linear search that returns the first building with a matching identifier.
        for(Building builtBuilding : buildings) {
            if(builtBuilding.getIdentifier() == identifier) {
                return builtBuilding;
            }
        }
        return null;
    }

    /**
     * Returns current People per Click multiplier; takes into account subscription status.
     * @return People per Click multiplier.
     */
    public People getPeoplePerClick() {
        // Scales on read when a subscription IAP id is set, and leaves the stored field unchanged.
        // For example, a stored 10 with a multiplier of 2 returns 20 while subscribed and 10
        // otherwise.
        return isActiveSubscriptionIap() ?
                peoplePerClick.multiply(Manager.getGameDefaults().getPpcMultiplier()): peoplePerClick;
    }

    public void setPeoplePerClick(People peoplePerClick) {
        // Scales on write. A value set here and read back is therefore multiplied by the satoshi
        // multiplier, and also by the PPC multiplier while subscribed.
        this.peoplePerClick = peoplePerClick.multiply(Manager.getGameDefaults().getSatoshiMultiplier());
    }

    public double getHeatMultiplier() {
        return heatMultiplier;
    }

    public void setHeatMultiplier(double heatMultiplier) {
        this.heatMultiplier = heatMultiplier;
    }

    public People getPeopleByClickTotal() {
        return peopleByClickTotal;
    }

    public void setPeopleByClickTotal(People peopleByClickTotal) {
        this.peopleByClickTotal = peopleByClickTotal;
    }

    public int getOverallTaps() {
        return overallTaps;
    }

    public void setOverallTaps(int overallTaps) {
        this.overallTaps = overallTaps;
    }

    public People getPeopleTotal() {
        // Returns a copy, so callers cannot change the total through it; writes go through
        // setPeopleTotal or addTotalPeople.
        return new People(peopleTotal);
    }

    public void setPeopleTotal(People peopleTotal) {
        // Copies the value into the existing object under its lock rather than storing the
        // caller's People.
        synchronized (this.peopleTotal) {
            this.peopleTotal.setValue(peopleTotal.getValue());
            // Sets the flag when the total drops below -1000 times the per-second rate, and clears
            // it once the total turns positive. For example, at 5 per second a total of -6000 is
            // below -5000 and sets it.
            if (isCheater && peopleTotal.getValue() > 0d) {
                isCheater = false;
            } else if (!isCheater && peopleTotal.getValue() < peoplePerSecond.multiply(-1000).getValue()){
                isCheater = true;
            }
        }
        // The UI broadcast happens after the lock is released.
        Common.sendIntent("ui_people_total_updated");
    }

    public double getOverallPeople() {
        return overallPeople;
    }

    public void addOverallPeople(People people) {
        // Accumulates raw values into a double with no lock.
        overallPeople += people.getValue();
    }

    public People getPeoplePerSecond() {
        return peoplePerSecond;
    }

    public void setPeoplePerSecond(People peoplePerSecond) {
        // Stores the caller's object itself, then notifies the UI.
        this.peoplePerSecond = peoplePerSecond;
        Common.sendIntent("ui_people_per_second_updated");
    }

    public void addTotalPeople(People peopleToAdd) {
        synchronized (peopleTotal) {
            // Computes the sum and writes it into the existing object under its lock. Unlike
            // setPeopleTotal, it neither updates the flag nor sends a UI intent.
            peopleTotal.setValue(peopleTotal.sum(peopleToAdd).getValue());
        }
    }


    public double getPowerPPCByPPS() {
        return powerPPCByPPS;
    }

    public void setPowerPPCByPPS(double powerPPCByPPS) {
        this.powerPPCByPPS = powerPPCByPPS;
    }

    public People getNextPPS() {
        return nextPPS;
    }

    public void setNextPPS(People nextPPS) {
        this.nextPPS = nextPPS;
    }

    public People getBasePPS() {
        return basePPS;
    }

    public void setBasePPS(People basePPS) {
        this.basePPS = basePPS;
    }

    public People getAdditionalPPS() {
        // Returns a zero People if the field is null, otherwise a copy.
        return additionalPPS == null ? new People(0d) : new People(additionalPPS);
    }

    public void setAdditionalPPS(People additionalPPS) {
        // Stores a copy so the caller's object can change without affecting the state.
        this.additionalPPS = new People(additionalPPS);
    }


    public People getNextPPC() {
        return nextPPC;
    }

    public void setNextPPC(People nextPPC) {
        this.nextPPC = nextPPC;
    }

    /**
     * Accumulates online time, which encodeWithCoder saves under time_online.
     */
    void addTimeOnline(long timeOnline) {this.timeOnline += timeOnline; }

    public long getPreviousBirthTime() {
        return previousBirthTime;
    }

    public void setPreviousBirthTime(long previousBirthTime) {
        this.previousBirthTime = previousBirthTime;
    }

    public People getAdditionalPPC() {
        return additionalPPC;
    }

    public void setAdditionalPPC(People additionalPPC) {
        this.additionalPPC = additionalPPC;
    }

    public List<Achievement> getActiveAchievements() {
        return activeAchievements;
    }

    public void addAchievement(Achievement achievement) {
        // Appends without checking whether the identifier is already present.
        activeAchievements.add(achievement);
    }


    public long  getPreviousX2Revoke() {
        // Returns the x2 revoke time as it was loaded by initWithCoder.
        return peviousX2Revoke;
    }

    public long  getTimeOnline() {
        return timeOnline;
    }



    public Map<Integer, Achievement> getCompletedAchievements() {
        return completedAchievements;
    }



    public Artifact getBoughtArtifact(int identifier) {
        // Returns null for an identifier that has not been bought.
        return boughtArtifacts.get(identifier);
    }

    public List<Artifact> getBoughtArtifacts() {
        // Returns a new list built from the map's values, so changes to the list do not affect the
        // map.
        return new ArrayList<>(boughtArtifacts.values());
    }

    public void addBoughtArtifact(Integer identifier, Artifact artifact) {
        // Replaces any artifact already stored under the same identifier.
        boughtArtifacts.put(identifier, artifact);
    }


    public BugProcessor getBugProcessor(){
        return bugProcessor;
    }

    public double getBackgroundPeopleMultiplier() {
        return backgroundPeopleMultiplier;
    }

    public void setBackgroundPeopleMultiplier(double backgroundPeopleMultiplier) {
        this.backgroundPeopleMultiplier = backgroundPeopleMultiplier;
    }

    public double getBonusX3Probability() {
        return bonusX3Probability;
    }

    public void setBonusX3Probability(double bonusX3Probability) {
        this.bonusX3Probability = bonusX3Probability;
    }

    public double getBonusX7Probability() {
        return bonusX7Probability;
    }

    public void setBonusX7Probability(double bonusX7Probability) {
        this.bonusX7Probability = bonusX7Probability;
    }

    public long getBonusX2Time() {
        return bonusX2Time;
    }

    public void setBonusX2Time(long bonusX2Time) {
        this.bonusX2Time = bonusX2Time;
    }

    public long getBugActiveTime() {
        return bugActiveTime;
    }

    public void setBugActiveTime(long bugActiveTime) {
        this.bugActiveTime = bugActiveTime;
    }

    public long getBonusProTime() {
        return bonusProTime;
    }

    public void setBonusProTime(long bonusProTime) {
        this.bonusProTime = bonusProTime;
    }

    public long getBonusX3Time() {
        return bonusX3Time;
    }

    public void setBonusX3Time(long bonusX3Time) {
        this.bonusX3Time = bonusX3Time;
    }

    public long getBonusX7Time() {
        return bonusX7Time;
    }

    public void setBonusX7Time(long bonusX7Time) {
        this.bonusX7Time = bonusX7Time;
    }

    public double getBonusBribe() {
        return bonusBribe;
    }

    public void setBonusBribe(double bonusBribe) {
        this.bonusBribe = bonusBribe;
    }

    public void addAvailableArtifacts(Artifact artifact) {
        // The available artifacts list is separate from the waiting list and is not saved.
        availableArtifacts.add(artifact);
    }

    public void removeAvailableArtifacts(Artifact artifact) {
        // Removes the first element equal to the argument; nothing happens if it is absent.
        availableArtifacts.remove(artifact);
    }



    public People getSoftPriceByStars() {return softPriceByStars; }

    public People getSoftPriceByMoney() {return softPriceByMoney; }

    public void setSoftPriceByStars(People softPriceByStars) {this.softPriceByStars = softPriceByStars; }

    public void setSoftPriceByMoney(People softPriceByMoney) {this.softPriceByMoney = softPriceByMoney; }


    public List<Integer> getAvailableTerminalHashBonus() {
        return availableTerminalHashBonuses;
    }

    public void addAvailableTerminalHashBonus(int bonus) {
        availableTerminalHashBonuses.add(bonus);
    }

    public boolean hasAvailableTerminalHashBonus(int bonusId) {
        // The int is boxed to Integer, so contains matches by value.
        return availableTerminalHashBonuses.contains(bonusId);

    }

    public void deleteBoughtArtifacts(Integer identifier) {
        // Removes by Integer key; the waiting list is not touched here.
        boughtArtifacts.remove(identifier);
    }

    public void deleteWaitingArtifacts(Artifact artifact) {
        synchronized (waitingArtifacts) {
            // Removes, then notifies the UI while still holding the list's lock.
            waitingArtifacts.remove(artifact);
            Common.sendIntent("ui_available_artifacts_changed");
        }
    }

    public void addWaitingArtifacts(Artifact artifact) {
        synchronized (waitingArtifacts) {
            // Appends under the same lock used by init and deleteWaitingArtifacts, then notifies
            // the UI.
            waitingArtifacts.add(artifact);
            Common.sendIntent("ui_available_artifacts_changed");
        }
    }

    public People getBordelloPPS() {
        // Returns a copy, matching the copying setter below.
        return new People(bordelloPPS);
    }

    void setBordelloPPS(People bordelloPPS) {
        this.bordelloPPS = new People(bordelloPPS);
    }

    public List<Artifact> getWaitingArtifacts() {
        // Returns the live list; the add and delete methods here change it under its own lock.
        return waitingArtifacts;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        // Replaces the count and notifies the UI; there is no lower bound check.
        this.stars = stars;
        Common.sendIntent("ui_stars_updated");
    }

    public void addStars(int stars) {
        // Adds a delta, which may be negative, then sends the same UI intent as setStars.
        this.stars += stars;
        Common.sendIntent("ui_stars_updated");
    }

    public List<Artifact> getAvailableArtifacts() {
        // Returns the live list of available artifacts.
        return availableArtifacts;
    }



    public double getHeatMultiplierMax() {
        return heatMultiplierMax;
    }

    public void setHeatMultiplierMax(double heatMultiplierMax) {
        this.heatMultiplierMax = heatMultiplierMax;
    }

    public long getTimeToUnheat() {
        return timeToUnheat;
    }

    public void setTimeToUnheat(long timeToUnheat) {
        this.timeToUnheat = timeToUnheat;
    }

    public double getNextHeatMultiplierMax() {
        return nextHeatMultiplierMax;
    }

    public void setNextHeatMultiplierMax(double nextHeatMultiplierMax) {
        this.nextHeatMultiplierMax = nextHeatMultiplierMax;
    }




    public City getLocalCity() {
        // Created lazily on first access. The city is not part of the JSON save.
        if (localCity == null) {
            localCity = new LocalCity();
        }

        return localCity;
    }

    public double getUnitPriceFactor() {
        return unitPriceFactor;
    }

    void setUnitPriceFactor(double unitPriceFactor) {
        this.unitPriceFactor = unitPriceFactor;
    }

    public double getTempProccessingUnitPriceFactor() {
        return tempProccessingUnitPriceFactor;
    }

    public void setTempProccessingUnitPriceFactor(int tempProccessingUnitPriceFactor) {
        this.tempProccessingUnitPriceFactor = tempProccessingUnitPriceFactor;
    }

    public long getUnitBuildingTime() {
        return unitBuildingTime;
    }

    public int getBonusesCollectedTotal() {
        return bonusesCollectedTotal;
    }

    void setBonusesCollectedTotal(int bonusesCollectedTotal) {
        this.bonusesCollectedTotal = bonusesCollectedTotal;
    }

    void setTimeToBonusX7Revoke(long timeToBonusX7Revoke) {
        this.timeToBonusX7Revoke = timeToBonusX7Revoke;
    }

    public void setTimeToBonusX3Revoke(long timeToBonusX3Revoke) {
        this.timeToBonusX3Revoke = timeToBonusX3Revoke;
    }

    public void setTimeToBonusProRevoke(long timeToBonusProRevoke) {
        this.timeToBonusProRevoke = timeToBonusProRevoke;
    }
    void setTimeToBonusX10Revoke(long timeToBonusX10Revoke) {
        this.timeToBonusX10Revoke = timeToBonusX10Revoke;    }


    public void setTimeToBonusX100Revoke(long timeToBonusX100Revoke) {
        this.timeToBonusX100Revoke = timeToBonusX100Revoke;
    }

    public void setTimeToBonusX2Revoke(long timeToBonusX2Revoke) {
        this.timeToBonusX2Revoke = timeToBonusX2Revoke;
    }

    public void setTimeToHashBonusX2Revoke(long timeToHashBonusX2Revoke) {
        this.timeToHashBonusX2Revoke = timeToHashBonusX2Revoke;
    }

    public void setTimeToHashBonusX4Revoke(long timeToHashBonusX4Revoke) {
        this.timeToHashBonusX4Revoke = timeToHashBonusX4Revoke;
    }

    public void setTimeToHashBonusX8Revoke(long timeToHashBonusX8Revoke) {
        this.timeToHashBonusX8Revoke = timeToHashBonusX8Revoke;
    }



    public void  setTimeToResetBug(long timeResetBug){
        this.timeToResetBug = timeResetBug;
    }


    public long  getTimeToResetBug(){
        return timeToResetBug;
    }


    public long getTimeToHashBonusX2Revoke() {
        return timeToHashBonusX2Revoke;
    }

    public long getTimeToHashBonusX4Revoke() {
        return timeToHashBonusX4Revoke;
    }

    public long getTimeToHashBonusX8Revoke() {
        return timeToHashBonusX8Revoke;
    }



    public long getTimeToBonusX7Revoke() {
        return timeToBonusX7Revoke;
    }

    public long getTimeToBonusX3Revoke() {
        return timeToBonusX3Revoke;
    }

    public long getTimeToBonusProRevoke() {
        return timeToBonusProRevoke;
    }
    public long getTimeToBonusX100Revoke() {
        return timeToBonusX100Revoke;
    }
    public long getTimeToBonusX10Revoke() {
        return timeToBonusX10Revoke;
    }
    public long getTimeToBonusX2Revoke() {
        return timeToBonusX2Revoke;
    }


    
    public boolean isBonusX100Active(){
        // Every bonus check treats a positive revoke time as active. Setting the time to 0 or
        // below ends the bonus.
        return timeToBonusX100Revoke > 0;

    }

    public boolean isBonusX10Active(){
        return timeToBonusX10Revoke > 0;
    }



    public boolean isBonusX7Active(){
        return timeToBonusX7Revoke > 0;
    }


    public boolean isBonusX3Active(){
        return timeToBonusX3Revoke > 0;

    }



    public boolean isBonusProActive(){
        return timeToBonusProRevoke > 0;
    }

    public boolean isBonusX2Active(){
        return timeToBonusX2Revoke > 0;
    }

    public boolean isHashBonusX2Active() {
        return timeToHashBonusX2Revoke > 0;
    }

    public boolean isHashBonusX4Active() {
        return timeToHashBonusX4Revoke > 0;
    }

    public boolean isHashBonusX8Active() {
        return timeToHashBonusX8Revoke > 0;
    }

    public boolean isHashBoostActive() {
        // True when any of the three hash boosts is running.
        return isHashBonusX2Active() || isHashBonusX4Active() || isHashBonusX8Active();
    }

    public boolean isBaseBoostActive() {
        // Groups the x3, x7 and pro bonuses; x2 is not part of this group.
        return isBonusX3Active() || isBonusX7Active() || isBonusProActive() ;
    }

    public boolean isRouletteBoostActive() {
        // Groups the x10 and x100 bonuses.
        return isBonusX10Active()|| isBonusX100Active();
    }

    People getAltarPowerPPS() {
        // Returns a zero People if the field is null, otherwise a copy.
        return altarPowerPPS == null ? new People(0d) : new People(altarPowerPPS);
    }

    void setAltarPowerPPS(People altarPowerPPS) {
        this.altarPowerPPS = new People(altarPowerPPS);
    }

    public double getBuildingSpeedMultiplier() {
        return buildingSpeedMultiplier;
    }

    public void setBuildingSpeedMultiplier(double buildingSpeedMultiplier) {
        this.buildingSpeedMultiplier = buildingSpeedMultiplier;
    }

    public double getAdditionalBuildingSpeedMultiplier() {
        return additionalBuildingSpeedMultiplier;
    }

    public void setAdditionalBuildingSpeedMultiplier(double buildingSpeedMultiplier) {
        this.additionalBuildingSpeedMultiplier = buildingSpeedMultiplier;
    }

    public double getNextBuildingSpeedMultiplier() {
        return nextBuildingSpeedMultiplier;
    }
    public void setNextBuildingSpeedMultiplier(double nextBuildingSpeedMultiplier) {
        this.nextBuildingSpeedMultiplier = nextBuildingSpeedMultiplier;
    }




    People getAltarAdditionalPPC() {
        // Returns a copy of the stored value.
        return new People(altarAdditionalPPC);
    }

    public void setAltarAdditionalPPC(People altarAdditionalPPC) {
        this.altarAdditionalPPC = new People(altarAdditionalPPC);
    }

    // BACKUP-RESTORE METHODS

    /**
     * Returns map containing game's content to be backed up (stars and rate request time).
     * This is not archiving of whole game state expected to be saved to file.
     * @return Map containing game's content to be backed up.
     */
    public Map<String, Object> backupState() {
        // The map holds only boxed primitives, so later changes to the state do not alter the
        // backup.
        Map<String, Object> backupDictionary = new HashMap<>();

        // supposed to contain immutable objects only
        backupDictionary.put(CDR_STARS, stars);
        // Boxed as a Long, which restoreFromBackup casts back with (long).
        backupDictionary.put(CDR_RATE_REQUEST_TIME, timeToRateRequestAppearance);

        return backupDictionary;
    }

    /**
     * Restores stars, rate request time and active achievements from backup.
     * @param restoredDictionary Map containing backed up game case.
     */
    @SuppressWarnings("unchecked")
    public void restoreFromBackup(Map<String, Object> restoredDictionary) {
        // Unboxing casts that expect an Integer under stars and a Long under the rate time, as
        // backupState writes them.
        stars = (int) restoredDictionary.get(CDR_STARS);
        timeToRateRequestAppearance = (long) restoredDictionary.get(CDR_RATE_REQUEST_TIME);

        // Expects a List of achievement JSON objects under active_achievements; the local name
        // aside, it holds achievement data.
        List<JSONObject> jsonArrayBuildings = (List<JSONObject>) restoredDictionary.get(CDR_BACKUP_ACTIVE_ACHIEVEMENTS);

        List<Achievement> activeAchievements = new ArrayList<>();

        for(JSONObject activeAchievement :  jsonArrayBuildings) {
            // Parses each entry and skips those that newFromDictionary returns as null.
            Achievement achievement = Achievement.newFromDictionary(activeAchievement);
            if (achievement != null) {
                activeAchievements.add(achievement);
            }
        }

        // Current achievements whose identifier is missing from the backup are appended, the same
        // merge that initWithCoder uses.
        for( Achievement achievement : this.activeAchievements) {
            // checking for achievements alreade in the bank of active achievements
            boolean AchievementFloor = false;
            for(Achievement d : activeAchievements) {
                if (d.getIdentifier() == achievement.getIdentifier()) {
                    AchievementFloor = true;
                    break;
                }
            }
            if(AchievementFloor == false){
                activeAchievements.add(achievement);
                continue;
            }
        }
        // An empty result keeps the current list.
        if(!activeAchievements.isEmpty()){
            this.activeAchievements = activeAchievements;
        }
    }

    public void setPrivacyShowed() {
        // One-way flag that is saved under showed_privacy.
        privacyShowed = true;
    }

    public boolean isPrivacyShowed() {
        return privacyShowed;
    }

    // TUTORIAL METHODS

    public void setTutorialdShowed() {
        // One-way flag that is saved under showed_tutorial.
        tutorialdShowed = true;
    }

    public boolean isTutorialShowed() {
        return tutorialdShowed;
    }


    public void setTutorialOpen(boolean tutorialOpen) {
        // Session-only flag; it is not saved.
        this.tutorialOpen=tutorialOpen;
    }

    public boolean isTutorialOpen() {
        return tutorialOpen;
    }

    public void setReferralSystemEnabled() {
        // One-way and not saved, so every new instance starts with it false.
        referralSystemEnabled = true;
    }

    public void setRefLink(String refLink) {
        this.refLink = refLink;
    }

    public String getReflink() {
        return refLink;
    }

    public boolean isReferralSystemEnabled() {
        return referralSystemEnabled;
    }

    public int getCountShowedBanners() {
        return countShowedBanners;
    }

    public void increaseCountShowedBanners() {
        // Counts shown banners; the count is saved and restored.
        countShowedBanners += 1;
    }

    public long getTimeLastShowedBanners() {
        return timeLastShowedBanners;
    }

    public void setTimeLastShowedBanners(long timeLastShowedBanners) {
        this.timeLastShowedBanners = timeLastShowedBanners;
    }

    void setBordelloBought(boolean isBordelloBought) {
        this.bordelloBought = isBordelloBought;
    }

    public boolean isBordelloBought() {
        return bordelloBought;
    }

    public long getTimeToRateRequestAppearance() {
        return timeToRateRequestAppearance;
    }

    public void setTimeToRateRequestAppearance(long timeToRateRequestAppearance) {
        this.timeToRateRequestAppearance = timeToRateRequestAppearance;
    }

    public long getTimeToReferalRequestAppearance() {
        return timeToReferalRequestAppearance;
    }

    public void setTimeToReferalRequestAppearance(long timeToReferalRequestAppearance) {
        this.timeToReferalRequestAppearance = timeToReferalRequestAppearance;
    }

    public long getBonusX2Reload() {
        return bonusX2Reload;
    }

    public void setBonusX2Reload(long bonusX2Reload) {
        this.bonusX2Reload = bonusX2Reload;
    }

    public long getOfflineTimeToReset() {
        return offlineTimeToReset;
    }

    public void setOfflineTimeToReset(long offlineTimeToReset) {
        this.offlineTimeToReset = offlineTimeToReset;
    }

    public boolean isLoggedInPast() {
        return loggedInPast;
    }

    public void setLoggedInPast(boolean loggedInPast) {
        this.loggedInPast = loggedInPast;
    }


    public void setBonusX2ReloadToDefault(){
        // Resets to the configured default reload, the same value init() uses.
        bonusX2Reload = Manager.getGameDefaults().getBonusX2Reload();
    }




    public boolean isSubscriptionTerminalBonusAvailable() {
        // Reads the field that init() sets to false.
        return subscriptionAvilable;
    }


    public void setActiveSubscriptionIap(String iap) {
        activeSubscriptionIap = iap;
    }

    public String getActiveSubscriptionIap() {
        return activeSubscriptionIap;
    }

    public Boolean isActiveSubscriptionIap() {
        // TextUtils.isEmpty is true for both null and "", so only a non-empty IAP id counts as
        // active.
        return !TextUtils.isEmpty(activeSubscriptionIap);
    }

    public boolean isSubscriptionAvailable() {
        // Same result as isActiveSubscriptionIap, returned as a primitive.
        return isActiveSubscriptionIap();
    }

    public boolean isBonusTerminalMultiplierActive() {
        return bonusTerminalMultiplierActive;
    }



    public void setFirstInterstitial(boolean wasFirstInterstitial){
        this.wasFirstInterstitial = wasFirstInterstitial;
    }
    public boolean wasFirstInterstitial(){
        return wasFirstInterstitial ;
    }

    public void setLastInterstitialWatch(long timeFromBoot) {
        lastInterstitialWatch = timeFromBoot;
    }
    public long getLastInterstitialWatch() {
        return lastInterstitialWatch;
    }

    public void setLastRewardedlWatch(long timeFromBoot) {
        lastRewardedlWatch = timeFromBoot;
    }
    public long getLastRewardedlWatch() {
        return lastRewardedlWatch;
    }

    public void setLastNextBuildingWatch(long timeFromBoot) {
        lastNextBuildingWatch = timeFromBoot;
    }
    public long getLastNextBuildingWatch() {
        return lastNextBuildingWatch;
    }

    public void setLastNextBuildingBought(long timeFromBoot) {
        lastNextBuildingBought = timeFromBoot;
    }
    public long getLastNextBuildingBought() {
        return lastNextBuildingBought;
    }

    public void setLastCurrentBuildingWatch(long timeFromBoot) {
        lastCurrentBuildingWatch = timeFromBoot;
    }
    public long getLastCurrentBuildingWatch() {
        return lastCurrentBuildingWatch;
    }


    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
    }


    public String  getCountryCode(){
        return countryCode;
    }


    public Building getLastAvailableBuilding() {
        Building prevAvailableBuilding = null;

        // Scans from the end of the sorted list and looks only at simple buildings.
        for (int i = buildings.size() - 1; i >= 0 ; i--) {
            Building b = buildings.get(i);

            // kind 0 is an ordinary building
            if (b.getKind() == Building.ENUM_BUILDING_KIND_SIMPLE) {
                // The first simple building with a level above 0 found from the end is returned at
                // once.
                if (b.getLevel() > 0) {
                    return b;
                } else {
                    // Overwritten on each zero-level simple building seen, so when none has a
                    // level it ends as the simple building earliest in sort order.
                    prevAvailableBuilding = b;
                }
            }
        }

        // Null only when the list has no simple building at all.
        return prevAvailableBuilding;
    }

    public Building getLastBoughtBuilding() {
        Building prevLastBuilding = null;
        // Scans from the end for any kind of building with a level above 0.
        for (int i = buildings.size() - 1; i >= 0 ; i--) {
            prevLastBuilding = buildings.get(i);
            if (prevLastBuilding.getLevel()>0) {
                return prevLastBuilding;
            }
        }

        // With no leveled building, this holds the first element of the list, or null if the list
        // is empty.
        return prevLastBuilding;
    }
    public boolean isBugActive(){
        // Reports the bug processor's state, not the bugActive field.
        return bugProcessor.isActive();
    }


    public boolean isReturningOpen() {
        return isReturningOpen;
    }

    public void returningScreenOpened(boolean isOpen) {
        // Session-only flag; it is not saved.
        isReturningOpen = isOpen;
    }

    public int currentPpsBoostMultiplier(){
        // Multiplies together the factors of every active bonus, read through
        // Manager.getGameState() instead of this instance. For example, x2 and x3 together give 6.
        // All nine together give 806,400,000, which still fits in an int.
        int multiplier = 1;
        if(Manager.getGameState().isBonusX2Active()){
            multiplier = multiplier*2;
        }

        if(Manager.getGameState().isBonusX3Active()){
            multiplier = multiplier*3;
        }

        if(Manager.getGameState().isBonusX7Active()){
            multiplier = multiplier*7;
        }

        if(Manager.getGameState().isHashBonusX2Active()){
            multiplier = multiplier*2;
        }

        if(Manager.getGameState().isHashBonusX4Active()){
            multiplier = multiplier*4;
        }

        if(Manager.getGameState().isHashBonusX8Active()){
            multiplier = multiplier*8;
        }
        if(Manager.getGameState().isBonusX10Active()){
            multiplier = multiplier*10;
        }

        if(Manager.getGameState().isBonusX100Active()){
            multiplier = multiplier*100;
        }

        if(Manager.getGameState().isBonusProActive()){
            multiplier = multiplier*300;
        }


        return multiplier;
    }
}
