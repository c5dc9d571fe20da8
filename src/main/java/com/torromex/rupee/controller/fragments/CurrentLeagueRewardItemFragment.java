/*
 * Shows the player's current league with its crystal reward and a countdown to the next daily
 * league update. The view is filled from the arguments. prepare then works out the next update
 * moment in GMT and subscribes to a once-a-second broadcast that redraws the timer; onDestroy
 * unsubscribes. Tapping the card collects the reward when the meta state allows it, then refreshes
 * the buttons and the timer. Inside the last second, the countdown raises the league recalc id
 * instead of redrawing the label.
 */
package com.torromex.rupee.controller.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.utils.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CurrentLeagueRewardItemFragment extends Fragment {
    private TextView leagueTitle;
    private TextView rewardTextView;
    private TextView leagueTimer;

    private View readyRewardButton;
    private View notReadyRewardButton;

    private String titleText;
    private int rewardValue;
    /**
     * Next league update moment. prepare sets it, and updateLeagueTimeLeft moves it forward a day
     * at a time.
     */
    private Calendar updateCalendar;

    private View leftLaurel;
    private View rightLaurel;
    private View leagueRewardsPlate;
    private View getLeagueRewardsDescLast;
    /**
     * Below this many minutes, with under an hour left, the timer shows a fixed "less than" label.
     */
    private static final int LESS_THEN_MINUTES = 5;

    /**
     * Fired by the ui_second_tick broadcast, so the timer refreshes on each tick.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateLeagueTimeLeft();
        }
    };

    /**
     * A fragment recreated through this constructor gets its title and reward back from its
     * arguments.
     */
    public CurrentLeagueRewardItemFragment () {}

    /**
     * The values also go into the arguments, so a fragment recreated through the no-argument
     * constructor can restore them.
     */
    public CurrentLeagueRewardItemFragment (String titleText, int rewardValue) {
        this.titleText = titleText;
        this.rewardValue = rewardValue;
        Bundle arguments = new Bundle();
        arguments.putString("title", titleText);
        arguments.putInt("reward", rewardValue);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments take priority over the fields, because a recreated fragment has only the
        // arguments.
        View view = inflater.inflate(R.layout.league_reward_current_fragment, null);
        if (getArguments() != null) {
            titleText = getArguments().getString("title");
            rewardValue = getArguments().getInt("reward");
        }

        readyRewardButton = view.findViewById(R.id.league_stars_reward_is_ready);
        notReadyRewardButton = view.findViewById(R.id.league_stars_reward_not_ready);
        leagueTitle = view.findViewById(R.id.league_title);
        rewardTextView = view.findViewById(R.id.league_stars_reward_value);
        leagueTimer = view.findViewById(R.id.league_stars_reward_timer);

        leagueTitle.setText(titleText);
        rewardTextView.setText(String.valueOf(rewardValue));
        view.setOnClickListener(view1 -> collectLeagueReward());
        // Chooses which of the two reward buttons is visible; hideMainViews may later hide both.
        setReadyButton(Manager.getMetaState().isCanTakeCrystalReward());

        leftLaurel = view.findViewById(R.id.left_laurel);
        rightLaurel = view.findViewById(R.id.right_laurel);
        leagueRewardsPlate = view.findViewById(R.id.league_reward_plate);
        getLeagueRewardsDescLast = view.findViewById(R.id.league_reward_desc_last);
        // Must run after the views are looked up, since it draws into leagueTimer at once.
        prepare();
        boolean playerUnderTop = false;
        // A zero reward marks a player outside the rewarded places. The decorations and buttons
        // then become INVISIBLE, keeping their space, and the last-place description is shown.
        if (rewardValue == 0) {
        	playerUnderTop = true;
		}
        hideMainViews(playerUnderTop);
        return view;
    }

    private void hideMainViews(boolean playerUnderTop) {
        leftLaurel.setVisibility(playerUnderTop ? View.INVISIBLE : View.VISIBLE);
        rightLaurel.setVisibility(playerUnderTop ? View.INVISIBLE : View.VISIBLE);
        leagueRewardsPlate.setVisibility(playerUnderTop ? View.INVISIBLE : View.VISIBLE);
        // With a reward, the buttons keep what setReadyButton chose.
        readyRewardButton.setVisibility(playerUnderTop ? View.INVISIBLE : readyRewardButton.getVisibility());
        notReadyRewardButton.setVisibility(playerUnderTop ? View.INVISIBLE : notReadyRewardButton.getVisibility());
        getLeagueRewardsDescLast.setVisibility(playerUnderTop ? View.VISIBLE : View.GONE);
    }

    private void collectLeagueReward() {
        // Acts only when a reward is pending: it takes the reward, re-reads the flag for the
        // buttons, redraws the timer and broadcasts that the reward changed.
        if (Manager.getMetaState().isCanTakeCrystalReward()) {
            Manager.getMetaManager().takeLeagueCrystalsReward();
            setReadyButton(Manager.getMetaState().isCanTakeCrystalReward());
            updateLeagueTimeLeft();
            Common.sendIntent("tournament_reward_changed");
        }
    }

    private void prepare() {
        String leagueUpdateTime = Manager.getGameDefaults().getLeagueUpdateTime();

        // The update time is read as hour:minute. parseInt is applied to both parts, so a value
        // without a colon, or with parts that are not numbers, throws.
        String[] timeComponents = leagueUpdateTime.split(":");

        int updateHour = Integer.parseInt(timeComponents[0]);
        int updateMinute = Integer.parseInt(timeComponents[1]);

        // The hour and minute are set in GMT on today's date, and the target becomes tomorrow if
        // that moment has passed. Example: update time 00:00 and now 22:30 GMT; today's 00:00 is
        // past, so the target is the next midnight GMT.
        final TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar currentCalendar = new GregorianCalendar();
        updateCalendar = new GregorianCalendar();

        updateCalendar.setTimeZone(timeZone);

        updateCalendar.set(Calendar.HOUR_OF_DAY, updateHour);
        updateCalendar.set(Calendar.MINUTE, updateMinute);
        updateCalendar.set(Calendar.SECOND, 0);
        updateCalendar.set(Calendar.MILLISECOND, 0);

        if (updateCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis() < 0) {
            updateCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        updateLeagueTimeLeft();
        // Subscribed here and released in onDestroy.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
    }

    private void setReadyButton(boolean enabled) {
        readyRewardButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        notReadyRewardButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Common.unsubcribeFromIntent(broadcastReceiver);
    }

    @SuppressLint("SetTextI18n")
    private void updateLeagueTimeLeft() {
        Calendar currentTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        // Once the target passes, it moves forward a day at a time until it lies ahead again.
        while (updateCalendar.getTimeInMillis() - currentTime.getTimeInMillis() < 0) {
            updateCalendar.add(Calendar.DAY_OF_YEAR,    1);
        }

        long leagueTimeLeft = updateCalendar.getTimeInMillis() - currentTime.getTimeInMillis();

        // Today's date is stored in the meta state on each tick.
        Manager.getMetaState().setLastTime(DateUtils.getInstance().getOnlyDate().format(System.currentTimeMillis()));

        int elapsedTime = (int) leagueTimeLeft / 1000;
        if (elapsedTime < 0) return;

        // Example: 5385 s left gives 1 h, 29 min, 45 s, shown as 01:29:45. With 299 s left it is 0
        // h and 4 min, so the label becomes the fixed under-five-minutes text.
        int countingHours = elapsedTime / 3600;
        int countingMinutes = (elapsedTime % 3600) / 60;
        int countingSeconds = (elapsedTime % 3600) % 60;
        String time = String.format(Locale.getDefault(),"%02d:%02d:%02d", countingHours, countingMinutes, countingSeconds);

        if (countingHours < 1 && countingMinutes < LESS_THEN_MINUTES) {
            time =  String.format(Locale.getDefault(),"< %d %s",
                    LESS_THEN_MINUTES, ClickerCoreApplication.getContext().getResources().getQuantityString(R.plurals.counted_minutes, LESS_THEN_MINUTES));
        }

        // Each tick that finds one second or less left raises the league recalc id by one and
        // leaves the label as it was.
        if (leagueTimeLeft <= 1000) {
            Manager.getMetaState().setCurrentLeagueRecalcId(Manager.getMetaState().getCurrentLeagueRecalcId() + 1);
            return;
        }

        leagueTimer.setText(time);
    }
}
