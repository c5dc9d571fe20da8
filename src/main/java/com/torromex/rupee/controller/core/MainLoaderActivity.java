/*
 * Runs the launch screen: it starts or resumes the app's startup checks, shows a spinner and a
 * terminal-style log while they run, and then either shows an error with a retry button or moves
 * on to the main activity. The startup steps run through asynchronous callbacks that only write
 * the shared `state` field. The spinner's process animation acts as the poll: each time
 * processEndListener reports an end, checkResultProcessing reads `state` and either replays the
 * animation or acts on the result. Broadcasts feed events back into the same chain, and onDestroy
 * drops them together with the handler task.
 */
package com.torromex.rupee.controller.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.NotificatorViewController;
import com.torromex.rupee.controller.fragments.PrivacyDialog;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.terminal.common.Message;
import com.torromex.terminal.common.MessageType;
import com.torromex.terminal.view.TerminalView;
import com.torromex.utils.AnimationQueueListener;
import com.google.example.games.basegameutils.GameHelper;

import org.json.JSONObject;

public class MainLoaderActivity extends Activity {
    private static final String LOG_TAG = MainLoaderActivity.class.getSimpleName();

    /**
     * Extra key under which startMainActivity forwards the launch URI's "code" query value to
     * MainActivity.
     */
    private static final String SQBA_CODE = "sqba_current_bonus_code";
    /**
     * Values below STATE_SUCCESS mean a check is still running and keep the spinner looping;
     * STATE_SUCCESS and above are final results that checkResultProcessing turns into the next
     * screen or an error.
     */
    private static final int STATE_IDLE              = 0;
    private static final int STATE_UPDATING_DEFAULTS = 1;
    private static final int STATE_UPDATING_CHEATER  = 2;
    private static final int STATE_UPDATING_NEWS     = 3;
    private static final int STATE_UPDATING_REVISION = 4;
    private static final int STATE_UPDATING_PLAYER   = 5;
    private static final int STATE_SUCCESS           = 10;
    private static final int STATE_FAILED_INTERNET   = 11;
    private static final int STATE_FAILED_CHEATER    = 12;
    private static final int STATE_FAILED_REVISION   = 13;
    private static final int STATE_FAILED_PLAYER     = 14;
    private static final int STATE_FAILED_NEWS       = 15;

    public static final String BUNDLE_RESET_KEY = "reset_key";


    /**
     * Main-thread handler that runs loadingUpdaterRunnable every 250 ms until onDestroy removes
     * it.
     */
    private Handler mHandler = new Handler();

    /**
     * Set when the process animation has ended; checkResultProcessing acts only while it is true.
     */
    private boolean animationFinished;
    public boolean isAnimationFinished() {
        return animationFinished;
    }

    /**
     * Every write re-runs checkResultProcessing; with false that call does nothing, since both of
     * its branches need the flag set.
     */
    private void setAnimationFinished(boolean animationFinished) {
        this.animationFinished = animationFinished;
        checkResultProcessing();
    }

    /**
     * Written by the asynchronous startup callbacks, but checkResultProcessing reads it only after
     * an animation ends, so a result appears on screen at the next end of the process animation,
     * not at once.
     */
    private int state = STATE_IDLE;

    private View loaderView;
    private View errorContainer;
    private TextView errorTextView;
    private View repeatButton;
    private Animation animationShow;
    private Animation errorAnimationShow;
    private Animation animationHide;
    private Animation animationProcess;

    private AnimationQueueListener queueListener;
    /**
     * Given to the queue listener as its end listener; marking the animation finished is what
     * triggers checkResultProcessing.
     */
    private Animation.AnimationListener processEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setAnimationFinished(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private PrivacyDialog dialog;

    private TerminalView terminalLoader;
    private String loading;
    /**
     * Builds the three lines the loading log prints, one per tick; it has to run before
     * loadingUpdaterRunnable first fires, which onCreate ensures by calling it before posting the
     * runnable.
     */
    public void initialTerminalLoad() {
        for (int i = 0; i < initMessage.length; i++) {
            initMessage[i] = new Message();
            initMessage[i].setType(MessageType.INFO_LOAD);
        }

        initMessage[0].setMainMessage(ClickerCoreApplication.getContext().getString(R.string.loading_terminal_game_name));
        initMessage[1].setMainMessage(ClickerCoreApplication.getContext().getString(R.string.loading_terminal_hash_tag));
        initMessage[1].setType(MessageType.INFO_YELLOW);
        initMessage[2].setMainMessage(ClickerCoreApplication.getContext().getString(R.string.loading_bb_vk_group));
        initMessage[2].setType(MessageType.INFO_BLUE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        NotificatorViewController.initialize(getBaseContext());

        setContentView(R.layout.activity_main_loader);

        this.loaderView = findViewById(R.id.main_loader_spinner);
        errorContainer = findViewById(R.id.main_loader_error_container);
        // The error panel stays hidden until a failed result is shown.
        errorContainer.setVisibility(View.INVISIBLE);
        errorTextView = (TextView) findViewById(R.id.main_loader_error_message);
        repeatButton = findViewById(R.id.main_loader_error_repeat_button);
        repeatButton.setOnClickListener(onClickListener);

        this.terminalLoader = (TerminalView) findViewById(R.id.terminal_loader);
        terminalLoader.hideButton();
        terminalLoader.setClickable(false);
        terminalLoader.setInputText(getString(R.string.loading_terminal_loading));

        this.animationShow = AnimationUtils.loadAnimation(this, R.anim.loader_show);
        this.errorAnimationShow = AnimationUtils.loadAnimation(this, R.anim.loader_show);
        this.animationHide = AnimationUtils.loadAnimation(this, R.anim.loader_hide);
        this.animationProcess = AnimationUtils.loadAnimation(this, R.anim.main_loader_process);

        // Chains animationShow into animationProcess on loaderView, with processEndListener as the
        // end listener that drives result polling.
        this.queueListener = new AnimationQueueListener(processEndListener);
        queueListener.setAnimationAfter(animationShow, animationProcess);
        queueListener.setAnimatedView(loaderView);

        ((ImageView) findViewById(R.id.logo)).setImageDrawable(ClickerCoreApplication.getContext().getResources().getDrawable(R.drawable.logo));
        loading = "";

        // These subscriptions last until onDestroy; "states_restored" and "ui_show_main_activity"
        // are added later by the steps that wait on them.
        Common.subscribeToIntent("defaults_state_changed", broadcastReceiver);
        Common.subscribeToIntent("ui_show_privacy_again", broadcastReceiver);
        Common.subscribeToIntent("ui_show_referal_reward", broadcastReceiver);
        // A reset launch clears queued alerts and goes straight to the defaults check; a normal
        // launch picks its path from the application's defaults state in processAppCheck.
        boolean reset = getIntent().getBooleanExtra(BUNDLE_RESET_KEY, false);

        if (reset) {
            Manager.getAlertsManager().cleanAllQueues();
            checkDefaultsState();
        } else {
            processAppCheck();
        }

        // Starts the first show-then-process cycle with the flag cleared, so nothing is acted on
        // before a process animation has ended.
        this.setAnimationFinished(false);
        loaderView.startAnimation(animationShow);
        initialTerminalLoad();
        // Removing first keeps only one copy of the ticker queued.
        mHandler.removeCallbacks(loadingUpdaterRunnable);
        mHandler.postDelayed(loadingUpdaterRunnable, 250);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // Scales the whole layout as if the screen were 360 dp wide: at 1440 px and density 3.5
        // the width is about 411 dp, so scale is about 1.14.
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        float scale = dpWidth / 360f;

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        View rootView = findViewById(R.id.activity_root_view);
        // No scaling happens if the root view or its layout params are missing.
        if (rootView == null){
            return;
        }

        ViewGroup.LayoutParams rootlayoutParams = rootView.getLayoutParams();
        if (rootlayoutParams == null) {
            return;
        }

        rootView.setScaleX(scale);
        rootView.setScaleY(scale);
        // The root is laid out at the screen size divided by scale and then scaled back up, so it
        // still fills the screen: 1440 / 1.14 gives about 1260 px, which is 360 dp at density 3.5.
        rootlayoutParams.width = (int)(point.x / scale);
        rootlayoutParams.height = (int)(point.y / scale);

        // From API 28 the window draws under translucent system bars and into the short-edge
        // cutout area, which onAttachedToWindow then allows for.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        rootView.setLayoutParams(rootlayoutParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT >= 28) {
            // Once the window has insets, the root grows by the top safe inset and all four safe
            // insets are stored in SafeArea.
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

            if (cutout != null) {
                View rootView = findViewById(R.id.activity_root_view);
                ViewGroup.LayoutParams rootlayoutParams = rootView.getLayoutParams();
                rootlayoutParams.height += cutout.getSafeInsetTop();
                rootView.setLayoutParams(rootlayoutParams);

                SafeArea.setSafeArea(
                        cutout.getSafeInsetLeft(),
                        cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(),
                        cutout.getSafeInsetBottom());
            }
        }
    }

    /**
     * Lets the GDPR manager run its check for this activity; its completion callback continues to
     * prepareToStartMainActivity.
     */
    public void tryToShowPrivacyDialog(String code) {
        Manager.getGdprManager().checkGdpr(this, () -> {
            prepareToStartMainActivity();
            return null;
        });
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            String action = intent.getAction();
            // Each action routes to one loader step; "states_restored" is subscribed only by
            // checkDefaultsState and "ui_show_main_activity" only by the success branch of
            // checkResultProcessing.
            switch (action) {
                case "defaults_state_changed": {
                    checkDefaultsState();
                    break;
                }
                case "states_restored": {
                    processStartup();
                    break;
                }
                case "ui_show_privacy_again": {
                    // Reuses the no-internet error path; the panel shows at once if the animation
                    // has already finished, otherwise at its next end.
                    state = STATE_FAILED_INTERNET;
                    checkResultProcessing();
                    break;
                }
                case "ui_show_main_activity": {
                    prepareToStartMainActivity();
                    break;
                }
                case "ui_show_referal_reward": {
                    // Falls back to the game defaults' referral reward when the broadcast carries
                    // no "reward" extra.
                    int reward = intent.getIntExtra("reward", Manager.getGameDefaults().getReferalReward());
                    Manager.getAlertsManager().showReferalsReward(getFragmentManager(), reward);
                    break;
                }
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry hides the error and replays the show→process animation chain. `state` returns
            // to idle, so the loader keeps cycling until the new attempt reports a result, and
            // checkDefaultsState does not skip the new attempt.
            state = STATE_IDLE;
            setAnimationFinished(false);
            errorContainer.startAnimation(animationHide);
            errorContainer.setVisibility(View.INVISIBLE);
            loaderView.startAnimation(animationShow);
            processAppCheck();
        }
    };

    /**
     * Counts how many of the three initMessage lines the ticker has printed; it stops adding at 3.
     */
    int messageIndex = 0;
    private Message[] initMessage = new Message[3];
    private Runnable loadingUpdaterRunnable = new Runnable(){
        @Override
        public void run() {
            // The dots cycle through one, two and three and then none: a fourth dot makes the
            // length 4, which resets the string to empty.
            loading = loading.concat(".");
            if (loading.length() == 4)
                loading = "";
            terminalLoader.setInputText(getString(R.string.loading_terminal_loading).concat(loading));
            if (messageIndex < 3) {
                terminalLoader.addMessage(initMessage[messageIndex]);
                messageIndex++;
            }
            // Reschedules itself, so the ticker runs until onDestroy removes it.
            mHandler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker and the broadcasts so no callback touches this finished activity's
        // views.
        mHandler.removeCallbacks(loadingUpdaterRunnable);
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    /**
     * While state is below STATE_SUCCESS a finished process animation is simply replayed, which
     * polls again at its next end; a final state is acted on only once the animation has finished.
     */
    private void checkResultProcessing() {
        if (this.state < STATE_SUCCESS && isAnimationFinished()) {
            // Clearing the flag before replaying means the nested check does nothing and the next
            // end of animationProcess triggers the next poll.
            loaderView.clearAnimation();
            setAnimationFinished(false);
            loaderView.startAnimation(animationProcess);
        } else if (isAnimationFinished()) {
            if (state == STATE_FAILED_REVISION) {
                showAlertForUpdate();
            } else if (this.state == STATE_SUCCESS) {
                // The success path fetches a code and runs the privacy check; the main activity
                // can also be opened by the "ui_show_main_activity" broadcast subscribed just
                // after.
                Manager.getNetworkManager().getCode(this::tryToShowPrivacyDialog);
                Common.subscribeToIntent("ui_show_main_activity", broadcastReceiver);
            } else {
                // Any other final state shows the error panel: cheater detection gets its own text
                // and no retry button, while every other failure, news included, shows the
                // no-internet text with retry.
                boolean isCheater = this.state == STATE_FAILED_CHEATER;

                errorTextView.setText(isCheater ? getString(R.string.loading_cheater) : getString(R.string.loading_no_internet));
                repeatButton.setVisibility(isCheater ? View.INVISIBLE : View.VISIBLE);
                errorContainer.setVisibility(View.VISIBLE);
                errorContainer.startAnimation(errorAnimationShow);
                loaderView.clearAnimation();
                loaderView.startAnimation(animationHide);
            }
        }
    }

    private GameHelper gameHelper;
    /**
     * A player who once declined Play Games sign-in skips it; otherwise sign-in is tried and
     * either outcome opens the main activity, with a failure recorded so later launches skip
     * sign-in.
     */
    private void prepareToStartMainActivity() {
        if (Manager.getGeneralState().isDeclinedLoginGp()) {
            startMainActivity();
            return;
        }

        gameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
        gameHelper.enableDebugLog(true);
        gameHelper.setup(new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed() {
                startMainActivity();
                Manager.getGeneralState().declineLoginGp();
            }

            @Override
            public void onSignInSucceeded() {
                startMainActivity();
            }
        });

        if (!gameHelper.isSignedIn()) {
            gameHelper.beginUserInitiatedSignIn();
        }
        // Stored on the application object as well as in the field; onActivityResult forwards
        // sign-in results to the field copy.
        ClickerCoreApplication.setGameHelper(gameHelper);
    }

    private void startMainActivity() {
        // Forwards a non-empty "code" query parameter from the launch URI as the SQBA_CODE extra;
        // an empty or missing value adds nothing.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        if (getIntent().getData() != null) {
            String code = getIntent().getData().getQueryParameter("code");

            if (code != null && code.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString(SQBA_CODE, code);
                intent.putExtras(bundle);
            }
        }
        getIntent().removeExtra(SQBA_CODE);
        startActivity(intent);
        // Finishing removes the loader from the back stack, so Back from the main activity does
        // not return here.
        finish();
    }

    private void checkDefaultsState() {
        // Skips when a run is in progress or has succeeded, state 1 to 10; idle (0) and failures
        // (11 to 15) start over, so after STATE_FAILED_CHEATER (12) a new defaults broadcast
        // restarts the check.
        if (this.state >= STATE_UPDATING_DEFAULTS && this.state <= STATE_SUCCESS) return;

        this.state = STATE_UPDATING_DEFAULTS;

        // A defaults error fails at once; the error shows at the next end of the process
        // animation.
        if (ClickerCoreApplication.getDefaultState() == ClickerCoreApplication.ENUM_DEFAULTS_STATE_ERROR) {
            this.state = STATE_FAILED_INTERNET;
            return;
        }

        // If saved state is not ready, wait for "states_restored", whose handler calls
        // processStartup directly; state stays at STATE_UPDATING_DEFAULTS so repeated defaults
        // broadcasts are ignored meanwhile.
        if (!Manager.isStateRestored()) {
            Common.subscribeToIntent("states_restored", broadcastReceiver);
            return;
        }

        if (ClickerCoreApplication.getDefaultState() == ClickerCoreApplication.ENUM_DEFAULTS_STATE_INITIALIZED) {
            processStartup();
        } else {
            // Any other defaults state returns to idle, so the next "defaults_state_changed"
            // broadcast can start the check again.
            this.state = STATE_IDLE;
        }
    }

    /**
     * Routes on the application's raw defaults state: 0 or 3 starts config loading, 2 goes to the
     * defaults check, and any other value does nothing here.
     */
    private void processAppCheck() {
        int defaultState = ClickerCoreApplication.getDefaultState();

        if (defaultState == 0 || defaultState == 3) {
            processConfigLoading();
        } else if (defaultState == 2) {
            checkDefaultsState();
        }
    }

    private void processConfigLoading() {
        ((ClickerCoreApplication)getApplication()).processStartGame(new Block<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                return;
            }

            @Override
            public void onFail(Exception e) {
                // Only failure is handled here; it reports the no-internet error through
                // checkResultProcessing.
                state = STATE_FAILED_INTERNET;
                checkResultProcessing();
            }
        });
    }

    /**
     * Runs the startup chain: application-start metadata, then the anti-cheat time check, then
     * revision, news and player updates. Each step writes its own state value, and a failure stops
     * the chain with a failed state.
     */
    private void processStartup() {
        Manager.getMetaManager().processApplicationStart(new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Update Cheater
                state = STATE_UPDATING_CHEATER;
                // The three callbacks report success, a network error and a detected time cheat;
                // only success continues to updateRevision.
                Manager.getAntiCheatManager().updateTime(
                        true,
                        () -> {
                            Log.i(LOG_TAG, "Cheater check success");
                            updateRevision(data);
                            Manager.getAnalyticsManager().updateFirstLaunch();
                            state = STATE_SUCCESS;
                        },
                        error -> {
                            Log.e(LOG_TAG, "Detected network error on update anticheat");
                            state = STATE_FAILED_INTERNET;
                        },
                        () -> {
                            Log.e(LOG_TAG, "Detected time cheater");
                            state = STATE_FAILED_CHEATER;
                        },
                        null
                );
            }

            @Override
            public void onFail(Exception e) {
                Log.e(LOG_TAG, "Detected network error on update anticheat");
                state = STATE_FAILED_INTERNET;
            }
        });
    }

    /**
     * A failed revision check ends the chain with STATE_FAILED_REVISION, which
     * checkResultProcessing routes to showAlertForUpdate instead of the error panel.
     */
    private void updateRevision(final JSONObject data) {
        state = STATE_UPDATING_REVISION;
        processRevision(new Block<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                processNewsWithData(data);
            }

            @Override
            public void onFail(Exception e) {
                state = STATE_FAILED_REVISION;
            }
        });
    }

    /**
     * Passes the general manager's revision check result to callback unchanged.
     */
    private void processRevision(final Block<Void> callback) {
        Manager.getGeneralManager().checkAppRevision(new Block<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {

                callback.onFail(e);
            }
        });
    }

    /**
     * News processing is skipped when the startup data has no "news-get" object; a failure of the
     * news step or of the following player update both end in STATE_FAILED_NEWS.
     */
    private void processNewsWithData(final JSONObject data){
        state = STATE_UPDATING_NEWS;
        JSONObject newsObject = data.optJSONObject("news-get");
        final Block<Void> block = new Block<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                updatePlayerWithData(data, new Block<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        state = STATE_SUCCESS;
                    }

                    @Override
                    public void onFail(Exception e) {
                        state = STATE_FAILED_NEWS;
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                state = STATE_FAILED_NEWS;
            }
        };

        if (newsObject != null)
            Manager.getMetaManager().processNewsData(newsObject, true, block);
        else
            block.onSuccess(null);
    }

    /**
     * callback may be null, in which case the game manager's result is dropped.
     */
    private void updatePlayerWithData(JSONObject data, final Block<Void> callback){
        state = STATE_UPDATING_PLAYER;
        Manager.getGameManager().updatePlayerWithData(data, new Block<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {
                if (callback != null) callback.onFail(e);
            }
        });
    }

    private void showAlertForUpdate() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10001 disconnects the helper; any other result goes to GameHelper to finish
        // sign-in.
        if (resultCode == 10001){
            if (gameHelper != null)
                gameHelper.disconnect();
        } else {
            if (gameHelper != null)
                gameHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
