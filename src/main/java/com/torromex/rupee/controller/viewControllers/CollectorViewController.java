/*
 * Shows a building's collector as an overlay: while the collector fills, it shows a countdown and
 * fades in a progress image, and once it is ready it shows the collected amount and becomes
 * clickable so a tap takes the items. setBuilding and onAttachedToWindow force a full refresh, and
 * checkTimer() without arguments redraws only the countdown unless readiness has changed since the
 * last draw. The ready field holds the state last drawn, so the ready and not-ready visuals are
 * switched only on a change or on a forced refresh.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.game.entities.city.Collector;

import java.util.Locale;

public class CollectorViewController extends FrameLayout {
    /**
     * Building whose collector is shown; while it is null, every check hides the view.
     */
    private Building building = null;

    private TextView counterTextView;
    private ImageView imageProgress;

    /**
     * True while the ready visuals are shown; it is compared with the collector's state to detect
     * a change in either direction.
     */
    private boolean ready = false;

    public CollectorViewController(Context context) {
        super(context);
        init();
    }

    public CollectorViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollectorViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_collector, this);
        imageProgress = (ImageView) findViewById(R.id.image_progress);
        counterTextView = (TextView) findViewById(R.id.layout_collector_counter_text_view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // setOnClickListener makes a view clickable, so clickability is switched off again right
        // after it; only checkTimer turns it back on, once the collector is ready.
        setOnClickListener(onClickListener);
        setClickable(false);
        checkTimer(true);
    }

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(Building building) {
        this.building = building;
        // Visible only for a built building (level above 0) that has a collector; checkTimer(true)
        // then redraws the state from scratch.
        if (building != null && building.getCollector() != null && building.getLevel() > 0) {
            checkTimer(true);
            setVisibility(VISIBLE);
            if(!isInLayout()) {
                requestLayout();
            }
        } else setVisibility(INVISIBLE);
    }

    public void checkTimer() {
        checkTimer(false);
    }

    public void checkTimer(boolean force) {
        // Hides the view for a missing or unbuilt building, for one being upgraded, and for a
        // collector of level 0 or below.
        if (building == null || building.getLevel() <= 0 || building.isUpgrading() || building.getCollector() == null || building.getCollector().getLevel() <= 0) {
            // Building doesn't have an active collector
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        Collector collector = building.getCollector();
        // Check if ready to take
        if (collector.isReady() && force || collector.isReady() && !ready) {
            setClickable(true);
            String title = Common.coolPeopleStringWithFormat(new People(collector.getItemsCount()), "+#.# ");
            counterTextView.setText(String.format("%s %s", title, getContext().getString(R.string.bitcoin)));
            imageProgress.setImageResource(R.drawable.city_collector_people_full);
            imageProgress.setAlpha(1f);
            ready = true;
            return;
        } else if (force || ready && !collector.isReady()) {
            setClickable(false);
            imageProgress.setImageResource(R.drawable.city_collector_people_progress);
            imageProgress.setAlpha(0f);
            ready = false;
        }

        // Time to ready is in milliseconds, and a negative value draws no countdown. Example:
        // 3725000 ms gives 3725 s, so hours = 1, minutes = (3725 % 3600) / 60 = 2 and seconds = 5,
        // shown as 1:02:05; 125 s shows as 2:05.
        int seconds = (int) collector.getTimeToReady() / 1000;
        if (seconds < 0) {
            return;
        }

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        String secondsTimeFormat;
        if (hours > 0) {
            secondsTimeFormat = "%d:%02d:%02d";
            secondsTimeFormat = String.format(Locale.getDefault(), secondsTimeFormat, hours, minutes, seconds);
        } else {
            secondsTimeFormat = "%d:%02d";
            secondsTimeFormat = String.format(Locale.getDefault(), secondsTimeFormat, minutes, seconds);
        }

        // While ready, the item count set above stays in place of the countdown.
        if (ready) {
            return;
        }

        counterTextView.setText(secondsTimeFormat);
        // partReady is used directly as the alpha, so the image fades in as the collector fills.
        imageProgress.setAlpha((float) collector.partReady());
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (building == null || building.getCollector() == null)
                return;

            Collector collector = building.getCollector();
            // Collects the items; the non-forced check below then switches back to the progress
            // visuals if the collector no longer reports ready.
            collector.take();

            Bundle buildingData = new Bundle();
            buildingData.putInt(Building.INTENT_KEY, building.getIdentifier());

            if (collector.getKind() != Collector.COLLECTOR_KIND_PEOPLE) {
                collector.getKind();
            }

            checkTimer();
        }
    };
}
