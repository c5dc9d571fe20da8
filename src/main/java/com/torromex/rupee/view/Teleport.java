/*
 * Runs a full-screen, non-cancelable teleport dialog and, when the clock animation ends, adds
 * people to the game state: the current per-second rate times the duration divided by the current
 * boost multiplier. The duration, in seconds, comes from the arguments and falls back to the power
 * of terminal hash bonus 1. onCreateView turns that duration into one pluralized time label for
 * both the in-progress and finished panels, and it registers update as the clock's end listener.
 * update swaps the panels and posts a close three seconds later. onPause dismisses the dialog and
 * sets isPause, which stops that delayed close from running.
 */
package com.torromex.rupee.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;

import java.util.concurrent.TimeUnit;

public class Teleport extends DialogFragment {
    public static final String TAG = "TeleportDialog";

    private View processTeleporting;
    private View afterTeleporting;

    /**
     * Set in onPause and cleared in onResume, and read by the delayed callback in update, so a
     * close that fires after a pause does not broadcast.
     */
    private boolean isPause = false;

    private long duration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        setCancelable(false);

        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle. The fallback bonus power is cast to long, which drops any fraction.
        duration = getArguments().getLong("duration",
                (long) Manager.getEntityManager().getTerminalHashBonuses().get(1).getPower());
    }

    public Teleport() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.teleport, container, false);

        view.setClickable(false);

        processTeleporting = view.findViewById(R.id.process_teleporting);
        processTeleporting.setVisibility(View.VISIBLE);
        afterTeleporting = view.findViewById(R.id.after_teleporting);
        afterTeleporting.setVisibility(View.GONE);

        TextView teleportTime = view.findViewById(R.id.teleporting_description);
        long amountOfTime;
        int format;
        // Example: 7200 s gives 2 hours, and 90000 s gives 1 day. Exactly 3600 to 7199 s gives an
        // hour count of 1, which fails the strict > 1 test and falls through to minutes, so 3600 s
        // shows as 60 minutes. Anything under 60 s shows 0 minutes.
        if (TimeUnit.SECONDS.toHours(duration) > 1 && TimeUnit.SECONDS.toHours(duration) < 24) {
            amountOfTime = TimeUnit.SECONDS.toHours(duration);
            format = R.plurals.counted_hours;
        } else if (TimeUnit.SECONDS.toDays(duration) >= 1) {
            amountOfTime = TimeUnit.SECONDS.toDays(duration);
            format = R.plurals.counted_days;
        } else {
            amountOfTime = TimeUnit.SECONDS.toMinutes(duration);
            format = R.plurals.counted_minutes;
        }

        // Both panels use the same amount and plural form, and the count is cast to int for plural
        // selection.
        teleportTime.setText(ClickerCoreApplication.getContext().getString(
                R.string.teleport_time_next, amountOfTime, getResources().getQuantityString(format, (int) amountOfTime)));

        TextView doneTele = view.findViewById(R.id.teleported_time);

        doneTele.setText(ClickerCoreApplication.getContext().getString(
                R.string.notification_teleport_success, amountOfTime, getResources().getQuantityString(format, (int) amountOfTime)));

        ClockView clock = view.findViewById(R.id.clock);
        // The reward is credited only when the clock animation ends, not when the view is created.
        clock.setAnimationEndListener(this::update);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // This is done in onStart, after the dialog window exists. The flags hide the status
            // and navigation bars and keep immersive mode sticky.
            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        // The dialog is dismissed whenever the fragment pauses, so it does not stay up across
        // leaving the screen.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    private void update() {
        // Example: with duration 3600 and a multiplier of 2, the player gets 1800 seconds' worth
        // of the current rate.
        Manager.getGameState().addTotalPeople(
                Manager.getGameState().getPeoplePerSecond().multiply(duration /
                        Manager.getGameState().currentPpsBoostMultiplier()));

        processTeleporting.setVisibility(View.GONE);
        afterTeleporting.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        // The close runs 3000 ms after the finished panel appears, unless onPause has set isPause
        // by then.
        handler.postDelayed(() -> {
            if (!isPause) {
                close();
            }
        }, 3000);
    }

    private void close() {
        // Broadcasts ui_teleport_buy_more before dismissing. The only caller is the delayed
        // callback in update.
        Common.sendIntent("ui_teleport_buy_more");
        dismiss();
    }
}
