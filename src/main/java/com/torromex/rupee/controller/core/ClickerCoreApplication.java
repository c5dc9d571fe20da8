/*
 * Application object that owns the process-wide game startup state. onCreate sets up sound, social
 * and analytics and ad SDKs, then processStartGame runs retryDefaultsUpdate, which resolves the
 * game and offers config paths through ConfigLoader on a worker thread. During that load
 * defaultState moves from not determined through updating to initialized or error, and each change
 * is broadcast. Manager.init runs only after initialization; until then activities are sent back
 * to MainLoaderActivity by checkApplicationState. Activities report onStart and onStop so the
 * application can count visible screens and pause or resume the game when that count reaches or
 * leaves zero.
 */
package com.torromex.rupee.controller.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SqbaData;
import com.torromex.rupee.model.socialCore.SocialCore;
import com.torromex.sound.SoundPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.example.games.basegameutils.GameHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ClickerCoreApplication extends MultiDexApplication {


    /**
     * Values of defaultState: 0 before loading, 1 while the config paths are being resolved, 2
     * once both paths are set, and 3 if either lookup failed; retryDefaultsUpdate starts a new
     * load only from 0 or 3.
     */
    public static final int ENUM_DEFAULTS_STATE_NOT_DETERMINED = 0;
    public static final int ENUM_DEFAULTS_STATE_UPDATING = 1;
    public static final int ENUM_DEFAULTS_STATE_INITIALIZED = 2;
    public static final int ENUM_DEFAULTS_STATE_ERROR = 3;

    private static final String LOG_TAG = "ClickerCoreApplication";
    private static GameHelper gameHelper;

    /**
     * Base context stored in onCreate; ConfigLoader and IntentService read it statically, so it is
     * null until the application has been created.
     */
    private static Context context;
    private static int defaultState = ENUM_DEFAULTS_STATE_NOT_DETERMINED;
    /**
     * Absolute paths of the game and offers configs, set together on the main thread just before
     * the state becomes initialized, or reset by removeConfig.
     */
    private static String pathToConfig;
    private static String pathToOffers;
    private SqbaData sqbaData;

    public static Context getContext() {
        return context;
    }

    public static int getDefaultState(){
        return defaultState;
    }

    private static void setDefaultState(int defaultState){
        ClickerCoreApplication.defaultState=defaultState;
        // Every state change is broadcast as UI_DEFAULTS_STATE_CHANGED, including the changes made
        // from the loader thread.
        Common.sendIntent(IntentService.UI_DEFAULTS_STATE_CHANGED);
    }

    /**
     * Set of started activities, so a repeated onActivityStart, or an onActivityStop for an
     * activity that is not in the set, leaves activityCounter unchanged.
     */
    private Set<Activity> resumedActivity = new HashSet<>();

    private AtomicInteger activityCounter = new AtomicInteger(0);

    public boolean checkApplicationState(Activity activity){
        if (defaultState == ENUM_DEFAULTS_STATE_INITIALIZED) return true;
        else{
            // Not ready: the loader activity is launched with FLAG_ACTIVITY_CLEAR_TOP and the
            // calling activity is finished.
            fullGameRestart(activity);
            return false;
        }
    }

    public static String getPathToConfig() {
        return pathToConfig;
    }

    public static String getPathToOffers() {
        return pathToOffers;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getBaseContext();
        sqbaData = new SqbaData(getContext());
        SoundPlayer.init(context);
        SocialCore.init(this);
        // Android 9 and later need a separate WebView data directory for each process, so any
        // process other than the main package process uses its own process name as the suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        init();

        processStartGame(new Block<Void>() {
            @Override
            public void onSuccess(Void taskResult) {
                // nothing
            }

            @Override
            public void onFail(Exception e) {
                // A failed config load broadcasts UI_SHOW_PRIVACY_AGAIN; a successful load needs
                // nothing further here because Manager.init has already run inside
                // processStartGame.
                Common.sendIntent(IntentService.UI_SHOW_PRIVACY_AGAIN);
            }
        });
    }

    private void init() {
        FirebaseAnalytics.getInstance(this);
        // AnalyticsManager's AppEventsLogger needs the Facebook SDK set up first.
        FacebookSdk.sdkInitialize(getApplicationContext());

        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex_metrika_api_key));
        YandexMetricaConfig yandexMetricaConfig = builder.build();
        YandexMetrica.activate(getContext(), yandexMetricaConfig);
        YandexMetrica.enableActivityAutoTracking(this);


        AppLovinSdk sdk = AppLovinSdk.getInstance(this);
        sdk.setMediationProvider("max");
    }

    void processStartGame(Block<Void> callback){
        if (sqbaData==null){
            sqbaData = new SqbaData(getContext());
        }
        // SqbaHelper receives the data before ConfigLoader calls
        // SqbaHelper.getInstanse().updateVersions during the load.
        SqbaHelper.setSqbaData(sqbaData);
        // If the defaults are already initialized or are still updating, none of this block's
        // methods runs, so Manager.init is never called a second time.
        retryDefaultsUpdate(new CancelableBlock<Void>() {
            @Override
            public void onSuccess(Void taskResult) {
                // Runs on the main thread, after both config paths are set and the state is
                // initialized.
                Manager.init();
                if (callback!=null) callback.onSuccess(taskResult);
            }

            @Override
            public void onFail(Exception e) {
                if (callback!=null) callback.onFail(e);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void onActivityStart(Activity activity) {
        if (activity==null) return;
        if (!resumedActivity.contains(activity)) {
            resumedActivity.add(activity);
            int count = activityCounter.incrementAndGet();
            // The counter is still updated before initialization, but no game action runs until
            // the defaults are ready.
            if (defaultState != ENUM_DEFAULTS_STATE_INITIALIZED) return;

            // Android starts the next activity before it stops the previous one, so moving between
            // screens goes 1 to 2 and back to 1; only a return from the background reaches 1 from
            // 0.
            if (count == 1) {
                // Back in the game: the alarm set on the way to the background is no longer needed.
                Manager.removeLocalNotifications();
                if (Manager.isGamePaused()) {
                    Manager.resumeGame(activity);
                }
            }
        }
    }

    public void onActivityStop(Activity activity) {
        if (activity==null) return;
        if (resumedActivity.contains(activity)){
            resumedActivity.remove(activity);

            int count = activityCounter.decrementAndGet();
            if (defaultState != ENUM_DEFAULTS_STATE_INITIALIZED) return;

            // Zero means no activity of the app is started, so the background music stops and the
            // game is paused if it is running.
            if (count == 0) {
                SoundPlayer.getPlayer().pauseBackgroundSound();
                if (!Manager.isGamePaused()) {
                    Manager.pauseGame(activity);
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        Manager.saveState();
        super.onTerminate();
    }

    /**
     * Relaunches the loader with reset_key set to true and FLAG_ACTIVITY_CLEAR_TOP, then finishes
     * the caller; fullGameRestart does the same without the extra.
     */
    public void restartGame(Activity activity){
        Intent i = new Intent(this, MainLoaderActivity.class);
        i.putExtra("reset_key", true);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

    private void fullGameRestart(Activity activity){
        Intent i = new Intent(this, MainLoaderActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

    private void retryDefaultsUpdate(Block<Void> callback){
        // Already initialized, or a load is in progress: return without calling back.
        if (defaultState==ENUM_DEFAULTS_STATE_INITIALIZED) return;
        if (defaultState==ENUM_DEFAULTS_STATE_UPDATING) return;

        // Resetting from the error state lets listeners see a fresh not-determined state before
        // the retry.
        setDefaultState(ENUM_DEFAULTS_STATE_NOT_DETERMINED);

        final ConfigLoader configLoader = new ConfigLoader();
        // The lookups run off the main thread, and the offers path is requested only after the
        // game path succeeds.
        new Thread(){
            @Override
            public void run() {
                setDefaultState(ENUM_DEFAULTS_STATE_UPDATING);
                configLoader.getPathByFileName(ConfigType.Game, new Block<String>() {
                    @Override
                    public void onSuccess(String success) {
                        configLoader.getPathByFileName(ConfigType.Offers, new Block<String>() {
                            @Override
                            public void onSuccess(String offers) {
                                // Results are applied on the main looper, so the paths, the
                                // initialized state and the success callback are all handled there
                                // in that order.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(()->{
                                    pathToConfig=success;
                                    pathToOffers=offers;

                                    setDefaultState(ENUM_DEFAULTS_STATE_INITIALIZED);
                                    if (callback!=null) callback.onSuccess(null);
                                });
                            }

                            @Override
                            public void onFail(Exception e) {
                                // On failure, the state and the callback are handled on whichever
                                // thread the loader reports from, with no move to the main looper.
                                setDefaultState(ENUM_DEFAULTS_STATE_ERROR);
                                if (callback!=null) callback.onFail(e);
                            }
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        setDefaultState(ENUM_DEFAULTS_STATE_ERROR);
                        if (callback!=null) callback.onFail(e);
                    }
                });
            }
        }.start();
    }

    /**
     * Deletes the config copies that sit directly under the files directory, then points both
     * paths at the locations under sqba_files/Resources that getConfigPath builds.
     */
    public static void removeConfig() {
        ConfigLoader configLoader = new ConfigLoader();
        configLoader.removeFileConfig(ConfigType.Game.path());
        configLoader.removeFileConfig(ConfigType.Offers.path());

        pathToConfig = ConfigLoader.getConfigPath(ConfigType.Game);
        pathToOffers = ConfigLoader.getConfigPath(ConfigType.Offers);
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it logs whether the user
     * could resolve the error and returns false.
     */
    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Log.e(LOG_TAG, "get token error by user");
            } else {
                Log.e(LOG_TAG, "services is not supported");
            }
            return false;
        }
        return true;
    }

    public static GameHelper getGameHelper() {
        return gameHelper;
    }

    public static void setGameHelper(GameHelper gameHelper) {
        ClickerCoreApplication.gameHelper = gameHelper;
    }

    /**
     * Finds this process among the running app processes by its pid; it returns null for a null
     * context or when no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
