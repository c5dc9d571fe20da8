/*
 * Runs the main game screen. onCreate binds the city view, the info panel, three tab bars, the
 * shop and stats containers and the overlay views. It then subscribes to tutorial and alert events
 * and to a list of broadcast action names, and chooses between the offline-return dialog and
 * crediting the offline bonus directly. Shop and stats pages are fragments added to back-stacked
 * containers. Their listeners clear shopFragment or statsFragment and hide the container once the
 * current page's view is destroyed, and isBonusCanShow reads those two fields to decide whether a
 * flying bonus may appear. Broadcasts drive bonuses, the loader, the teleport, dialogs and hints,
 * while clicks on a bonus view dispatch on the BonusTag stored in its tag.
 */
package com.torromex.rupee.controller.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.AnimationController;
import com.torromex.rupee.controller.ShowAlertController;
import com.torromex.rupee.controller.fragments.AchievementsFragment;
import com.torromex.rupee.controller.fragments.AddStarsMarketFragment;
import com.torromex.rupee.controller.fragments.BaseFragment;
import com.torromex.rupee.controller.fragments.BaseShopFragment;
import com.torromex.rupee.controller.fragments.BribeFragment;
import com.torromex.rupee.controller.fragments.ReturningFragment;
import com.torromex.rupee.controller.fragments.SettingsFragment;
import com.torromex.rupee.controller.fragments.ShopArtifactsFragment;
import com.torromex.rupee.controller.fragments.ShopBuildingFragment;
import com.torromex.rupee.controller.fragments.ShopMarketFragment;
import com.torromex.rupee.controller.fragments.ShopRouletteFragment;
import com.torromex.rupee.controller.fragments.TournamentStatsFragment;
import com.torromex.rupee.controller.fragments.VirusFragment;
import com.torromex.rupee.controller.viewControllers.CityInfoViewController;
import com.torromex.rupee.controller.viewControllers.CityViewController;
import com.torromex.rupee.controller.viewControllers.ShopTabbarViewController;
import com.torromex.rupee.controller.viewControllers.StatsTabbarViewController;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.model.AddStarsInfo;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.antiCheat.module.IAppTimer;
import com.torromex.rupee.model.game.TutorialManager;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.view.BuyTeleportItem;
import com.torromex.rupee.view.LoaderView;
import com.torromex.rupee.view.NabiullinaFly;
import com.torromex.rupee.view.OfferAnimated;
import com.torromex.rupee.view.RateDialog;
import com.torromex.rupee.view.Teleport;
import com.torromex.rupee.view.VkAirshipAnimated;
import com.torromex.sound.SoundPlayer;
import com.torromex.utils.DateUtils;
import com.torromex.vksociallibrary.model.VkBaseAnswer;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * isApplicationWorkNormally(), isCanStartFragments() and the subscription container used below are
 * inherited. Every lifecycle callback here checks isApplicationWorkNormally() before touching a
 * view field, because onCreate binds nothing when that check fails.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MainActivity extends SocialActivity {

    private final static String LOG_TAG = MainActivity.class.getSimpleName();

    // These request codes go to startActivityForResult and come back in onActivityResult. Only
    // REQUEST_LEADERBOARD and REQUEST_VK_PLATFORM get their own branches there; an achievements
    // result is only forwarded to the GameHelper.
    private static final int REQUEST_LEADERBOARD = 1;
    private static final int REQUEST_ACHIEVEMENTS = 2;
    private static final int REQUEST_VK_PLATFORM = 3;

    // A BonusTag is stored with setTag on the x2 request button and on flyingView, and
    // bonusClickListener switches on it. On flyingView, BONUS_TAG_NONE means the slot is free, and
    // isBonusCanShow refuses a new bonus while any other tag is set.
    public enum BonusTag {
        BONUS_TAG_NONE,
        BONUS_TAG_X2,
        BONUS_TAG_X3,
        BONUS_TAG_X7,
        BONUS_TAG_PRO,
        BONUS_TAG_BRIBE
    }

    // Cleared in onResume and set in onPause. isBonusCanShow reads it, showTerminalBonusAlert
    // passes it on, and the delayed dismiss of the teleport offer checks it.
    private boolean isPaused;

    // Holds the launch intent and is replaced in onNewIntent, so onStart reads the extras of the
    // most recent intent rather than the first one.
    private Intent intent;

    private View fakeBackground;

    private View closeStatButton;
    private View closeShopButton;

    // Non-null while a shop page is current. It is cleared only by
    // shopFragmentListener.onFragmentViewDestroyed, and only when the destroyed fragment is this
    // same instance, so a page swapped out by replaceShopFragment does not clear its successor.
    private BaseShopFragment shopFragment;
    // Follows the same rules as shopFragment, but for the stats container, and is cleared by
    // statsFragmentListener.
    private BaseFragment statsFragment;

    // Each of these dialog fragments is kept so that the next open can remove the previous
    // instance in the same transaction before showing a new one.
    private ReturningFragment returningFragment;
    private SettingsFragment settingsFragment;
    private VirusFragment virusFragment;
    private BribeFragment bribeFragment;

    // While the loader is visible, onBackPressed does nothing. The loader is shown and hidden
    // through the ui_show_loader and ui_hide_loader broadcasts.
    private LoaderView loader;

    private View bug;
    private NabiullinaFly nabiullinaFly;
    private TextView nabiullinaRequest;
    private View nabiullinaSpeed;
    private ImageView nabiullinaIcon;
    private OfferAnimated offerAnimated;
    private VkAirshipAnimated vkAirshipAnimated;

    private View flyingImageViewContainer;
    private ImageView flyingView;
    // Holds the last teleport buy-more item created by closeTeleport, so runTeleport can dismiss
    // it before a new teleport starts.
    private BuyTeleportItem buyTeleportItem;

    private ViewGroup rootCoinContainer;

    private ImageView hintFinger;
    private View helpBubbleBuilding;
    private View helpBubbleRank;

    private CityViewController cityViewController;
    private CityInfoViewController cityInfoViewController;
    private ShopTabbarViewController mainTabbarController;
    private ShopTabbarViewController shopTabbarController;
    private StatsTabbarViewController statsTabbarController;

    private View shopContainer;
    private View statsContainer;

    private AnimationController animationController;
    private ShowAlertController showAlertController;

    // Set and cleared by the roulette fullscreen broadcasts through hideUiForRoulette. While it is
    // true, back presses are ignored and the shop close button is not shown again when a shop page
    // resumes.
    private boolean isRouletteOnFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application check fails, the layout is never set and no field is bound.
        if (!isApplicationWorkNormally()) {
            return;
        }
        setContentView(R.layout.activity_main);

        intent = getIntent();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Preloading these sounds lets the later playSound calls for taps, the x3 and x7 bonuses
        // and the bribe coin find them already loaded.
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap, R.raw.effect_moneyshop,
                R.raw.effect_x7, R.raw.effect_money);
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_coin_tap_2, R.raw.effect_coin_tap_3);

        // Registers this activity with Manager before any view reads game state. onDestroy undoes
        // it with Manager.onDestroyMainActivity.
        Manager.onCreateMainActivity(this);

        cityViewController = findViewById(R.id.layout_city_controller);
        cityViewController.setCity(Manager.getGameState().getLocalCity());

        cityInfoViewController = findViewById(R.id.city_info_panel);
        cityInfoViewController.setListener(mCityInfoListener);

        cityInfoViewController.setCity(Manager.getGameState().getLocalCity());

        mainTabbarController = findViewById(R.id.landing_tabbar);
        mainTabbarController.setOnMainScreen(true);
        mainTabbarController.setListener(mShopTabbarListener);

        shopTabbarController = findViewById(R.id.shop_tabbar);
        shopTabbarController.setListener(mShopTabbarListener);
        statsTabbarController = findViewById(R.id.stats_tabbar);
        statsTabbarController.setListener(mStatsTabbarListener);

        shopContainer = findViewById(R.id.activity_main_shop_container);
        statsContainer = findViewById(R.id.activity_main_stats_container);

        fakeBackground = findViewById(R.id.fake_background_for_alerts);
        loader = findViewById(R.id.loader);

        hintFinger = findViewById(R.id.hint_finger);
        helpBubbleBuilding = findViewById(R.id.help_bubble_building);
        helpBubbleRank = findViewById(R.id.rank_tutorial);
        helpBubbleRank.setOnClickListener(buttonClickListener);

        closeShopButton = findViewById(R.id.activity_main_shop_close_button);
        closeShopButton.setOnClickListener(buttonClickListener);

        closeStatButton = findViewById(R.id.activity_main_stats_close_button);
        closeStatButton.setOnClickListener(buttonClickListener);

        bug = findViewById(R.id.bug_virus);
        bug.setOnClickListener(buttonClickListener);

        nabiullinaIcon = findViewById(R.id.play_icon);
        nabiullinaRequest = findViewById(R.id.nabiullina_request);
        // The multiplier is truncated to an int for display, so 2.0 shows as "2" and 2.5 also
        // shows as "2". updateX2Text uses the same cast.
        int multiplier = (int) Manager.getGameDefaults().getBonusX2Multiplier();
        String multiplierString = String.valueOf(multiplier);
        nabiullinaRequest.setText(getString(R.string.king_pss_request, multiplierString));

        nabiullinaSpeed = findViewById(R.id.nabiullina_speed);
        // With this tag, clicks on the speed button take the BONUS_TAG_X2 branch of the same
        // listener that serves the flying bonus view.
        nabiullinaSpeed.setTag(BonusTag.BONUS_TAG_X2);
        nabiullinaSpeed.setOnClickListener(bonusClickListener);
        nabiullinaFly = findViewById(R.id.nabiullina_fly);

        offerAnimated = findViewById(R.id.offer_animated);
        vkAirshipAnimated = findViewById(R.id.vk_airship_animated);

        flyingImageViewContainer = findViewById(R.id.activity_main_flying_bonus_container);
        flyingView = findViewById(R.id.activity_main_flying_bonus);
        flyingView.setOnClickListener(bonusClickListener);
        // Marks the flying bonus slot as free so the first appearing bonus passes isBonusCanShow.
        flyingView.setTag(BonusTag.BONUS_TAG_NONE);

        rootCoinContainer = findViewById(R.id.root_coin);

        animationController = new AnimationController(this);

        // Play Games popups are routed into the gps_popup view only when all of these hold: the
        // user hasn't declined Play Games login, the API client exists and is connected, and there
        // is a last signed-in account. Because && short-circuits, the account is looked up only
        // after the other checks pass.
        GoogleSignInAccount account;
        if (ClickerCoreApplication.getGameHelper() != null) {
            GoogleApiClient gc = ClickerCoreApplication.getGameHelper().getApiClient();
            if (!Manager.getGeneralState().isDeclinedLoginGp() &&
                    gc != null && gc.isConnected() &&
                    (account = GoogleSignIn.getLastSignedInAccount(this)) != null) {
                Games.getGamesClient(this, account).setViewForPopups(findViewById(R.id.gps_popup));
            }
        }

        // These subscriptions go into the inherited subscription container. Tutorial events drive
        // showHint, hideHint and showHintRank, and the alerts manager's event opens the stars
        // market on top of the current shop page.
        subscription.add(Manager.getTutorialManager().getShowHintEvent().subscribe(this::showHint));
        subscription.add(Manager.getTutorialManager().getHideHintEvent().subscribe(this::hideHint));
        subscription.add(Manager.getTutorialManager().getHintRankEvent().subscribe(this::showHintRank));

        subscription.add(Manager.getAlertsManager().getOpenAddStarsEvent().subscribe(this::openAddStarsFragment));

        // The receiver below is registered for every action name in this list and unregistered in
        // onDestroy. Names with no case in its switch, such as collector_ready_changed and
        // bug_status_changed, are received and ignored.
        Common.subscribeToIntent("building_done", broadcastReceiver);
        Common.subscribeToIntent("bonus_x3_appeared", broadcastReceiver);
        Common.subscribeToIntent("bonus_x7_appeared", broadcastReceiver);
        Common.subscribeToIntent("bonus_pro_appeared", broadcastReceiver);
        Common.subscribeToIntent("bonus_bribe_appeared", broadcastReceiver);
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
        Common.subscribeToIntent("ui_show_vk_platform", broadcastReceiver);
        Common.subscribeToIntent("collector_ready_changed", broadcastReceiver);
        Common.subscribeToIntent("ui_bonus_active_changed", broadcastReceiver);
        Common.subscribeToIntent("ui_open_shop_stars", broadcastReceiver);
        Common.subscribeToIntent("ui_open_shop_buildings", broadcastReceiver);
        Common.subscribeToIntent("ui_terminal_bonus_alert", broadcastReceiver);
        Common.subscribeToIntent("ui_terminal_teleport_bonus", broadcastReceiver);
        Common.subscribeToIntent("ui_open_fragment_virus", broadcastReceiver);
        Common.subscribeToIntent("bug_status_changed", broadcastReceiver);
        Common.subscribeToIntent("ui_bug_started", broadcastReceiver);
        Common.subscribeToIntent("ui_bug_ended", broadcastReceiver);
        Common.subscribeToIntent("ui_close_shop", broadcastReceiver);
        Common.subscribeToIntent("ui_teleport_buy_more", broadcastReceiver);
        Common.subscribeToIntent("ui_show_referal_reward", broadcastReceiver);
        Common.subscribeToIntent("ui_show_referal_link", broadcastReceiver);
        Common.subscribeToIntent("ui_show_toast_after_bribe", broadcastReceiver);
        Common.subscribeToIntent("ui_coin_animated", broadcastReceiver);
        Common.subscribeToIntent("ui_open_settings", broadcastReceiver);
        Common.subscribeToIntent("ui_show_loader", broadcastReceiver);
        Common.subscribeToIntent("ui_hide_loader", broadcastReceiver);
        Common.subscribeToIntent("ui_roulette_fullscreen_on", broadcastReceiver);
        Common.subscribeToIntent("ui_roulette_fullscreen_off", broadcastReceiver);
        Common.subscribeToIntent("ui_show_main_button", broadcastReceiver);
        Common.subscribeToIntent("ui_hide_main_button", broadcastReceiver);

        getSupportFragmentManager().removeOnBackStackChangedListener(this::onReturnToMainScreen);

        // Created after the views are bound. onResume and onPause pass the activity to it on every
        // resume and pause.
        showAlertController = new ShowAlertController(this);

        // These calls bring the x2, offer, bug and VK views in line with the current state once.
        // Later changes arrive through the broadcasts handled in broadcastReceiver.
        checkX2Bonus();
        checkOffer();
        // This runs after the subscriptions above, so the ui_bug_started intent it may send is
        // addressed to a receiver that is already registered.
        checkBugAvailability();
        checkVkAvailability();

        // When the game flags the offline screen, the returning dialog is opened with the offline
        // time and state is saved at once. Otherwise an offline bonus is built from the same
        // offline time and credited without any dialog.
        if (Manager.getGameManager().isShowOfflineScreenOnStart()) {
            openReturningFragment(Manager.getGameManager().getOfflineTime());
            Manager.saveStateIfNeeded(true);
        } else {
            Manager.getGameManager().addOfflineBonus(
                    Manager.getGameManager().createOfflineBonus(
                            Manager.getGameManager().getOfflineTime()));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isApplicationWorkNormally()) {
            return;
        }

        // Runs the safe-area adjustment only from here, once the activity's window is attached.
        checkSafeArea();
    }

    // On API 28 and above, shifts the top-edge UI down by the top safe-area inset. It grows the
    // info panel's height, pads the stats container and the fake background, and moves the shop
    // close button. Each value is added to the current size or position, so a second call would
    // shift everything by the inset again.
    private void checkSafeArea() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.cityInfoViewController.getLayoutParams().height += SafeArea.getSafeAreaTop();

            LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, 0);
            spaceParams.topMargin = SafeArea.getSafeAreaTop();

            this.statsContainer.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
            this.fakeBackground.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);

            this.closeShopButton.setY(this.closeShopButton.getY() + SafeArea.getSafeAreaTop());
        }
    }

    // Picks one of three states. When x2 is active, the request views are hidden and the flying
    // banner shows the revoke time. When x2 is inactive, the reload is below zero and ads are
    // available, the request views are shown. Otherwise all of them are hidden. For example, a
    // reload of exactly 0 still counts as hidden, because the test is strict.
    private void checkX2Bonus() {
        if (Manager.getGameState().isBonusX2Active()) {
            nabiullinaSpeed.setVisibility(View.GONE);
            nabiullinaRequest.setVisibility(View.GONE);
            nabiullinaIcon.setVisibility(View.GONE);
            nabiullinaFly.show();

            updateX2Text();
        } else if (Manager.getGameState().getBonusX2Reload() < 0 && Manager.getAdsManager().checkAdsAvailability()) {
            nabiullinaSpeed.setVisibility(View.VISIBLE);
            nabiullinaRequest.setVisibility(View.VISIBLE);
            nabiullinaIcon.setVisibility(View.VISIBLE);
            nabiullinaFly.hide();
        } else {
            nabiullinaSpeed.setVisibility(View.GONE);
            nabiullinaRequest.setVisibility(View.GONE);
            nabiullinaIcon.setVisibility(View.GONE);
            nabiullinaFly.hide();
        }
    }

    // Runs on every ui_second_tick, so the offer banner appears or disappears and its timer
    // refreshes once per tick.
    private void checkOffer() {
        if (Manager.getShopManager().getActualOffer() != null) {
            offerAnimated.show();

            updateOffer();
        } else {
            offerAnimated.hide();
        }
    }

    private void checkBugAvailability() {
        if (Manager.getGameState().getBugProcessor().isActive()) {
            Common.sendIntent("ui_bug_started");
        }
    }

    private void checkVkAvailability() {
        // The VK airship is shown only when the device's default language code is "ru". It is
        // checked once in onCreate, so a language change takes effect only when the activity is
        // created again.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            vkAirshipAnimated.setVisibility(View.VISIBLE);
        } else {
            vkAirshipAnimated.setVisibility(View.GONE);
        }
    }

    // Computes the time left from the anti-cheat timer's current time to the offer's end. With at
    // least one whole day left, it shows totalDays + 1 with the matching plural, so 2 days and
    // some hours shows as "3" plus the plural for 3. Under a day, it shows hours, minutes and
    // seconds.
    private void updateOffer() {
        if (Manager.getShopManager().getActualOffer() != null) {
            IAppTimer appTimer = Manager.getAntiCheatManager().getAppTimer();
            long deltaTime = Manager.getShopManager().getActualOffer().getDateEnd();

            DateUtils.DateDiff diff = DateUtils.diffFromTo(appTimer.getActualTime(), deltaTime);
            if (diff.totalDays > 0) {
                offerAnimated.setTimer(String.format(Locale.ENGLISH, "%s %s",
                        (diff.totalDays + 1),
                        ClickerCoreApplication.getContext().getResources().getQuantityString(R.plurals.counted_days, (int) diff.totalDays + 1)));
            } else {
                offerAnimated.setTimer(diff.toHMSString());
            }
        }
    }

    // Formats getTimeToBonusX2Revoke with the standard date formatter. new Date reads that value
    // as milliseconds since the epoch. The text refreshes on every second tick while x2 is active.
    private void updateX2Text() {
        if (Manager.getGameState().isBonusX2Active()) {
            if (nabiullinaFly != null) {
                String speedUp = DateUtils.getInstance()
                        .getStandart()
                        .format(new Date(Manager.getGameState().getTimeToBonusX2Revoke()));

                int level = (int) Manager.getGameDefaults().getBonusX2Multiplier();

                nabiullinaFly.setTextSpeedUp(speedUp, level);
            }
        }

    }

    // Submits the game score to the building leaderboard only when the Play Games helper exists
    // and is signed in. It is called after each building_done broadcast.
    private void updateBuildingCountInLeaderBoard() {
        GameHelper gameHelper = ClickerCoreApplication.getGameHelper();
        if (gameHelper != null && gameHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(gameHelper.getApiClient(),
                    getString(R.string.leaderboard_building_top), Manager.getGameState().getScore());
        }
    }

    // A leaderboard screen that returns RESULT_RECONNECT_REQUIRED disconnects the game helper.
    // Every other result, VK included, is forwarded to the helper when one exists.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GameHelper gameHelper = ClickerCoreApplication.getGameHelper();
        if (requestCode == REQUEST_LEADERBOARD && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            if (gameHelper != null)
                gameHelper.disconnect();
        } else {
            if (gameHelper != null)
                gameHelper.onActivityResult(requestCode, resultCode, data);
        }

        // The VK manager turns the result into an answer. A non-null answer credits countCoins,
        // truncated to an int, as stars and sets loggedInPast, which openVkPlatform reads on the
        // next launch.
        if (requestCode == REQUEST_VK_PLATFORM) {
            VkSocialManager vkSocialManager = VkSocialManager.getInstance();
            if (vkSocialManager != null) {
                VkBaseAnswer additionalInfo = vkSocialManager.onActivityResult(requestCode, resultCode, data);
                if (additionalInfo != null) {
                    Manager.getGameManager().addStars((int) additionalInfo.countCoins);
                    Manager.getGameState().setLoggedInPast(true);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        intent = newIntent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isApplicationWorkNormally()) {
            return;
        }

        // Despite its name, isUsedCode is true when a code is present and SqbaHelper reports it as
        // not yet used, and only then is the code applied. onStart runs again on every return from
        // the background, so this check keeps the same code from being applied twice.
        if (intent.getExtras() != null) {
            String code = intent.getExtras().getString("sqba_current_bonus_code");
            boolean isUsedCode = code != null && !SqbaHelper.getInstanse().isUsedCode(code);
            if (isUsedCode) {
                SqbaHelper.getInstanse().useCurrentCode(code);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Back is ignored during fullscreen roulette or while the loader shows. Otherwise the tutorial
    // resets and one back-stack entry is popped if any exists.
    @Override
    public void onBackPressed() {
        if (isRouletteOnFullScreen) {
            return;
        }

        if (loader.getVisibility() == View.VISIBLE) {
            return;
        }

        Manager.getTutorialManager().reset();

        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            popBackStack();
        }

        // popBackStack is asynchronous, so a container that is emptying is still visible at this
        // check. A press that closes the last page therefore ends here and does not also raise the
        // exit prompt.
        if (!isOnMainScreen()) {
            return;
        }

        // Exit needs confirmation. Only the alert's success callback reaches the default back
        // handling, which finishes the activity; a failure does nothing.
        Manager.getAlertsManager().showBackPress(getFragmentManager(), new Block<Void>() {
            @Override public void onSuccess(Void argument) {
                MainActivity.super.onBackPressed();
            }

            @Override public void onFail(Exception error) {
            }
        });
    }

    // Only the two container views count. Dialog fragments and the settings overlay don't affect
    // the result.
    private boolean isOnMainScreen() {
        if (shopContainer.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (statsContainer.getVisibility() == View.VISIBLE) {
            return false;
        }

        return true;
    }

    // A true argument hides the UI: the flag is set first, then the close button, the building
    // bubble and the shop tab bar are hidden. False restores only the close button and the tab
    // bar; the building bubble comes back through showHint.
    private void hideUiForRoulette(boolean show) {
        if (show) {
            isRouletteOnFullScreen = true;

            closeShopButton.setVisibility(View.GONE);
            helpBubbleBuilding.setVisibility(View.GONE);
            shopTabbarController.setVisibility(View.GONE);
        } else {
            closeShopButton.setVisibility(View.VISIBLE);
            shopTabbarController.setVisibility(View.VISIBLE);

            isRouletteOnFullScreen = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isApplicationWorkNormally()) {
            return;
        }

        // Restarts the periodic work that onPause stopped. isPaused is cleared before
        // Manager.onResume runs.
        if (cityInfoViewController != null) {
            cityInfoViewController.resumeUpdates();
        }

        if (cityViewController != null) {
            cityViewController.onResume();
        }

        isPaused = false;

        shopTabbarController.onResume();
        mainTabbarController.onResume();

        showAlertController.onResumeActivity(this);

        Manager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isApplicationWorkNormally()) {
            return;
        }

        if (cityInfoViewController != null) {
            cityInfoViewController.stopUpdates();
        }

        if (cityViewController != null) {
            cityViewController.onPause();
        }

        // Pauses the alert controller before isPaused is set. The tab bars are paused to match the
        // onResume calls.
        showAlertController.onPauseActivity(this);

        isPaused = true;

        shopTabbarController.onPause();
        mainTabbarController.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isApplicationWorkNormally()) {
            return;
        }

        // Every stop forces a local save and then a save to the server, so state survives the
        // process being killed in the background.
        Manager.saveStateIfNeeded(true);

        Manager.getGeneralManager().saveToServer();
    }

    @Override
    protected void onDestroy() {
        // When the application check failed, no field was bound, so only the superclass teardown
        // runs.
        if (!isApplicationWorkNormally()) {
            super.onDestroy();
            return;
        }

        if (cityViewController != null) {
            cityViewController.onDestroy();
        }

        // Detaches the listeners only if the fragments still point at this activity's listeners,
        // so a surviving fragment will not call back into a destroyed activity. The receiver is
        // unregistered before super.onDestroy.
        if (shopFragment != null && shopFragment.getListener() == shopFragmentListener) {
            shopFragment.setListener(null);
        }

        if (statsFragment != null && statsFragment.getListener() == statsFragmentListener) {
            statsFragment.setListener(null);
        }

        Manager.onDestroyMainActivity();
        Common.unsubcribeFromIntent(broadcastReceiver);
        super.onDestroy();
    }

    // region ------------------------------------------------ Fragments ------------------------------------------------

    private void setShopFragment(BaseShopFragment newFragment) {
        // The tutorial resets even when the request is rejected by the checks below.
        Manager.getTutorialManager().reset();

        if (!isCanStartFragments()) {
            return;
        }

        if (newFragment == null) {
            return;
        }

        // The container is shown and the menu button hidden before the commit. The page is added,
        // not replaced, with a back-stack entry. commitAllowingStateLoss keeps a commit made after
        // state saving from throwing.
        shopContainer.setVisibility(View.VISIBLE);

        shopFragment = newFragment;
        shopFragment.setListener(shopFragmentListener);
        cityInfoViewController.setMenuButtonVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_main_shop_fragment_container, shopFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    // With no current shop page, this falls back to setShopFragment. Otherwise it pops the current
    // entry and replaces it, so the back stack keeps one shop entry rather than growing with each
    // tab switch. The old page's destroy callback then sees shopFragment != fragment and leaves
    // the container open.
    private void replaceShopFragment(BaseShopFragment newFragment) {
        Manager.getTutorialManager().reset();

        if (!isCanStartFragments()) {
            return;
        }

        if (shopFragment == null) {
            setShopFragment(newFragment);
            return;
        }

        if (newFragment == null) {
            return;
        }

        popBackStack();

        shopFragment = newFragment;
        shopFragment.setListener(shopFragmentListener);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_shop_fragment_container, shopFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    // Mirrors setShopFragment for the stats container and statsFragmentListener.
    private void setStatsFragment(BaseFragment newFragment) {
        Manager.getTutorialManager().reset();

        if (!isCanStartFragments()) {
            return;
        }

        if (newFragment == null) {
            return;
        }

        statsContainer.setVisibility(View.VISIBLE);

        statsFragment = newFragment;
        statsFragment.setListener(statsFragmentListener);
        cityInfoViewController.setMenuButtonVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.activity_main_stats_fragment_container, statsFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    // Mirrors replaceShopFragment for stats pages: it pops the current entry, then replaces it.
    private void replaceStatsFragment(BaseFragment newFragment) {
        Manager.getTutorialManager().reset();

        if (!isCanStartFragments()) {
            return;
        }

        if (statsFragment == null) {
            setStatsFragment(newFragment);
            return;
        }

        if (newFragment == null) {
            return;
        }

        popBackStack();

        statsFragment = newFragment;
        statsFragment.setListener(statsFragmentListener);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_main_stats_fragment_container, statsFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    // The shop kind is captured when the stars market opens, so the detach listener can rebuild
    // that page with replaceShopFragment and show the tab bar again. With no shop page open, no
    // detach listener is set. The tab bar is hidden after the add, while the market shows.
    private void openAddStarsFragment(AddStarsInfo addStarsInfo) {
        AddStarsMarketFragment fragment = new AddStarsMarketFragment(addStarsInfo.getStarsAmount(), addStarsInfo.getCallback());

        if (shopFragment != null) {
            final int shopKind = shopFragment.getShopKind();

            // Once the stars market closes, reopen the shop page that was shown before it
            fragment.setDetachListener(() -> {
                shopTabbarController.setVisibility(View.VISIBLE);
                // A shop kind outside these four cases reopens nothing, though the tab bar is
                // still made visible.
                switch (shopKind) {
                    case BaseShopFragment.ENUM_SHOP_KIND_BUILDINGS_SHOP:
                        replaceShopFragment(new ShopBuildingFragment());
                        break;
                    case BaseShopFragment.ENUM_SHOP_KIND_POWERUPS_SHOP:
                        replaceShopFragment(new ShopArtifactsFragment());
                        break;
                    case BaseShopFragment.ENUM_SHOP_KIND_ROULETTE_SHOP:
                        replaceShopFragment(new ShopRouletteFragment());
                        break;
                    case BaseShopFragment.ENUM_SHOP_KIND_MARKET_SHOP:
                        replaceShopFragment(new ShopMarketFragment());
                        break;
                }
            });
        }

        setShopFragment(fragment);

        shopTabbarController.setVisibility(View.GONE);
    }

    // Once the fragment manager has saved its state, the removal is dropped, not deferred.
    private void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    // Like removeFragment, this pop is skipped entirely once state has been saved.
    private void popBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    // Each open first hides the close buttons and the menu button through openDialogFragment. Any
    // previous instance is removed in the same transaction before the new one is shown, and
    // closing runs closeDialogFragment to restore the buttons.
    private void openReturningFragment(long offlineTime) {
        openDialogFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (returningFragment != null) {
            ft.remove(returningFragment);
        }

        returningFragment = new ReturningFragment(offlineTime);
        returningFragment.setOnClose(this::closeDialogFragment);
        returningFragment.show(ft, "Returning");
    }

    // Opened by the ui_open_fragment_virus broadcast, with the same remove-then-show pattern as
    // the returning dialog.
    private void openVirusFragment() {
        openDialogFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (virusFragment != null) {
            ft.remove(virusFragment);
        }

        virusFragment = new VirusFragment();
        virusFragment.setOnClose(this::closeDialogFragment);
        virusFragment.show(ft, "Virus");
    }

    // Opened when the flying bribe bonus is tapped, with the same remove-then-show pattern.
    private void openBribeFragment() {
        openDialogFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (bribeFragment != null) {
            ft.remove(bribeFragment);
        }

        bribeFragment = new BribeFragment();
        bribeFragment.setOnClose(this::closeDialogFragment);
        bribeFragment.show(ft, "Bribe");
    }

    // Settings doesn't use openDialogFragment. It shows the fake background behind the dialog and
    // hides it again when the dialog closes.
    private void openSettingsFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (settingsFragment != null) {
            ft.remove(settingsFragment);
        }

        settingsFragment = new SettingsFragment();
        settingsFragment.setOnClose(() -> {
            fakeBackground.setVisibility(View.GONE);
        });
        settingsFragment.show(ft, "Settings");

        fakeBackground.setVisibility(View.VISIBLE);
    }

    // Close buttons are made INVISIBLE rather than GONE so the layout doesn't shift. The
    // ui_hide_main_button broadcast also calls this method.
    private void openDialogFragment() {
        Manager.getTutorialManager().reset();

        if (statsContainer.getVisibility() == View.VISIBLE) {
            closeStatButton.setVisibility(View.INVISIBLE);
        }

        if (shopContainer.getVisibility() == View.VISIBLE) {
            closeShopButton.setVisibility(View.INVISIBLE);
        }

        cityInfoViewController.setMenuButtonVisibility(View.GONE);
    }

    // The menu button is first shown, then hidden again if either container is visible. For
    // example, with the shop open the menu button ends up GONE and the shop close button VISIBLE.
    // The ui_show_main_button broadcast also calls this method.
    private void closeDialogFragment() {
        cityInfoViewController.setMenuButtonVisibility(View.VISIBLE);

        if (statsContainer.getVisibility() == View.VISIBLE) {
            closeStatButton.setVisibility(View.VISIBLE);
            cityInfoViewController.setMenuButtonVisibility(View.GONE);
        }

        if (shopContainer.getVisibility() == View.VISIBLE) {
            closeShopButton.setVisibility(View.VISIBLE);
            cityInfoViewController.setMenuButtonVisibility(View.GONE);
        }
    }

    // The button hides at once. Popping the entry and removing the fragment destroys its view, and
    // shopFragmentListener then clears shopFragment and hides the container. The close button, the
    // ui_close_shop broadcast and a tap on the already-open shop tab all use this method.
    private void closeShop() {
        closeShopButton.setVisibility(View.INVISIBLE);

        if (shopFragment == null) {
            return;
        }

        popBackStack();
        removeFragment(shopFragment);
    }

    // Needs a signed-in Play Games helper. The intent is started only when some activity can
    // handle it, and a SecurityException from building it is shown as a generic error toast.
    private void openLeaderboard() {
        Manager.getTutorialManager().reset();

        GameHelper gameHelper = ClickerCoreApplication.getGameHelper();
        if (gameHelper != null && gameHelper.isSignedIn()) {
            try {
                Intent leaderboardIntent = Games.Leaderboards.getLeaderboardIntent(
                        ClickerCoreApplication.getGameHelper().getApiClient(), getString(R.string.leaderboard_building_top));
                if (leaderboardIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(leaderboardIntent, REQUEST_LEADERBOARD);
                } else {
                    Toast.makeText(this, R.string.common_error_wrong, Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {
                Toast.makeText(this, R.string.common_error_wrong, Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, R.string.no_auth_play_game, Toast.LENGTH_SHORT).show();
        }
    }

    // Follows the same sign-in, resolve and SecurityException handling as openLeaderboard, but for
    // the achievements screen.
    private void openPlayGameAchievements() {
        Manager.getTutorialManager().reset();

        GameHelper gameHelper = ClickerCoreApplication.getGameHelper();
        if (gameHelper != null && gameHelper.isSignedIn()) {
            try {
                Intent achievementsIntent = Games.Achievements.getAchievementsIntent(ClickerCoreApplication.getGameHelper().getApiClient());
                if (achievementsIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(achievementsIntent, REQUEST_ACHIEVEMENTS);
                } else {
                    Toast.makeText(this, R.string.common_error_wrong, Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {
                Toast.makeText(this, R.string.common_error_wrong, Toast.LENGTH_SHORT).show();
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, R.string.no_auth_play_game, Toast.LENGTH_SHORT).show();
        }
    }

    // Passes isPaused along, so the alerts manager knows whether the activity is in the foreground
    // when the terminal bonus alert is requested.
    private void showTerminalBonusAlert(double totalBonus) {
        Manager.getAlertsManager().showTerminalBonusAlert(getSupportFragmentManager(), totalBonus, isPaused);
    }

    // endregion

    // region ------------------------------------------------ Tutorial ------------------------------------------------

    private void showHint(TutorialManager.HintType type) {
        // While the finger hint is visible, any other hint request is ignored until hideHint runs.
        if (hintFinger.getVisibility() == View.VISIBLE) {
            return;
        }

        switch (type) {
            // The finger hint appears only on the main screen, loops its idle animation and hides
            // the building bubble.
            case CONSOLE:
                if (!isOnMainScreen()) {
                    return;
                }

                hintFinger.setVisibility(View.VISIBLE);
                hintFinger.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hint_finger_idle));
                helpBubbleBuilding.setVisibility(View.INVISIBLE);
                break;
            // The building hints hide the finger, then show the bubble only when no container is
            // open.
            case NEXT_BUILDING: {
                hintFinger.setVisibility(View.INVISIBLE);

                if (!isOnMainScreen()) {
                    return;
                }

                helpBubbleBuilding.setVisibility(View.VISIBLE);
                break;
            }
            case LAST_BUILDING: {
                hintFinger.setVisibility(View.INVISIBLE);

                if (!isOnMainScreen()) {
                    return;
                }

                helpBubbleBuilding.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    // clearAnimation stops the idle loop that showHint started on the finger.
    private void hideHint(Void v) {
        hintFinger.setVisibility(View.INVISIBLE);
        hintFinger.clearAnimation();

        helpBubbleBuilding.setVisibility(View.INVISIBLE);
    }

    // The rank bubble is shown only on the main screen. Tapping it hides it and marks the tutorial
    // as shown.
    private void showHintRank(Void v) {
        if (isOnMainScreen()) {
            helpBubbleRank.setVisibility(View.VISIBLE);
        } else {
            helpBubbleRank.setVisibility(View.INVISIBLE);
        }
    }

    // endregion

    // region ------------------------------------------------ Bonus ------------------------------------------------
    /**
     * Checks whether a flying bonus may appear now.
     *
     * @return true if no shop or stats fragment is open, no other bonus is flying and the activity isn't paused
     */
    public boolean isBonusCanShow() {
        if (shopFragment != null) {
            return false;
        }

        if (statsFragment != null) {
            return false;
        }

        // A null tag is treated as free, like BONUS_TAG_NONE.
        if (flyingView.getTag() != null && !flyingView.getTag().equals(BonusTag.BONUS_TAG_NONE)) {
            return false;
        }

        return !isPaused;
    }

    // While the bug processor is active, a locked image is shown, and a tap sends the bonus flying
    // to the bug instead of granting it.
    private void bonusX7Appeared() {
        if (!isBonusCanShow()) {
            return;
        }

        if (!Manager.getGameState().getBugProcessor().isActive()) {
            flyingView.setImageResource(R.drawable.bonus_x7);
        } else {
            flyingView.setImageResource(R.drawable.bonus_x7_locked);
        }
        flyingView.setClickable(true);
        flyingView.setTag(BonusTag.BONUS_TAG_X7);
        animationController.runBonusAnimationOnView(flyingView, flyingImageViewContainer);
    }

    // Follows the same locked-image rule as the x7 bonus.
    private void bonusX3Appeared() {
        if (!isBonusCanShow()) {
            return;
        }

        if (!Manager.getGameState().getBugProcessor().isActive()) {
            flyingView.setImageResource(R.drawable.bonus_x3);
        } else {
            flyingView.setImageResource(R.drawable.bonus_x3_locked);
        }
        flyingView.setClickable(true);
        flyingView.setTag(BonusTag.BONUS_TAG_X3);
        animationController.runBonusAnimationOnView(flyingView, flyingImageViewContainer);
    }

    // Besides the usual checks, it needs the subscription to be available. A running animation is
    // cleared before the new one starts.
    private void bonusProAppeared() {
        if (!isBonusCanShow()) {
            return;
        }

        if (!Manager.getGameState().isSubscriptionAvailable()) {
            return;
        }

        flyingView.setImageResource(R.drawable.bonus_subscribe);
        flyingView.setClickable(true);
        flyingView.setTag(BonusTag.BONUS_TAG_PRO);
        flyingView.clearAnimation();
        animationController.runBonusAnimationOnView(flyingView, flyingImageViewContainer);
    }

    // Shows the bribe image in the bonus slot. A tap opens the bribe dialog.
    private void bonusBribeAppeared() {
        if (!isBonusCanShow()) {
            return;
        }

        flyingView.setImageResource(R.drawable.bonus_bride);
        flyingView.setTag(BonusTag.BONUS_TAG_BRIBE);

        animationController.runBonusAnimationOnView(flyingView, flyingImageViewContainer);
    }

    // Builds a custom toast from the bribe layout, with the amount formatted through Common and
    // the bitcoin label, placed 76 pixels above the bottom edge. An IllegalStateException from
    // inflating or showing it is only logged.
    private void showToastBribe(double bribe) {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.bribe_toast,
                    findViewById(R.id.custom_toast_container));

            TextView text = layout.findViewById(R.id.bribe_message);
            text.setText(getString(R.string.taked_bribe, Common.coolPeopleStringWithFormat(new People(bribe), Manager.getGameManager().lengthInChars(bribe)), getString(R.string.bitcoin)));

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 76);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    // Dismisses a pending buy-more item, then shows the Teleport dialog through the framework
    // fragment manager, passing the duration in milliseconds as its "duration" argument.
    public void runTeleport(long duration) {
        if (buyTeleportItem != null) {
            buyTeleportItem.dismiss();
        }

        Teleport bonusTeleport = new Teleport();
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putLong("duration", duration);

        bonusTeleport.setArguments(bundle);
        bonusTeleport.show(ft, "Teleport");
    }

    // Adds a new buy-more item to the alert container with a back-stack entry. The local copy
    // makes the delayed task dismiss this same item even if buyTeleportItem is replaced. After 10
    // seconds the item is dismissed only when the activity is not paused.
    public void closeTeleport() {
        BuyTeleportItem offer = buyTeleportItem = new BuyTeleportItem();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.for_alert, buyTeleportItem).addToBackStack(null).commitAllowingStateLoss();
        new Handler().postDelayed(() -> {
            if (!isPaused) {
                offer.dismiss();
            }
        }, TimeUnit.SECONDS.toMillis(10));
    }

    // endregion

    // region ------------------------------------------------ Broadcast Receiver ------------------------------------------------

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing intent or action is ignored. The switch below handles the action names
            // subscribed in onCreate.
            if (intent == null) {
                return;
            }

            String name = intent.getAction();
            if (name == null) {
                return;
            }

            switch (name) {
                case "building_done": {
                    int buildingId = intent.getIntExtra(Building.INTENT_KEY, 0);

                    // A building_done without the building extra reads as id 0 and is ignored.
                    if(buildingId == 0) {
                        return;
                    }

                    cityViewController.getStreetViewController().onBuildingDone(buildingId);
                    updateBuildingCountInLeaderBoard();
                    break;
                }

                case "bonus_x3_appeared":
                    bonusX3Appeared();
                    break;

                case "ui_roulette_fullscreen_on":
                    hideUiForRoulette(true);
                    break;

                case "ui_roulette_fullscreen_off":
                    hideUiForRoulette(false);
                    break;

                case "bonus_x7_appeared":
                    bonusX7Appeared();
                    break;

                case "bonus_pro_appeared":
                    bonusProAppeared();
                    break;

                case "bonus_bribe_appeared":
                    bonusBribeAppeared();
                    break;

                case "ui_second_tick":
                    updateX2Text();
                    checkOffer();
                    break;

                case "ui_bonus_active_changed":
                    checkX2Bonus();
                    break;

                case "ui_open_shop_stars":
                    // The stars shop opens only when the stats container is not visible.
                    if (statsContainer.getVisibility() != View.VISIBLE) {
                        shopTabbarController.onShopClick();
                    }
                    break;

                case "ui_open_shop_buildings": {
                    int cityNumber = intent.getIntExtra(Building.INTENT_KEY, 0);
                    // City numbers above 1 are shifted down by two, and 0 and 1 pass through
                    // unchanged. For example, 3 maps to 1, 2 maps to 0, and 1 stays 1.
                    int number = cityNumber > 1 ? cityNumber - 2 : cityNumber;
                    shopTabbarController.onBuildingClick(number);
                    break;
                }

                case "ui_terminal_bonus_alert":
                    double bonus = intent.getDoubleExtra("totalBonus", 0);
                    showTerminalBonusAlert(bonus);
                    break;

                case "ui_terminal_teleport_bonus":
                    // The fallback duration is evaluated before the extra is read, so the terminal
                    // bonus list must have at least three entries even when the intent carries a
                    // duration.
                    Long millis = intent.getLongExtra("duration", (long) Manager.getEntityManager().getTerminalHashBonuses().get(2).getPower());
                    runTeleport(millis);
                    break;

                case "ui_open_fragment_virus":
                    openVirusFragment();
                    break;

                case "ui_bug_started":
                    // The bug view changes only when the processor's state agrees with the event.
                    if (Manager.getGameState().getBugProcessor().isActive()) {
                        bug.setVisibility(View.VISIBLE);
                    }
                    break;

                case "ui_bug_ended":
                    if (!Manager.getGameState().getBugProcessor().isActive()) {
                        bug.setVisibility(View.GONE);
                    }
                    break;

                case "ui_close_shop":
                    closeShop();
                    break;

                case "ui_teleport_buy_more":
                    closeTeleport();
                    break;

                case "ui_show_vk_platform":
                    openVkPlatform();
                    break;

                case "ui_show_referal_reward":
                    // Without a "reward" extra, the game defaults' referral reward is shown.
                    int reward = intent.getIntExtra("reward", Manager.getGameDefaults().getReferalReward());
                    Manager.getAlertsManager().showReferalsReward(getFragmentManager(), reward);
                    break;

                case "ui_show_referal_link":
                    Manager.getAlertsManager().showReferalsAlert(getFragmentManager());
                    break;

                case "ui_show_toast_after_bribe":
                    // A missing bribe extra shows 0.
                    double bribe = intent.getDoubleExtra("bribe", 0);
                    showToastBribe(bribe);
                    break;

                case "ui_coin_animated":
                    animationController.runCoinAnimationOnView(rootCoinContainer);
                    break;

                case "ui_open_settings":
                    openSettingsFragment();
                    break;

                case "ui_show_loader":
                    loader.setLoaderState(LoaderView.LOADER_STATE_SHOWED);
                    break;

                case "ui_hide_loader":
                    loader.setLoaderState(LoaderView.LOADER_STATE_HIDED);
                    break;

                case "ui_show_main_button":
                    closeDialogFragment();
                    break;

                case "ui_hide_main_button":
                    openDialogFragment();
                    break;

            }
        }
    };

    // endregion

    // region ------------------------------------------------ ShopTabbar ------------------------------------------------

    private BaseFragment.BaseFragmentListener shopFragmentListener = new BaseFragment.BaseFragmentListener() {
        @Override
        public void onFragmentViewResumed(BaseFragment fragment) {
            // The close button stays hidden while the roulette is fullscreen.
            if (!isRouletteOnFullScreen) {
                closeShopButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFragmentViewPaused(BaseFragment fragment) {
            closeShopButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFragmentViewDestroyed(BaseFragment fragment) {
            // Nothing is done while the activity is finishing or can't run fragment transactions,
            // so shopFragment and the container are left as they are.
            if (isFinishing()
                    || !isCanStartFragments()) {
                return;
            }

            try {
                // If the removal throws IllegalStateException, the rest of the cleanup is skipped.
                removeFragment(fragment);
            } catch (IllegalStateException ex) {
                Log.d(LOG_TAG, ex.getMessage(), ex);
                return;
            }

            if (fragment != null) {
                if (fragment.getListener() == this) {
                    fragment.setListener(null);
                }
            }

            // A page that was already replaced doesn't close the container, because shopFragment
            // points at its successor.
            if (shopFragment != fragment) {
                return;
            }

            shopFragment = null;

            // The menu button comes back only when no stats page is open either.
            if (statsFragment == null) {
                cityInfoViewController.setMenuButtonVisibility(View.VISIBLE);
            }

            shopContainer.setVisibility(View.GONE);

            onReturnToMainScreen();
        }
    };

    private ShopTabbarViewController.TabbarViewControllerListener mShopTabbarListener = new ShopTabbarViewController.TabbarViewControllerListener() {
        // Both the main-screen and the shop tab bars share this listener. A tap on the main bar
        // adds a new page. A tap on the shop bar replaces the page, or closes the shop when that
        // kind is already open. The tab selection is set at the end in every case, even after a
        // close.
        @Override
        public void onBuildingSelected(ShopTabbarViewController controller, int currentCityIndex) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
            if (controller == MainActivity.this.mainTabbarController) {
                ShopBuildingFragment buildingsFragment = new ShopBuildingFragment();
                MainActivity.this.setShopFragment(buildingsFragment);
                // The commit is asynchronous, so the start position is set before the fragment's
                // views are created.
                buildingsFragment.setStartPosition(currentCityIndex);

            } else if (controller == MainActivity.this.shopTabbarController) {
                if (MainActivity.this.shopFragment == null || MainActivity.this.shopFragment.getShopKind() != BaseShopFragment.ENUM_SHOP_KIND_BUILDINGS_SHOP) {
                    ShopBuildingFragment buildingsFragment = new ShopBuildingFragment();
                    MainActivity.this.replaceShopFragment(buildingsFragment);
                    buildingsFragment.setStartPosition(currentCityIndex);
                } else {
                    MainActivity.this.closeShop();
                }
            }
            MainActivity.this.shopTabbarController.setTabSelection(ShopTabbarViewController.ENUM_SELECTION_BUILDINGS);
        }

        @Override
        public void onPowerupsSelected(ShopTabbarViewController controller) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
            if (controller == MainActivity.this.mainTabbarController) {
                ShopArtifactsFragment artifactFragment = new ShopArtifactsFragment();
                MainActivity.this.setShopFragment(artifactFragment);
            } else if (controller == MainActivity.this.shopTabbarController) {
                if (MainActivity.this.shopFragment == null || MainActivity.this.shopFragment.getShopKind() != BaseShopFragment.ENUM_SHOP_KIND_POWERUPS_SHOP) {
                    ShopArtifactsFragment artifactFragment = new ShopArtifactsFragment();
                    MainActivity.this.replaceShopFragment(artifactFragment);
                } else {
                    MainActivity.this.closeShop();
                }
            }
            MainActivity.this.shopTabbarController.setTabSelection(ShopTabbarViewController.ENUM_SELECTION_POWERUPS);
        }

        @Override
        public void onShopSelected(ShopTabbarViewController controller) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
            if (controller == MainActivity.this.mainTabbarController) {
                ShopMarketFragment storeFragment = new ShopMarketFragment();
                MainActivity.this.setShopFragment(storeFragment);
            } else if (controller == MainActivity.this.shopTabbarController) {
                if (MainActivity.this.shopFragment == null || MainActivity.this.shopFragment.getShopKind() != BaseShopFragment.ENUM_SHOP_KIND_MARKET_SHOP) {
                    ShopMarketFragment storeFragment = new ShopMarketFragment();
                    MainActivity.this.replaceShopFragment(storeFragment);
                } else {
                    MainActivity.this.closeShop();
                }
            }
            MainActivity.this.shopTabbarController.setTabSelection(ShopTabbarViewController.ENUM_SELECTION_SHOP);
        }

        @Override
        public void onRouletteSelected(ShopTabbarViewController controller) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
            if (controller == MainActivity.this.mainTabbarController) {
                ShopRouletteFragment rouletteFragment = new ShopRouletteFragment();
                MainActivity.this.setShopFragment(rouletteFragment);
            } else if (controller == MainActivity.this.shopTabbarController) {
                if (MainActivity.this.shopFragment == null || MainActivity.this.shopFragment.getShopKind() != BaseShopFragment.ENUM_SHOP_KIND_ROULETTE_SHOP) {
                    ShopRouletteFragment rouletteFragment = new ShopRouletteFragment();
                    MainActivity.this.replaceShopFragment(rouletteFragment);
                } else {
                    MainActivity.this.closeShop();
                }
            }
            MainActivity.this.shopTabbarController.setTabSelection(ShopTabbarViewController.ENUM_SELECTION_ROULETTE);
        }
    };

    // Broadcasts ui_stars_updated whenever a shop or stats page closes back to the main screen.
    private void onReturnToMainScreen() {
        Common.sendIntent("ui_stars_updated");
    }

    // endregion

    // region ------------------------------------------------ StatsTabbar ------------------------------------------------

    private BaseFragment.BaseFragmentListener statsFragmentListener = new BaseFragment.BaseFragmentListener() {
        @Override
        public void onFragmentViewResumed(BaseFragment fragment) {
            closeStatButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFragmentViewPaused(BaseFragment fragment) {
            closeStatButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFragmentViewDestroyed(BaseFragment fragment) {
            // Follows the same guards and ordering as the shop listener. Here the fragment is
            // dereferenced without a null check.
            if (isFinishing()
                    || !isCanStartFragments()) {
                return;
            }

            try {
                removeFragment(fragment);
            } catch (IllegalStateException ex) {
                Log.d(LOG_TAG, ex.getMessage(), ex);
                return;
            }

            if (fragment.getListener() == this) {
                fragment.setListener(null);
            }

            if (statsFragment != fragment) {
                return;
            }

            statsFragment = null;

            // The menu button comes back only when no shop page is open either.
            if (shopFragment == null) {
                cityInfoViewController.setMenuButtonVisibility(View.VISIBLE);
            }

            statsContainer.setVisibility(View.GONE);

            onReturnToMainScreen();
        }
    };

    // Switching stats tabs always replaces the current page; this bar has no close-on-reselect
    // toggle.
    private StatsTabbarViewController.TabbarViewControllerListener mStatsTabbarListener = new StatsTabbarViewController.TabbarViewControllerListener() {

        @Override
        public void onTournamentSelected(StatsTabbarViewController controller) {
            TournamentStatsFragment tournamentStatsFragment = new TournamentStatsFragment();
            MainActivity.this.replaceStatsFragment(tournamentStatsFragment);
            MainActivity.this.statsTabbarController.setTabSelection(StatsTabbarViewController.ENUM_SELECTION_TOURNAMENT);
        }

        @Override
        public void onAchievementSelected(StatsTabbarViewController controller) {
            AchievementsFragment achievementFragment = new AchievementsFragment();
            MainActivity.this.replaceStatsFragment(achievementFragment);
            MainActivity.this.statsTabbarController.setTabSelection(StatsTabbarViewController.ENUM_SELECTION_ACHIEVEMENTS);
        }
    };

    // endregion

    // region ------------------------------------------------ CityInfo ------------------------------------------------

    private CityInfoViewController.CityInfoViewControllerListener mCityInfoListener = new CityInfoViewController.CityInfoViewControllerListener() {
        @Override
        public void showStatsRequest() {
            // The info panel's stats request always opens the tournament page through
            // setStatsFragment and selects its tab.
            TournamentStatsFragment statsFragment = new TournamentStatsFragment();
            MainActivity.this.setStatsFragment(statsFragment);
            MainActivity.this.statsTabbarController.setTabSelection(StatsTabbarViewController.ENUM_SELECTION_TOURNAMENT);
        }
    };

    // endregion

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

            if (view == closeShopButton) {
                closeShop();
            } else if (view == closeStatButton) {
                // The stats close button hides at once; statsFragmentListener then clears
                // statsFragment and hides the container.
                closeStatButton.setVisibility(View.INVISIBLE);

                if (statsFragment == null) {
                    return;
                }

                popBackStack();
                removeFragment(statsFragment);
            } else if (view == helpBubbleRank) {
                helpBubbleRank.setVisibility(View.GONE);
                Manager.getGameManager().setTutorialShowed();
            }

            // After any click handled here, a rate dialog opens when the rate-request time has
            // reached zero or less.
            if (Manager.getGameState().getTimeToRateRequestAppearance() <= 0) {
                RateDialog rateDialog = new RateDialog(MainActivity.this);
                rateDialog.show();
            }
        }
    };

    private View.OnClickListener bonusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object object = view.getTag();
            // Views without a BonusTag are ignored.
            if (!(object instanceof BonusTag)) {
                return;
            }

            BonusTag tag = (BonusTag) object;
            switch (tag) {
                case BONUS_TAG_X2:
                    // An active IAP subscription grants x2 directly. Otherwise a rewarded ad must
                    // finish: success grants the bonus and sends an analytics event, while cancel
                    // and failure only log.
                    if (Manager.getGameState().isActiveSubscriptionIap()) {
                        Manager.getGameManager().takeBonusX2();
                    } else {
                        Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {
                            @Override
                            public void onCancel() {
                                Log.i(LOG_TAG, "Advertisement was cancelled");
                            }

                            @Override
                            public void onSuccess(Void argument) {
                                Manager.getGameManager().takeBonusX2();

                                Manager.getAnalyticsManager().sendAdsViewFromX2();
                                Log.i(LOG_TAG, "Advertisement was succeed");
                            }

                            @Override
                            public void onFail(Exception error) {
                                Log.i(LOG_TAG, "Advertisement was failed");
                            }
                        });
                    }
                    break;

                case BONUS_TAG_PRO:
                    Manager.getGameManager().takeBonusPro();
                    flyingView.clearAnimation();
                    break;

                case BONUS_TAG_X3:
                    // With the bug active, the bonus flies to the bug and is not granted;
                    // otherwise it is taken and the animation cleared. The sound plays either way.
                    if (Manager.getGameState().getBugProcessor().isActive()) {
                        animationController.runBonusFlyToBugAnimationOnView(flyingView, bug);
                    } else {
                        Manager.getGameManager().takeBonusX3();
                        flyingView.clearAnimation();
                    }

                    SoundPlayer.getPlayer().playSound(R.raw.effect_x7);
                    break;

                case BONUS_TAG_X7:
                    // Follows the same bug rule as the x3 bonus.
                    if (Manager.getGameState().getBugProcessor().isActive()) {
                        animationController.runBonusFlyToBugAnimationOnView(flyingView, bug);
                    } else {
                        Manager.getGameManager().takeBonusX7();
                        flyingView.clearAnimation();
                    }

                    SoundPlayer.getPlayer().playSound(R.raw.effect_x7);
                    break;

                case BONUS_TAG_BRIBE:
                    // A bribe tap plays a coin sound and opens the bribe dialog; no bonus is taken
                    // here.
                    SoundPlayer.getPlayer().playSound(R.raw.effect_coin_tap_3);

                    flyingView.clearAnimation();
                    openBribeFragment();
                    break;

                default:
                    break;
            }
        }
    };

    private void openVkPlatform() {
        Manager.getTutorialManager().reset();

        // init must run before getInstance below. The input is filled with rewards, group ids and
        // share text from the game defaults for the current lang_id. The result comes back in
        // onActivityResult under REQUEST_VK_PLATFORM.
        VkSocialManager.init(this);

        VkBaseInput vkBaseInput = new VkBaseInput();
        // loggedInPast is set in onActivityResult after a successful VK answer.
        if (Manager.getGameState().isLoggedInPast()) {
            vkBaseInput.setLoggedInPast(true);
        }
        vkBaseInput.setMoneyForConnect(Manager.getGameDefaults().getVkMoneyForConnection());
        vkBaseInput.setMoneyForInviteFriend(Manager.getGameDefaults().getVkMoneyForInviteFriend());
        vkBaseInput.setMoneyForJoinGameGroup(Manager.getGameDefaults().getVkMoneyForJoinInGroup());
        vkBaseInput.setIdGameGroup(Manager.getGameDefaults().getVkIdGameGroup());
        vkBaseInput.setOtherGroups(Manager.getGameDefaults().getVkIdOtherGroups());
        vkBaseInput.setMoneyForShareOnWall(Manager.getGameDefaults().getVkMoneyForShareOnWell());
        vkBaseInput.setMessageShareOnWall(Manager.getGameDefaults().socialTextOfKind("share_vk_text", getString(R.string.lang_id)));
        vkBaseInput.setShareLink(Manager.getGameDefaults().getSocialLink(getString(R.string.lang_id)));
        vkBaseInput.setTypeMoney("drug");
        vkBaseInput.setCropBackgroundImage(false);

        VkSocialManager.getInstance().setVkBaseInput(vkBaseInput);
        VkSocialManager.getInstance().showActivity(this, REQUEST_VK_PLATFORM);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TutorialManager.HintType type = Manager.getTutorialManager().getCurrentType();

        // Any touch while the console hint is current resets the tutorial before the event reaches
        // the views.
        if (type == TutorialManager.HintType.CONSOLE) {
            Manager.getTutorialManager().reset();
        }
        return super.dispatchTouchEvent(event);
    }
}
