/*
 * Top panel of the city screen. It wraps a CityGeneralInfo and adds a star count, a reward badge,
 * and statistic, star-shop and settings buttons. It subscribes to reward and tick actions itself
 * and forwards resumeUpdates and stopUpdates to the nested info view, so one pair of calls
 * controls both subscriptions. Taps play a tap sound loaded in the constructor, then either call
 * the listener for stats or send an open request through Common. Children are found in
 * onFinishInflate, so setCity, setMenuButtonVisibility, showSettings and updateStars need
 * inflation to be finished.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.City;
import com.torromex.sound.SoundPlayer;

/**
 * Used by City view.
 * Purpose of this view controller is to provide basic information about the city
 * **/

public class CityInfoViewController extends RelativeLayout {

    private CityGeneralInfo cityGeneralInfo;

    private View statisticButton;
    private View crystalContainer;
    private TextView crystalTextView;
    private View notificatorContainer;
    private TextView notificatorTextView;
    private View settingsButton;
    private View buttonContainer;

    private CityInfoViewControllerListener listener;

    public interface  CityInfoViewControllerListener {
        void showStatsRequest();
    }

    public void setListener(CityInfoViewControllerListener listener){
        this.listener = listener;
    }

    /**
     * The other constructors delegate here, so every construction path loads the tap sound, except
     * in the editor preview.
     */
    public CityInfoViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(isInEditMode()){
            return;
        }

        SoundPlayer.getPlayer().loadSounds(
                R.raw.effect_tap
        );
    }

    public void setMenuButtonVisibility(int visibility){
        buttonContainer.setVisibility(visibility);
    }

    public void setCity(City city){

        // cityGeneralInfo is a child found at inflation, so this needs onFinishInflate to have
        // run.
        cityGeneralInfo.setCity(city);

        updateNotificatorStatus();
    }



    public CityInfoViewController(Context context) {
        this(context, null);
    }

    public CityInfoViewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(isInEditMode()){
            return;
        }

        statisticButton = findViewById(R.id.layout_city_info_panel_statistic_button);
        notificatorContainer = findViewById(R.id.layout_city_info_notificator_container);
        notificatorTextView = (TextView)findViewById(R.id.layout_city_info_notificator_text);
        notificatorTextView = (TextView)findViewById(R.id.layout_city_info_notificator_text);
        crystalContainer = findViewById(R.id.layout_city_info_crystal_container);
        crystalContainer.setOnClickListener(crystalButtonListener);
        crystalTextView = (TextView)findViewById(R.id.layout_city_info_panel_crystal_text);
        settingsButton = findViewById(R.id.layout_city_settings);
        settingsButton.setOnClickListener(settingsButtonListener);
        buttonContainer = findViewById(R.id.layout_city_info_panel_button_container);
        cityGeneralInfo = (CityGeneralInfo) findViewById(R.id.city_general_info);


        // The badge is computed from meta state at inflation, before any action arrives.
        updateNotificatorStatus();



        statisticButton.setOnClickListener(statisticButtonListener);
    }


    // All broadcast event
    private BroadcastReceiver mAllMessagesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent or action is dropped here, since switching on a null string would
            // throw.
            if(intent == null || intent.getAction() == null){
                return;
            }

            switch (intent.getAction()){
                // A reward change and each second tick both recompute the badge, so reward
                // availability that changes over time shows up within a tick.
                case "tournament_reward_changed":
                case "ui_second_tick":
                    updateNotificatorStatus();
                    break;
                case "ui_stars_updated":
                    updateStars();
                    break;
                default:
                    break;
            }

        }
    };

    public void resumeUpdates() {
        Common.subscribeToIntent("tournament_reward_changed", mAllMessagesBroadcastReceiver);
        Common.subscribeToIntent("ui_second_tick", mAllMessagesBroadcastReceiver);
        cityGeneralInfo.resumeUpdates();
    }

    public void stopUpdates() {
        Common.unsubcribeFromIntent(mAllMessagesBroadcastReceiver);
        cityGeneralInfo.stopUpdates();
    }



    /**
     * Counts the crystal reward when it is takeable with a positive amount. It counts the gold
     * reward when it is takeable, the player's league is below the gold minimum and the last
     * recalculation value is non-zero. E.g. both true gives "2", and neither hides the badge.
     */
    private void updateNotificatorStatus() {

        // Number of rewards that can be taken
        int rewardCount = 0;

        if (Manager.getMetaState().isCanTakeCrystalReward() &&
                Manager.getMetaState().getLeagueCrystalsReward() > 0) {
            rewardCount++;
        }

        if (Manager.getMetaState().isCanTakeGoldReward() &&
                Manager.getMetaState().getPlayerLeague()  < Manager.getGameDefaults().getGoldRewardMinimumLeague() &&
                Manager.getMetaState().getLastLeagueRecalcGoldRewardGet() != 0) {
            rewardCount++;
        }


        if (rewardCount > 0){
            notificatorContainer.setVisibility(VISIBLE);
            if (rewardCount > 9) {
                notificatorTextView.setText("!");
            } else {
                notificatorTextView.setText(String.valueOf(rewardCount));
            }
        } else {
            // INVISIBLE keeps the badge's layout space, so the panel does not shift when it hides.
            notificatorContainer.setVisibility(INVISIBLE);
        }

    }

    public void showSettings(boolean visible){
        // GONE, unlike INVISIBLE, also removes the button's layout space.
        settingsButton.setVisibility(visible ? VISIBLE : GONE);
    }


    /**
     * Reads stars from the global game state, not from the city passed to setCity.
     */
    public void updateStars() {
        crystalTextView.setText(Manager.getGameState().getStars());
    }

    private OnClickListener statisticButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

            if(listener != null){
                listener.showStatsRequest();
            }
        }
    };

    private OnClickListener crystalButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

            // The shop request is sent only while a listener is set, though the listener itself is
            // not called.
            if(listener != null){
                Common.sendIntent("ui_open_shop_stars");
            }
        }
    };

    private OnClickListener settingsButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

            // As with the crystal button, the settings request goes out only while a listener is
            // set.
            if(listener != null){
                Common.sendIntent("ui_open_settings");
            }
        }
    };
}
