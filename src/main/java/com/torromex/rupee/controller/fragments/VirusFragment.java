/*
 * Full-screen dialog shown while the bug processor is active. It shows a countdown and a payback
 * price, both refreshed on each "ui_second_tick" broadcast. The receiver is subscribed in onStart
 * and removed in onStop, so updates arrive only while the dialog is started. The player can pay
 * stars to end the bug, watch a rewarded ad to shorten it, jump to the star shop, or close. Every
 * close path ends in the overridden dismiss, which first runs the optional onClose callback.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.utils.DateUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VirusFragment extends DialogFragment implements View.OnClickListener {

    private static final String LOG_TAG = "VirusFragment";

    private View closeButton;
    private View payoffButton;
    private View proButton;
    private View skipForAdsButton;
    private TextView virusTimer;
    private TextView adsTimeTitle;
    private TextView payoffPrice;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            switch(intent.getAction()) {
                case "ui_second_tick":
                    updateTimer();
                    break;
                // On "ui_bug_ended" the dialog closes only if the processor reports it is no
                // longer active. The missing break just falls into the empty default.
                case "ui_bug_ended":
                    if (!Manager.getGameState().getBugProcessor().isActive()) closeFragment();
                default:
                    break;
            }
        }
    };
    /**
     * Optional hook set by the caller and run from dismiss just before the dialog goes away.
     */
    private Runnable onClose;

    public VirusFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();

        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);
        Common.subscribeToIntent("ui_bug_ended", broadcastReceiver);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is stretched to full size and put in sticky immersive mode, with
            // navigation and status bars hidden.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onStop() {
        Common.unsubcribeFromIntent(broadcastReceiver);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.virus_fragment, container, false);
        rootView.setClickable(true);

        closeButton = rootView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);

        payoffButton = rootView.findViewById(R.id.payoff_btn);
        payoffButton.setOnClickListener(this);

        proButton = rootView.findViewById(R.id.button_pro);
        proButton.setOnClickListener(this);

        skipForAdsButton = rootView.findViewById(R.id.skip_for_ads_btn);
        skipForAdsButton.setOnClickListener(this);

        virusTimer = rootView.findViewById(R.id.virus_timer);

        adsTimeTitle = rootView.findViewById(R.id.ads_time_title);
        // The skip time is in seconds and is truncated to whole minutes. For example, 600 gives
        // "-10 " followed by the plural form for 10, upper-cased with the English locale; 90
        // seconds shows as 1 minute.
        long skipAdsTimeSeconds = Manager.getGameDefaults().getTimeSkipForAd();
        String timeText = String.format(
                "-%s %s",
                Long.toString(TimeUnit.SECONDS.toMinutes(skipAdsTimeSeconds)),
                getContext().getResources().getQuantityString(
                        R.plurals.counted_minutes,
                        (int)TimeUnit.SECONDS.toMinutes(skipAdsTimeSeconds)
                ).toUpperCase(Locale.ENGLISH)
        );
        adsTimeTitle.setText(timeText);

        payoffPrice = rootView.findViewById(R.id.payoff_price);
        // Only the initial price is shown here; updateTimer rewrites it on every tick.
        payoffPrice.setText(String.valueOf(Manager.getGameState().getBugProcessor().paybackPrice()));

        // Top padding equal to the safe-area top inset pushes the close button down.
        closeButton.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go through closeFragment, and therefore dismiss, so onClose also runs on
        // back.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                closeFragment();
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            closeFragment();
        } else if (view == payoffButton) {
            // The price is read again at the moment of the click. On success the bug timer is
            // reset, the dialog closes and "ui_bug_ended" is broadcast to other listeners. On
            // failure the purchase is only logged and the dialog stays open.
            Manager.getGameManager().buyForStars(Manager.getGameState().getBugProcessor().paybackPrice(), new Block<Void>() {
                @Override
                public void onSuccess(Void arg) {
                    Manager.getGameState().getBugProcessor().resetTimeToStart();
                    closeFragment();
                    Common.sendIntent("ui_bug_ended");
                }

                @Override
                public void onFail(Exception e) {
                    Log.i(LOG_TAG, "Purchase failed");
                }
            });
        } else if  (view == skipForAdsButton) {
            Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {
                @Override
                public void onSuccess(Void arg) {
                    // Skip time is in seconds, timer is in milliseconds
                    long timeLeft = (long)Manager.getGameState().getBugProcessor().getTimeToEnd() - Manager.getGameDefaults().getTimeSkipForAd() * 1000L;
                    // For example, 900000 ms left with a 600-second skip gives 900000 - 600000 =
                    // 300000 ms. With 300000 ms left the result would be -300000, which is clamped
                    // to 0.
                    Manager.getGameState().getBugProcessor().setTimeToEnd(timeLeft < 0 ? 0 : timeLeft);
                    Manager.getAnalyticsManager().sendAdsViewFromBug();
                }

                @Override
                public void onFail(Exception e) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else if (view == proButton) {
            // The dialog closes first, then "ui_open_shop_stars" is broadcast to ask for the star
            // shop.
            closeFragment();
            Common.sendIntent("ui_open_shop_stars");
        }
    }

    public void updateTimer() {
        payoffPrice.setText(String.valueOf(Manager.getGameState().getBugProcessor().paybackPrice()));
        // The remaining milliseconds are wrapped in a Date and rendered by the shared DateUtils
        // formatter.
        virusTimer.setText(DateUtils.getInstance().getStandart().format(
                new Date((long) Manager.getGameState().getBugProcessor().getTimeToEnd())));
    }

    private void closeFragment() {
        dismiss();
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @Override
    public void dismiss() {
        // The callback runs before super.dismiss on every path: close button, back press, purchase
        // success, pro button and the bug-ended broadcast.
        if (onClose != null) {
            onClose.run();
        }
        super.dismiss();
    }
}
