/*
 * Shows the gold league place as a compound view: a value, a countdown to the daily league update
 * time and a button that collects the place reward. prepare sets updateCalendar to the next
 * occurrence of the configured HH:mm in GMT. updateLeagueTimeLeft re-runs on every ui_second_tick
 * broadcast while the view is attached. It rolls the target forward past the current time, shows
 * the time left on a disabled button, and when at most a second remains it enables collection and
 * bumps the league recalc id. collectPlaceReward disables the button, takes the reward through the
 * meta manager, refreshes the countdown and broadcasts tournament_reward_changed.
 */
package com.torromex.rupee.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.utils.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TournamentGoldView extends RelativeLayout {
    /**
     * Below this many minutes, the countdown switches from a clock to a "< 5 minutes" style text.
     */
    private static final int LESS_THEN_MINUTES = 5;
    private View divider;
    private TextView textView;
    private TextView button;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions share one receiver and are told apart by the action string, so an
            // intent without an action would throw here.
            if (intent.getAction().equals("ui_second_tick")) {
                updateLeagueTimeLeft();
            } else if (intent.getAction().equals("take_gold_place_league_reward")) {
                collectPlaceReward();
            }
        }
    };

    public TournamentGoldView(Context context) {
        super(context);
        init();
    }

    public TournamentGoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TournamentGoldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_league_gold_place, this);
        divider = findViewById(R.id.divider);
        button = findViewById(R.id.take_gold_reward_button);
        textView = findViewById(R.id.league_gold_value);
        // The button starts in the enabled state stored in the meta state. prepare must run before
        // updateLeagueTimeLeft, which reads updateCalendar.
        button.setEnabled(Manager.getMetaState().isCanTakeGoldReward());
        prepare();
        updateLeagueTimeLeft();
    }

    private Calendar updateCalendar;

    private void prepare() {
        String defaultTime = Manager.getGameDefaults().getLeagueUpdateTime();
        // The time must be "HH:mm": a missing colon throws ArrayIndexOutOfBoundsException and
        // non-digits throw NumberFormatException. For example, "03:00" gives hours 3 and minutes
        // 0.
        String[] time = defaultTime.split(":");
        int hours = Integer.parseInt(time[0]);
        int minutes = Integer.parseInt(time[1]);

        TimeZone tzUTC = TimeZone.getTimeZone("GMT");

        Calendar currentCalendar = new GregorianCalendar();

        updateCalendar = new GregorianCalendar();
        // The zone is switched to GMT before the fields are set, so the hour and minute mean that
        // time today in GMT.
        updateCalendar.setTimeZone(tzUTC);
        updateCalendar.set(Calendar.HOUR_OF_DAY, hours);
        updateCalendar.set(Calendar.MINUTE, minutes);
        updateCalendar.set(Calendar.SECOND, 0);
        updateCalendar.set(Calendar.MILLISECOND, 0);

        // If today's update time has already passed, the target moves to tomorrow.
        if (updateCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis() < 0)
            updateCalendar.add(Calendar.DAY_OF_YEAR, 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribed while attached, so a removed view neither ticks nor collects.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
        Common.subscribeToIntent("take_gold_place_league_reward", broadcastReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        Common.unsubcribeFromIntent(broadcastReceiver);
        super.onDetachedFromWindow();
    }

    public void hideDivider(boolean hide) {
        divider.setVisibility(hide ? GONE : VISIBLE);
    }

    public void hideButton(boolean hide) {button.setVisibility(hide ? GONE : VISIBLE);}

    public void setValue(People value) {
        textView.setText((Common.coolPeopleStringWithFormat(
                value, value.getValue() >= 1000 ? "##0.00" : value.getValue() >= 1 ? "##0.000" : "0.0000")));
    }

    public void paintValue(boolean forTournamentReward) {
        // The text is white for the tournament reward and the farm_works colour otherwise.
        textView.setTextColor(forTournamentReward ? getRootView().getResources().getColor(R.color.white) :
                getRootView().getResources().getColor(R.color.farm_works) );
    }

    private void updateLeagueTimeLeft() {

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        // The loop steps one day at a time until the target is not in the past, so after a long
        // gap it catches up over several days. A difference of exactly zero stops the loop.
        while ((updateCalendar.getTimeInMillis() - calendar.getTimeInMillis()) < 0)
        {
            updateCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long timeTo = updateCalendar.getTimeInMillis() - calendar.getTimeInMillis();
        // Stores today's date as the last time on every call, which means once per tick.
        Manager.getMetaState().setLastTime(DateUtils.getInstance().getOnlyDate().format(System.currentTimeMillis()));

        // The cast applies before the division. This stays within int range while the target is at
        // most about a day away. Example: 3,725,000 ms gives 3725 s, shown as 01:02:05.
        int totalSecs = (int) timeTo / 1000;
        if (totalSecs < 0) {
            return;
        }
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;

        String timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

        // For example, 00:04:59 shows the "< 5" text with the plural form for 5 instead of the
        // clock.
        if (hours < 1 && minutes < LESS_THEN_MINUTES) {
            timeString = String.format(Locale.getDefault(), "< %d %s", LESS_THEN_MINUTES,
                    getResources().getQuantityString(R.plurals.counted_minutes, LESS_THEN_MINUTES));
        }

        // In the last second before the update, collection opens and the recalc id goes up. Once
        // the button is enabled, later ticks leave its collect label alone, because the countdown
        // text is written only while the button is disabled.
        if (timeTo <= 1000) {
            button.setEnabled(true);
            button.setText(ClickerCoreApplication.getContext().getString(R.string.stats_tournament_reward_gold_collect));
            int calcId = Manager.getMetaState().getCurrentLeagueRecalcId();
            Manager.getMetaState().setCurrentLeagueRecalcId(calcId + 1);
        } else if (!button.isEnabled()) {
            button.setText(timeString);
        }
    }

    public void collectPlaceReward() {
        // Disabling the button first lets the updateLeagueTimeLeft call below write the countdown
        // back onto it.
        button.setEnabled(false);
        Manager.getMetaManager().takeLeagueGoldReward();
        updateLeagueTimeLeft(); //эта строка для немедленного обновления времени

        Common.sendIntent("tournament_reward_changed");
    }
}
