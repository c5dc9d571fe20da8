/*
 * Drives a four-tab shop bar (buildings, powerups, shop, roulette): taps become calls on a
 * TabbarViewControllerListener, and each tab carries a badge computed from the game state held by
 * Manager. onResume subscribes to the per-second UI tick and to artifact-change broadcasts and
 * refreshes every badge at once. After that, each tick refreshes all four badges, while an
 * artifact change refreshes only the powerups badge. onPause unsubscribes the receiver, so each
 * onResume needs a matching onPause. Views are looked up in onFinishInflate, so the bar has to be
 * inflated from a layout before any other method runs.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.utils.DateUtils;

import java.util.Date;

public class ShopTabbarViewController extends LinearLayout {
    /**
     * Values for setTabSelection; each one selects exactly one of the four buttons.
     */
    public static final int ENUM_SELECTION_BUILDINGS = 0;
    public static final int ENUM_SELECTION_POWERUPS = 1;
    public static final int ENUM_SELECTION_SHOP = 2;
    public static final int ENUM_SELECTION_ROULETTE = 3;

    private View mBuildingsButton;
    private View mPowerupsButton;
    private View mShopButton;
    private View mRouletteButton;
    private View rouletteAnim;
    private View rouletteIcon;

    private TextView buildingsButtonShieldTextView;
    private TextView powerupButtonShieldTextView;
    private TextView shopButtonShieldTextView;
    private TextView rouletteButtonShieldTextView;
    private TextView rouletteButtonTimerTextView;

    /**
     * When true, the roulette tab swaps its static icon for a frame animation while charges are
     * available; it needs to be set before onResume to affect the first refresh.
     */
    private boolean onMainScreen;

    private TabbarViewControllerListener mListener;
    public void setListener(TabbarViewControllerListener listener) {
        mListener = listener;
    }

    public void setOnMainScreen(boolean onMainScreen) {
        this.onMainScreen = onMainScreen;
    }

    private View.OnClickListener mButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBuildingsButton) {
                // The tab selects no particular building, so -1 is passed as the identifier.
                onBuildingClick(-1);
            } else if (v == mPowerupsButton) {
                onPowerupsClick();
            } else if (v == mShopButton) {
                onShopClick();
            } else if (v == mRouletteButton) {
                onRouletteClick();
            }
        }
    };

    /**
     * Highlights the touched button only while the finger is down. On release the highlight is
     * cleared and the click is fired from here. Returning true keeps the event from the view's own
     * touch handling, so the click fires once.
     */
    private View.OnTouchListener onTouchListener = (view, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setViewSelected(view, true);
        }

        if(event.getAction() == MotionEvent.ACTION_UP) {
            setViewSelected(view,false);
            view.performClick();
        }
        return true;
    };

    public ShopTabbarViewController(Context context) {
        this(context, null);
    }

    public ShopTabbarViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShopTabbarViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBuildingsButton = findViewById(R.id.layout_tabbar_build);
        // The touch listener consumes each event and calls performClick on release, which reaches
        // this click listener.
        mBuildingsButton.setOnClickListener(mButtonsClickListener);
        mBuildingsButton.setOnTouchListener(onTouchListener);
        buildingsButtonShieldTextView = (TextView) findViewById(R.id.layout_tabbar_build_shield_text);

        mPowerupsButton = findViewById(R.id.layout_tabbar_powerup);
        mPowerupsButton.setOnClickListener(mButtonsClickListener);
        mPowerupsButton.setOnTouchListener(onTouchListener);
        powerupButtonShieldTextView = (TextView) findViewById(R.id.layout_tabbar_powerup_shield_text);

        mShopButton = findViewById(R.id.layout_tabbar_shop);
        mShopButton.setOnClickListener(mButtonsClickListener);
        mShopButton.setOnTouchListener(onTouchListener);
        shopButtonShieldTextView = (TextView) findViewById(R.id.layout_tabbar_shop_text);

        mRouletteButton = findViewById(R.id.layout_tabbar_roulette);
        mRouletteButton.setOnClickListener(mButtonsClickListener);
        mRouletteButton.setOnTouchListener(onTouchListener);
        rouletteButtonShieldTextView = (TextView) findViewById(R.id.layout_tabbar_roulette_shield_text);
        rouletteButtonTimerTextView = (TextView) findViewById(R.id.layout_tabbar_roulette_timer_text);

        rouletteIcon = findViewById(R.id.layout_tabbar_roulette_icon);
        rouletteAnim = findViewById(R.id.layout_tabbar_roulette_animate_container);
    }

    private void updateBuildings() {
        int buildingsUpgradableCount = 0;
        for (Building b : Manager.getGameState().getBuildings()) {
            // Counts buildings whose upgrade price is at most the people total: with 500 people
            // and prices of 200, 500 and 600, the badge shows 2.
            if (Manager.getGameState().getPeopleTotal().getValue() >= b.getUpgradePrice().getValue()) {
                buildingsUpgradableCount++;
            }
        }

        // With no upgradable building the badge is hidden rather than showing 0.
        if (buildingsUpgradableCount < 1) {
            buildingsButtonShieldTextView.setVisibility(INVISIBLE);
        } else {
            buildingsButtonShieldTextView.setVisibility(VISIBLE);
            String title = Long.toString(buildingsUpgradableCount);
            buildingsButtonShieldTextView.setText(title);
        }
    }

    private void updateShop() {
        // One active sale is enough for the exclamation badge; it never shows a count.
        if (checkShopCounterReady()) {
            shopButtonShieldTextView.setVisibility(VISIBLE);
            shopButtonShieldTextView.setText("!");
        } else {
            shopButtonShieldTextView.setVisibility(INVISIBLE);
        }
    }

    private boolean checkShopCounterReady() {
        // Returns at the first item with an active sale, so the scan can stop early.
        for (ShopItem item : Manager.getEntityManager().getAllShopItems()) {
            if (item.isSaleActive()) {
                return true;
            }
        }
        return false;
    }

    private void updateArtifacts() {
        int powerUpsReadyCount = 0;
        for (Artifact artifact : Manager.getGameState().getAvailableArtifacts()) {
            // Counts artifacts with a positive price strictly below the people total: with 100
            // people, prices of 100 and 0 don't count but 99 does. Unlike the buildings count, an
            // exact match is excluded.
            if (Manager.getGameState().getPeopleTotal().getValue() - artifact.getPeoplePrice().getValue() > 0.0 && artifact.getPeoplePrice().getValue() > 0.0) {
                powerUpsReadyCount++;
            }
        }

        if (powerUpsReadyCount < 1) {
            powerupButtonShieldTextView.setVisibility(INVISIBLE);
        } else {
            powerupButtonShieldTextView.setVisibility(VISIBLE);
            powerupButtonShieldTextView.setText(String.valueOf(powerUpsReadyCount));
        }
    }

    private void updateRoulette() {
        int chargesAmount = Manager.getFortuneState().getChargesAmount();
        rouletteButtonShieldTextView.setText(String.valueOf(chargesAmount));
        // The time to the next charge is formatted as a Date with the shared standard formatter;
        // both texts are set even when one of them is hidden below.
        rouletteButtonTimerTextView.setText(DateUtils.getInstance().getStandart().format(new Date(Manager.getFortuneState().getTimeToNextCharge())));

        // With charges, the count badge replaces the timer; with none, the timer shows the wait
        // until the next charge.
        if (chargesAmount > 0) {
            rouletteButtonShieldTextView.setVisibility(VISIBLE);
            rouletteButtonTimerTextView.setVisibility(INVISIBLE);

            // Only on the main screen is the icon swapped for a frame animation; the background is
            // cast to AnimationDrawable, so roulette_idle has to be an animation-list drawable.
            if (onMainScreen) {
                rouletteIcon.setVisibility(GONE);
                rouletteAnim.setVisibility(VISIBLE);
                rouletteAnim.setBackgroundResource(R.drawable.roulette_idle);
                AnimationDrawable frameAnimation = (AnimationDrawable) rouletteAnim.getBackground();
                frameAnimation.start();
            }
        } else {
            rouletteButtonShieldTextView.setVisibility(INVISIBLE);
            rouletteButtonTimerTextView.setVisibility(VISIBLE);

            if (onMainScreen) {
                rouletteIcon.setVisibility(VISIBLE);
                rouletteAnim.setVisibility(GONE);

                // The animation is stopped only if a background was ever set; the view is GONE
                // either way.
                if (rouletteAnim.getBackground() != null) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) rouletteAnim.getBackground();
                    frameAnimation.stop();
                }
            }
        }

        if (onMainScreen && chargesAmount > 0) {
            rouletteAnim.setBackgroundResource(R.drawable.roulette_idle);
            AnimationDrawable frameAnimation = (AnimationDrawable) rouletteAnim.getBackground();
            frameAnimation.start();
        }
    }

    /**
     * Forwards to the listener and does nothing without one; because it is public, callers can
     * pass a real building identifier instead of the -1 the tab uses.
     */
    public void onBuildingClick(int buildingId) {
        if (mListener != null) {
            mListener.onBuildingSelected(this, buildingId);
        }
    }

    public void onPowerupsClick() {
        if (mListener != null) {
            mListener.onPowerupsSelected(this);
        }
    }

    public void onRouletteClick() {
        if (mListener == null) {
            return;
        }
        mListener.onRouletteSelected(this);
    }

    public void onShopClick() {
        if (mListener == null) {
            return;
        }
        mListener.onShopSelected(this);
    }

    /**
     * Selects only v while pressed; with pressed false every button is deselected, including the
     * tab chosen by setTabSelection.
     */
    public void setViewSelected(View v, boolean pressed) {

        mBuildingsButton.setSelected(v == mBuildingsButton && pressed);

        mPowerupsButton.setSelected(v == mPowerupsButton && pressed);

        mShopButton.setSelected(v == mShopButton && pressed);

        mRouletteButton.setSelected(v == mRouletteButton && pressed);
    }

    /**
     * A value outside 0 to 3 leaves no tab selected.
     */
    public void setTabSelection(int selection) {
        mBuildingsButton.setSelected(selection == ENUM_SELECTION_BUILDINGS);
        mPowerupsButton.setSelected(selection == ENUM_SELECTION_POWERUPS);
        mShopButton.setSelected(selection == ENUM_SELECTION_SHOP);
        mRouletteButton.setSelected(selection == ENUM_SELECTION_ROULETTE);
    }

    public void onResume() {
        // Subscribes before the immediate refresh, so the badges are current at once and then
        // follow each tick.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
        Common.subscribeToIntent("ui_available_artifacts_changed", broadcastReceiver);

        updateBuildings();
        updateShop();
        updateArtifacts();
        updateRoulette();
    }

    public void onPause() {
        // Releases the receiver registered for both actions in onResume.
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            switch (intent.getAction()) {
                // Each tick recomputes all four badges, which also advances the roulette timer
                // text every second.
                case "ui_second_tick": {
                    updateBuildings();
                    updateArtifacts();
                    updateShop();
                    updateRoulette();
                }
                break;
                // A change in the artifact list affects only the powerups badge.
                case "ui_available_artifacts_changed": {
                    updateArtifacts();
                }
                break;
            }
        }
    };

    /**
     * Implemented by the host to react to tab taps; onBuildingSelected receives -1 when the
     * buildings tab itself is tapped.
     */
    public static interface TabbarViewControllerListener {
        void onBuildingSelected(ShopTabbarViewController viewController, int buildingIdentifier);
        void onPowerupsSelected(ShopTabbarViewController viewController);
        void onShopSelected(ShopTabbarViewController viewController);
        void onRouletteSelected(ShopTabbarViewController viewController);
    }
}
