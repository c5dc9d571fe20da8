/*
 * Holds the app's model managers and their state objects in static fields, most of them built
 * lazily the first time a getter asks for them, and ties their lifecycle together. init loads the
 * defaults and calls restoreState, which rebuilds the states from one JSON file in app-private
 * storage, or builds them fresh, and in either case can overlay an in-memory backup; it then sets
 * stateRestored. saveState writes the states back into one JSON object under fixed keys, and it
 * does nothing until that flag is set. The pause and resume hooks drive the game manager, replace
 * the building-upgrade alarm and rerun the startup sync, which checks time with the anti-cheat
 * manager before applying server data.
 */
package com.torromex.rupee.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.NotificatorViewController;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.controller.receivers.AlarmReceiver;
import com.torromex.rupee.model.advertising.AdsManager;
import com.torromex.rupee.model.advertising.MopubState;
import com.torromex.rupee.model.alerts.AlertsManager;
import com.torromex.rupee.model.analytics.AnalyticsManager;
import com.torromex.rupee.model.analytics.AnalyticsState;
import com.torromex.rupee.model.antiCheat.AntiCheatManager;
import com.torromex.rupee.model.antiCheat.module.IAppTimer;
import com.torromex.rupee.model.core.EntityManager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.core.network.NetworkManager;
import com.torromex.rupee.model.game.FortuneManager;
import com.torromex.rupee.model.game.FortuneState;
import com.torromex.rupee.model.game.GameManager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.MetaManager;
import com.torromex.rupee.model.game.MetaState;
import com.torromex.rupee.model.game.TutorialManager;
import com.torromex.rupee.model.game.entities.achievement.Achievement;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.gdpr.GdprManager;
import com.torromex.rupee.model.gdpr.GdprState;
import com.torromex.rupee.model.general.GeneralManager;
import com.torromex.rupee.model.general.GeneralState;
import com.torromex.rupee.model.shop.ShopManager;
import com.torromex.rupee.model.shop.ShopState;
import com.torromex.rupee.referals.ReferalsManager;
import com.torromex.rupee.referals.ReferalsState;
import com.google.android.gms.games.Games;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Manager {
	/**
	 * Private file that holds the whole saved state as one JSON object; restoreState reads it,
	 * saveState writes it and resetGameProgress deletes it.
	 */
	private final static String FILE_STATE_NAME = "state";
	/**
	 * Format for per-ad file names; the ad id fills the %s, so ad "x" maps to the file "add_x".
	 */
	private final static String SAVE_ADD_PATH = "add_%s";
	/**
	 * Minimum gap, in milliseconds, between saves that are not forced; canSave measures it against
	 * the device clock.
	 */
	private final static long MIN_SAVE_INTERVAL = 5 * 1000;
	private final static long MAX_INTERVAL_WITHOUT_RELOAD = 4 * 60 * 1000;
	private final static String LOG_TAG = Manager.class.getSimpleName();
	private static AntiCheatManager antiCheatManager;
	private static EntityManager entityManager;
	private static ShopManager shopManager;
	private static AlertsManager alertsManager;
	/**
	 * Set at the end of restoreState and cleared at the start of resetGameProgress; saveState
	 * writes nothing while it is false, so a half-built state never replaces the file.
	 */
	private static boolean stateRestored;
	private static GameManager gameManager;
	private static GeneralManager generalManager;
	private static MetaManager metaManager;
	private static ReferalsManager referalsManager;
	private static GameState gameState;
	private static ShopState shopState;
	private static GeneralState generalState;
	private static MetaState metaState;
	private static GdprState gdprState;
	private static SaveState saveState;
	private static AnalyticsState analyticsState;
	private static AnalyticsManager analyticsManager;
	private static FortuneState fortuneState;
	private static FortuneManager fortuneManager;
	private static AdsManager adsManager;
	private static MopubState mopubState;
	private static ReferalsState referalsState;
	private static GameDefaults gameDefaults;
	private static TutorialManager tutorialManager;

	private static NetworkManager networkManager;
	private static GdprManager gdprManager;

	/**
	 * The building id names the upgrade notification and is also the request code of its alarm
	 * PendingIntent, which is how removeLocalNotifications matches the alarm it cancels.
	 */
	private static final int ENUM_NOTIFICATION_COLLECTOR = 1;
	private static final int ENUM_NOTIFICATION_BUILDING = 2;
	private static final int ENUM_NOTIFICATION_DAILY = 3;
	private static final int ENUM_NOTIFICATION_REFERAL = 4;

	/**
	 * Keys for each state's section in the saved JSON. The game, general and meta keys also index
	 * the backup map passed to restoreState. Renaming a key makes existing save files load that
	 * section as absent.
	 */
	private final static String CDR_STATE_GAME = "game";
	private final static String CDR_STATE_SHOP = "shop";
	private final static String CDR_STATE_GENERAL = "general";
	private final static String CDR_STATE_META = "meta";
	private final static String CDR_STATE_GDPR = "gdpr";
	private final static String CDR_STATE_ANALYTICS = "analytics";
	private final static String CDR_STATE_FORTUNE = "fortune";
	private final static String CDR_SAVE_STATE = "save";
	private final static String CDR_STATE_MOPUB = "mopub";
	private final static String CDR_STATE_REFERAL = "referal";

	public static EntityManager getEntityManager() {
		if (entityManager == null) {
			entityManager = new EntityManager();
		}
		return entityManager;
	}

	/**
	 * The manager is built around the object from getShopState, so the two share one state;
	 * restoreState replaces both together.
	 */
	public static ShopManager getShopManager() {
		if (shopManager == null) {
			shopManager = ShopManager.newWithState(getShopState());
		}
		return shopManager;
	}

	private static ShopState getShopState() {
		if (shopState == null) {
			shopState = new ShopState();
		}
		return shopState;
	}

	public static GameState getGameState() {
		if (gameState == null) {
			gameState = GameState.init();
		}
		return gameState;
	}

	public static GeneralManager getGeneralManager() {
		if (generalManager == null) {
			generalManager = GeneralManager.newWithState(getGeneralState());
		}
		return generalManager;
	}

	public static GeneralState getGeneralState() {
		if (generalState == null) {
			generalState = GeneralState.init();
		}
		return generalState;
	}

	public static AlertsManager getAlertsManager() {
		if (alertsManager == null) {
			alertsManager = new AlertsManager();
		}
		return alertsManager;
	}

	/**
	 * True once any game state object exists, whether fresh, decoded or lazily made;
	 * resetGameProgress makes it false until restoreState runs again.
	 */
	public static boolean gameStateExist() {
		return gameState != null;
	}

	/**
	 * Only this lazy path calls init() on the new GameManager; restoreState constructs its
	 * GameManager directly without that call.
	 */
	public static GameManager getGameManager() {
		if (gameManager == null) {
			gameManager = new GameManager(getGameState());
			gameManager.init();
		}
		return gameManager;
	}

	public static GameDefaults getGameDefaults() {
		if (gameDefaults == null) {
			gameDefaults = GameDefaults.init();
			// If the retry also returns null, nothing is cached, so the next call tries both steps
			// again.
			if (gameDefaults == null) { // config could not be read: drop it and retry
				com.torromex.rupee.controller.core.ClickerCoreApplication.removeConfig();
				gameDefaults = GameDefaults.init();
			}
		}
		return gameDefaults;
	}

	public static ReferalsState getReferalsState() {
		if (referalsState == null) {
			referalsState = new ReferalsState();
		}
		return referalsState;
	}

	public static MetaManager getMetaManager() {
		if (metaManager == null) {
			metaManager = new MetaManager(getMetaState());
		}
		return metaManager;
	}

	public static MetaState getMetaState() {
		if (metaState == null) {
			metaState = new MetaState();
		}
		return metaState;
	}

	public static FortuneManager getFortuneManager() {
		if (fortuneManager == null) {
			fortuneManager = new FortuneManager(getFortuneState());
		}
		return fortuneManager;
	}

	public static TutorialManager getTutorialManager() {
		if (tutorialManager == null) {
			tutorialManager = new TutorialManager();
		}
		return tutorialManager;
	}

	public static FortuneState getFortuneState() {
		if (fortuneState == null) {
			fortuneState = new FortuneState();
		}
		return fortuneState;
	}

	public static AnalyticsManager getAnalyticsManager() {
		if (analyticsManager == null) {
			analyticsManager = new AnalyticsManager(getAnalyticsState());
		}
		return analyticsManager;
	}

	public static AnalyticsState getAnalyticsState() {
		if (analyticsState == null) {
			analyticsState = new AnalyticsState();
		}
		return analyticsState;
	}

	public static SaveState getSaveState() {
		if (saveState == null) {
			saveState = new SaveState();
		}
		return saveState;
	}

	public static AdsManager getAdsManager() {
		if (adsManager == null) {
			adsManager = new AdsManager(getMopubState());
		}
		return adsManager;
	}

	public static MopubState getMopubState() {
		if (mopubState == null) {
			mopubState = new MopubState();
		}
		return mopubState;
	}

	public static GdprManager getGdprManager() {
		if (gdprManager == null) {
			gdprManager = new GdprManager(getGdprState());
		}
		return gdprManager;
	}

	public static GdprState getGdprState() {
		if (gdprState == null) {
			gdprState = new GdprState();
		}
		return gdprState;
	}

	public static AntiCheatManager getAntiCheatManager() {
		if (antiCheatManager == null) {
			antiCheatManager = new AntiCheatManager();
		}
		return antiCheatManager;
	}

	public static NetworkManager getNetworkManager() {
		if (networkManager == null) {
			networkManager = new NetworkManager();
		}
		return networkManager;
	}

	public static ReferalsManager getReferalsManager() {
		if (referalsManager == null) {
			// Reading the referral URL loads the game defaults if they are not loaded yet.
			referalsManager = new ReferalsManager(getGameDefaults().getReferalUrl(), getReferalsState());
		}
		return referalsManager;
	}

	/**
	 * Stores a copy keyed by the achievement's identifier, so a repeat unlock of the same id
	 * replaces the earlier entry. It reads the gameState field directly, so the game state must
	 * already exist. A micro alert is shown only for achievements that are not hidden. The Play
	 * Games unlock is sent only when there is a non-empty gcid, the helper exists, the player has
	 * not declined the Play login and the API client is connected.
	 */
	public static void gotAchievement(Achievement achievement) {
		Achievement currentNewAchievement = achievement.copy();
		gameState.getCompletedAchievements().put(currentNewAchievement.getIdentifier(), currentNewAchievement);

		if (!achievement.isHidden()) {
			getAlertsManager().showAchievementMicroAlert(currentNewAchievement);
		}

		/// *** Google Play Game Services *** ///
		if (achievement.getGcid() != null && !achievement.getGcid().isEmpty()) {
			if (com.torromex.rupee.controller.core.ClickerCoreApplication.getGameHelper() != null && !getGeneralState().isDeclinedLoginGp()
					&& com.torromex.rupee.controller.core.ClickerCoreApplication.getGameHelper().getApiClient().isConnected()) {
				Games.Achievements.unlock(com.torromex.rupee.controller.core.ClickerCoreApplication.getGameHelper().getApiClient(), achievement.getGcid());
			}
		}
	}

	/**
	 * Adds the same amount to both running totals; like gotAchievement, it needs the gameState
	 * field to be set.
	 */
	public static void addPeople(People people) {
		gameState.addTotalPeople(people);
		gameState.addOverallPeople(people);
	}

	/**
	 * The device clock decides whether a save may happen, but the saved lastSaveTime prefers the
	 * anti-cheat timer's time when one is available. Both times are stored in SaveState before
	 * saveState serializes it, so they are part of the written file.
	 */
	public static void saveStateIfNeeded(boolean synchronously) {
		long localTimeNow = System.currentTimeMillis();
		if (!canSave(localTimeNow, synchronously)) {
			return;
		}

		AntiCheatManager antiCheatManager = Manager.getAntiCheatManager();
		IAppTimer appTimer;
		long timeNow;
		// getAntiCheatManager creates a manager when none exists, so the timer lookup decides
		// between the two clocks.
		if (antiCheatManager != null && (appTimer = antiCheatManager.getAppTimer()) != null) {
			timeNow = appTimer.getActualTime();
		} else {
			timeNow = localTimeNow;
		}

		Manager.getSaveState().lastSaveTime = timeNow;
		Manager.getSaveState().lastSaveLocalTime = localTimeNow;
		saveState();
	}

	/**
	 * A synchronous request always passes. Otherwise the gap to the last saved device time
	 * decides. If the device clock goes back, the gap turns negative: lastSaveLocalTime 20000 and
	 * now 12000 give -8000, so saving waits until the clock reaches 25000.
	 */
	private static boolean canSave(long now, boolean synchronously) {
		if (synchronously) {
			return true;
		}

		// Example: lastSaveLocalTime 10000 and now 14999 gives 4999 ms, so no save. At 15000 the
		// save goes ahead.
		long timeSinceLastEvent = now - getSaveState().lastSaveLocalTime;
		if (timeSinceLastEvent >= MIN_SAVE_INTERVAL) {
			return true;
		}
		return false;
	}

	/**
	 * May hold the anti-cheat timer's time, while getLastSaveLocalTime always holds the device
	 * clock at the moment of saving.
	 */
	public static long getLastSaveTime() {
		return Manager.getSaveState().lastSaveTime;
	}

	public static long getLastSaveLocalTime() {
		return Manager.getSaveState().lastSaveLocalTime;
	}

	/**
	 * Each state encodes itself into its own object, which is placed under its key, and the whole
	 * object is written as one string. Any state field that is still null throws a
	 * NullPointerException; it is caught and printed here, and nothing is written for that save.
	 */
	public static void saveState() {
		if (!stateRestored) {
			return;
		}

		try {
			JSONObject stateJson = new JSONObject();

			JSONObject gameJson = new JSONObject();
			gameState.encodeWithCoder(gameJson);
			stateJson.put(CDR_STATE_GAME, gameJson);

			JSONObject shopJson = new JSONObject();
			shopState.encodeWithCoder(shopJson);
			stateJson.put(CDR_STATE_SHOP, shopJson);

			JSONObject generalJson = new JSONObject();
			generalState.encodeWithCoder(generalJson);
			stateJson.put(CDR_STATE_GENERAL, generalJson);

			JSONObject metaJson = new JSONObject();
			metaState.encodeWithCoder(metaJson);
			stateJson.put(CDR_STATE_META, metaJson);

			JSONObject gdprJson = new JSONObject();
			gdprState.encodeWithCoder(gdprJson);
			stateJson.put(CDR_STATE_GDPR, gdprJson);

			JSONObject analyticlJson = new JSONObject();
			analyticsState.encodeWithCoder(analyticlJson);
			stateJson.put(CDR_STATE_ANALYTICS, analyticlJson);

			JSONObject saveJson = new JSONObject();
			saveState.encodeWithCoder(saveJson);
			stateJson.put(CDR_SAVE_STATE, saveJson);

			JSONObject mopubJson = new JSONObject();
			mopubState.encodeWithCoder(mopubJson);
			stateJson.put(CDR_STATE_MOPUB, mopubJson);

			JSONObject fortuneJson = new JSONObject();
			fortuneState.encodeWithCoder(fortuneJson);
			stateJson.put(CDR_STATE_FORTUNE, fortuneJson);

			// openFileOutput in MODE_PRIVATE replaces the previous file contents rather than
			// appending to them.
			saveJsonToFile(stateJson.toString(), FILE_STATE_NAME);
			Log.d(LOG_TAG, "==== State saved. ====");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the defaults first, then replaces any lazily built anti-cheat manager with a new one,
	 * then restores from the file with no backup.
	 */
	public static void init() {
		Manager.getGameDefaults();
		antiCheatManager = new AntiCheatManager();
		Manager.restoreState(null);
	}

	/**
	 * Runs a startup sync in two stages. The meta manager's start request runs first. If it
	 * succeeds, the anti-cheat time update runs, and only after that does server data reach the
	 * game. The callback may be null. It gets a failure from either stage's error, and a success
	 * only after all game updates are done.
	 */
	public static void processAppStart(Activity activity, Block<Void> callback) {

		// The offline period is measured with the device clock against the last saved device time.
		long periodFromLastSave = System.currentTimeMillis() - getSaveState().lastSaveLocalTime;

		getAnalyticsManager().wasInOffline(periodFromLastSave);

		getMetaManager().processApplicationStart(new Block<JSONObject>() {
			@Override
			public void onSuccess(JSONObject data) {
				// Uses the antiCheatManager field directly, so init or getAntiCheatManager must
				// have set it before this callback runs.
				antiCheatManager.updateTime(false, () -> {
					Log.i(LOG_TAG, "Cheater check success");

					JSONObject newsData = data.optJSONObject("news-get");
					if (newsData != null) {
						getMetaManager().processNewsData(newsData, true, null);
					}

					long previousBirthTime = Manager.getGameState().getPreviousBirthTime();
					// Offline progress for the last tick is applied before the server data and
					// subscription update the player.
					Manager.getGameManager().processBackgroundTimeForLastTick(previousBirthTime);

					Manager.getGameManager().updatePlayerWithData(data, null);
					Manager.getGameManager().updateSubscription();

					if (callback != null) {
						callback.onSuccess(null);
					}
				},
				error -> {
					Log.e(LOG_TAG, "Detected network error on update anticheat");
					if (callback != null) {
						callback.onFail(new Exception(error));
					}
				},
				() -> Log.e(LOG_TAG, "Detected time cheater"),
				null);
			}

			@Override
			public void onFail(Exception e) {
				if (callback != null) {
					callback.onFail(e);
				}
			}
		});
	}

	/**
	 * Three cases are handled. If there is no file, or its content is empty, fresh states are
	 * built: lazily, or with the backup's game, general and meta parts applied to fresh states. If
	 * the file holds JSON, each section is decoded and then overlaid with the backup when one is
	 * given. Every manager is constructed after its state is final, so it holds the restored
	 * object.
	 */
	public static void restoreState(Map<String, Object> backup) {
		String state = loadJsonFromFile(FILE_STATE_NAME);
		if (state.equals("")) {
			// init new state
			getShopManager();
			getAdsManager();
			if (backup == null) {
				Manager.getGameManager();
				Manager.getGeneralManager();
				Manager.getMetaManager();
			} else {
				// The backup entries are cast to maps without a check; a missing key passes null
				// to restoreFromBackup.
				getGameState().restoreFromBackup((Map<String, Object>) backup.get(CDR_STATE_GAME));
				gameManager = new GameManager(getGameState());

				getGeneralState().restoreFromBackup((Map<String, Object>) backup.get(CDR_STATE_GENERAL));
				generalManager = GeneralManager.newWithState(getGeneralState());

				getMetaState().restoreStateFromBackup((Map<String, Object>) backup.get(CDR_STATE_META));
				metaManager = new MetaManager(getMetaState());
			}
		} else {
			JSONObject stateJson;
			try {
				stateJson = new JSONObject(state);
			} catch (JSONException e) {
				// An unreadable file is dropped, and a fresh state is built as for no file.
				deleteFile(FILE_STATE_NAME);
				// This recursion ends because the file was just deleted, so the next call reads ""
				// and takes the fresh branch.
				restoreState(backup);
				return;
			}

			// optJSONObject returns null for a missing or non-object section, so an older file
			// without a given key hands null to that state's decoder.
			gameState = GameState.initWithCoder(stateJson.optJSONObject(CDR_STATE_GAME));
			if (backup != null) {
				getGameState().restoreFromBackup((Map<String, Object>) backup.get(CDR_STATE_GAME));
			}
			gameManager = new GameManager(getGameState());

			shopState = ShopState.initWithCoder(stateJson.optJSONObject(CDR_STATE_SHOP));
			shopManager = ShopManager.newWithState(shopState);
			// Sales are initialized only when restoring from a file; on the fresh path,
			// getShopManager does not call this.
			shopManager.initializeSales();

			generalState = GeneralState.initWithCoder(stateJson.optJSONObject(CDR_STATE_GENERAL));
			if (backup != null) {
				getGeneralState().restoreFromBackup((Map<String, Object>) backup.get(CDR_STATE_GENERAL));
			}
			generalManager = GeneralManager.newWithState(getGeneralState());

			metaState = MetaState.initWithCoder(stateJson.optJSONObject(CDR_STATE_META));
			if (backup != null) {
				getMetaState().restoreStateFromBackup((Map<String, Object>) backup.get(CDR_STATE_META));
			}
			metaManager = new MetaManager(getMetaState());

			mopubState = MopubState.initWithCoder(stateJson.optJSONObject(CDR_STATE_MOPUB));
			adsManager = new AdsManager(getMopubState());

			gdprState = GdprState.Companion.initWithCoder(stateJson.optJSONObject(CDR_STATE_GDPR));
			gdprManager = new GdprManager(getGdprState());

			analyticsState = AnalyticsState.initWithCoder(stateJson.optJSONObject(CDR_STATE_ANALYTICS));
			analyticsManager = new AnalyticsManager(getAnalyticsState());

			fortuneState = FortuneState.initWithCoder(stateJson.optJSONObject(CDR_STATE_FORTUNE));
			fortuneManager = new FortuneManager(getFortuneState());

			// The save state is decoded last and has no manager; a later save reuses its stored
			// times for the interval check.
			saveState = SaveState.initWithCoder(stateJson.optJSONObject(CDR_SAVE_STATE));
		}

		// The push token is sent here because updatePushToken only parks it in preferences when
		// generalManager is still null; by this point a general manager exists.
		Context context = ClickerCoreApplication.getContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("need_sent_token_to_server", false)) {
			// send the token stored while the state was not restored yet
			String token = preferences.getString("need_sent_token_value", null);
			updatePushToken(token);
			preferences.edit().remove("need_sent_token_to_server").apply();
		}

		// Set before the broadcast, so anything reacting to "states_restored" sees isStateRestored
		// as true and can save.
		stateRestored = true;

		com.torromex.rupee.Common.sendIntent("states_restored");
		getAnalyticsManager().savePlayerId();
	}

	@Deprecated
	public static void resetGameProgress() {
		// Clearing the flag first stops any save during the teardown from writing a partial state.
		// Only the game, general and meta progress survive, through the backup map. The listed
		// fields are set to null, so restoreState and the lazy getters rebuild them. Fields that
		// are not cleared here, such as the ads, gdpr, fortune and anti-cheat ones, keep their
		// objects.
		stateRestored = false;

		Map<String, Object> backup = new HashMap<>();

		// do some backup
		backup.put(CDR_STATE_GENERAL, getGeneralState().backupState());
		backup.put(CDR_STATE_GAME, getGameState().backupState());
		backup.put(CDR_STATE_META, getMetaState().backupState());

		com.torromex.rupee.Common.sendIntent("states_will_reset");

		getGameManager().pause();

		gameManager = null;
		gameState = null;

		shopManager = null;
		shopState = null;

		generalManager = null;
		generalState = null;

		metaManager = null;
		metaState = null;

		saveState = null;
		analyticsState = null;
		analyticsManager = null;

		// Deleting the file makes restoreState take the fresh branch and apply the backup to new
		// states.
		deleteFile(FILE_STATE_NAME);

		restoreState(backup);

		// Alert queues are cleared only after the new state exists, so no alert queued before the
		// reset is shown afterward.
		getAlertsManager().cleanAllQueues();
	}

	public static void saveAddJsonToFile(String json, String adId) {
		saveJsonToFile(json, String.format(SAVE_ADD_PATH, adId));
	}

	/**
	 * The text is written as bytes in the platform default charset. Any failure is logged and
	 * swallowed, so callers cannot tell whether the write happened.
	 */
	private static void saveJsonToFile(String json, String filename) {
		try {
			Context context = ClickerCoreApplication.getContext();
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				outputStream.write(json.getBytes());
			} finally {
				outputStream.close();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}

	/**
	 * The boolean result of Context.deleteFile is ignored; a file that does not exist raises no
	 * error.
	 */
	private static void deleteFile(String filename) {
		Context context = ClickerCoreApplication.getContext();
		context.deleteFile(filename);
	}

	@Deprecated
	public static String loadAddJsonFromFile(String adId) {
		return loadJsonFromFile(String.format(SAVE_ADD_PATH, adId));
	}

	/**
	 * Returns "" when the file does not exist, and restoreState treats that as having no saved
	 * state. Line breaks are dropped while reading. Since JSONObject.toString writes one line with
	 * newlines escaped inside strings, the saved JSON comes back whole. After an IOException,
	 * whatever was read so far is returned.
	 */
	private static String loadJsonFromFile(String filename) {
		Context context = ClickerCoreApplication.getContext();

		File file = context.getFileStreamPath(filename);
		if (!file.exists()) {
			return "";
		}

		StringBuilder json = new StringBuilder();

		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				json.append(line);
			}
		} catch (IOException ex) {
			Log.e(LOG_TAG, ex.getMessage());
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ignored) {
				}
			}
		}

		return json.toString();
	}

	/**
	 * With no game manager, the game counts as paused.
	 */
	public static boolean isGamePaused() {
		return (gameManager == null) || gameManager.isPaused();
	}

	/**
	 * Acts only on a paused game. It runs the offline tick before resuming, then the
	 * background-return hook, then the startup sync with no callback. It uses the antiCheatManager
	 * field directly.
	 */
	public static void resumeGame(Activity activity) {
		if (gameManager == null) {
			return;
		}
		if (gameManager.isPaused()) {
			antiCheatManager.offlineTick();
			gameManager.resume();
			gameManager.onMoveFromBackground();
			processAppStart(activity, null);
		}
	}

	/**
	 * Acts only on a running game. The callback given to onMoveToBackground finishes the activity
	 * unless it is already finishing. The old alarm is removed before a new one is added, so at
	 * most one building alarm stays scheduled.
	 */
	public static void pauseGame(Activity activity) {
		if (gameManager == null) {
			return;
		}
		if (!gameManager.isPaused()) {
			gameManager.onMoveToBackground(() -> {
				if ((activity != null) && !activity.isFinishing()) {
					activity.finish();
				}
			});
			removeLocalNotifications();
			addLocalNotifications();
		}
	}

	/**
	 * Both this hook and the two after it do nothing until a shop manager exists. When
	 * restoreState sets the shop manager, it also sets adsManager, on both of its paths.
	 */
	public static void onCreateMainActivity(MainActivity mainActivity) {
		if (shopManager == null) {
			return;
		}
		shopManager.postInit(mainActivity);
		adsManager.initialize(mainActivity);
	}

	public static void onResume() {
		if (shopManager == null) {
			return;
		}
		shopManager.onResume();
	}

	public static void onDestroyMainActivity() {
		if (shopManager == null) {
			return;
		}
		shopManager.onDestroy();
	}

	public static boolean isStateRestored() {
		return stateRestored;
	}

	private static void addLocalNotifications() {
		Context context = ClickerCoreApplication.getContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm tells of the upgrade under way that finishes first; none under way, no alarm.
		Building building = null;
		// Example: upgrades that finish in 30000 ms and in 12000 ms give an alarm at now plus
		// 12000. With equal times, the strict < keeps the first building in the list.
		for (Building b : getGameState().getBuildings()) {
			if (b.isUpgrading() && (building == null || b.getTimeToUpgrade() < building.getTimeToUpgrade())) {
				building = b;
			}
		}
		if (building == null) {
			return;
		}
		Intent buildingIntent = new Intent(context, AlarmReceiver.class);
		buildingIntent.putExtra(AlarmReceiver.CONTENT_TITLE_KEY, context.getString(R.string.notification_building_done_k));
		buildingIntent.putExtra(AlarmReceiver.CONTENT_TEXT_KEY, context.getString(R.string.notification_building_done, building.getName(context)));
		buildingIntent.putExtra(AlarmReceiver.CONTENT_TICKER_KEY, context.getString(R.string.app_name));
		buildingIntent.putExtra(AlarmReceiver.CONTENT_SMALL_ICON_KEY, R.drawable.ic_stat_icon);
		buildingIntent.putExtra(AlarmReceiver.CONTENT_LARGE_ICON_KEY, R.mipmap.ic_launcher);
		buildingIntent.putExtra(AlarmReceiver.CONTENT_ID_KEY, ENUM_NOTIFICATION_BUILDING);
		buildingIntent.putExtra(AlarmReceiver.CONTENT_DEFAULTS_KEY, Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		// The remaining time is in milliseconds, as the ticks count it.
		long finishTime = System.currentTimeMillis() + (long) building.getTimeToUpgrade();
		// RTC_WAKEUP uses the wall clock and wakes the device when the alarm fires.
		alarmManager.set(AlarmManager.RTC_WAKEUP, finishTime,
				createPendingUpdateIntent(context, ENUM_NOTIFICATION_BUILDING, buildingIntent));
	}

	public static void removeLocalNotifications() {
		Context context = ClickerCoreApplication.getContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(ENUM_NOTIFICATION_BUILDING);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent buildingIntent = new Intent(context, AlarmReceiver.class);
		// The alarm is cancelled only if this PendingIntent matches the scheduled one, so the
		// request code, intent and getBroadcast must stay as they were when it was scheduled.
		PendingIntent buildingPendingUpdateIntent = createPendingUpdateIntent(context, ENUM_NOTIFICATION_BUILDING, buildingIntent);
		try {
			alarmManager.cancel(buildingPendingUpdateIntent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "AlarmManager update was not canceled. " + e.toString());
		}
	}

	/**
	 * FLAG_IMMUTABLE is added from API 23 on. FLAG_UPDATE_CURRENT replaces the extras of a
	 * matching existing PendingIntent, so scheduling again updates the text instead of keeping the
	 * old one.
	 */
	private static PendingIntent createPendingUpdateIntent(Context context, Integer notificationId, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	/**
	 * Update push token in game and send it to server
	 * 
	 * @param token
	 *            - push token
	 */
	public static void updatePushToken(String token) {
		// A null token is ignored. Before a general manager exists, the token waits in default
		// shared preferences under two keys, and restoreState sends it later and clears the flag.
		if (token == null) {
			return;
		}
		if (generalManager != null) {
			generalManager.updatePushToken(token);
			generalManager.saveToServer();
		} else {
			PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext())
							.edit()
							.putBoolean("need_sent_token_to_server", true)
							.putString("need_sent_token_value", token).apply();
		}

	}

	/**
	 * The code is read as a JSON tree, and its "stars" number is cast to int, which truncates
	 * toward zero: 2.9 gives 2 stars, while 0.5 gives 0 and is rejected. A missing "stars" field,
	 * bad JSON or any later failure all end in the catch, which shows the failure notification
	 * instead of the success one.
	 */
	public static void addStarsFromBonusCode(String bonusCode) {
		int stars = 0;
		try {
			stars = (int) (com.torromex.vksociallibrary.Common.createMapper().readTree(bonusCode).get("stars").asDouble());
			if (stars <= 0) {
				throw new Exception("count input stars <= 0 or error parsing");
			}
			getGameManager().addStars(stars);
			String resultMessage = ClickerCoreApplication.getContext().getResources().getString(R.string.microalert_bonus_code_success,
							Integer.toString(stars),
							ClickerCoreApplication.getContext().getResources().getQuantityString(R.plurals.counted_stars, stars));
			NotificatorViewController.getInstance().showNotification(resultMessage);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage(), e);
			NotificatorViewController.getInstance().showNotification(ClickerCoreApplication.getContext().getResources()
							.getString(R.string.microalert_bonus_code_failed));
		}
	}
}
