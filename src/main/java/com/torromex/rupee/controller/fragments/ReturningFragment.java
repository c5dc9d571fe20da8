/*
 * Shows the full-screen dialog a player sees on returning after time away, and pays out what was
 * earned meanwhile. onCreateView computes and shows the capped offline time, the plain offline
 * bonus from the game manager and a subscription bonus, and subscribes to the ui_second_tick
 * broadcast. Closing, back press or the ad flow then hand the bonus to the game manager in plain
 * or multiplied form. closeFragment clears the game state's returning-screen flag that
 * onCreateView set. When no rewarded ad is ready, secondsCount turns the tick broadcast into a
 * short poll that either starts the ad or falls back to an OK button.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.view.LoaderView;
import com.torromex.utils.DateUtils;

import java.util.concurrent.TimeUnit;

public class ReturningFragment extends DialogFragment implements View.OnClickListener {
    private View closeButton;
    private View multipleButton;
    private View okButton;
    private LoaderView loaderView;
    /**
     * Plain offline bonus built by createOfflineBonus in onCreateView; each exit path in this
     * class passes this same object to addOfflineBonus or multiplyOfflineBonus.
     */
    private People bonus;
    /**
     * Optional callback that dismiss runs before dismissing; it runs even when the fragment
     * manager state prevents the actual dismissal.
     */
    private Runnable onClose;
    /**
     * Extra reward shown on the subscription row and added to total people only when a
     * subscription is available.
     */
    private People subscriptionBonus;
    private View multiplyTitle;

    /**
     * Ad-wait counter: -1 means no wait is running; onClick sets it to 0 when no rewarded ad is
     * ready, and the tick receiver counts it up until an ad appears or it reaches 10.
     */
    private int secondsCount = -1;

    /**
     * Time away in milliseconds; only the one-argument constructor sets it, so an instance built
     * with the no-argument constructor shows zero time.
     */
    private long offlineTime;

    public ReturningFragment() {
    }

    public ReturningFragment(long offlineTime) {
        this.offlineTime = offlineTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which preserves offlineTime, bonus and
        // secondsCount, since offlineTime lives only in a field and not in an arguments bundle.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNotFits);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Stretches the dialog window to the full screen and hides the status and navigation
            // bars in sticky immersive mode.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.returning_fragment, container, false);
        rootView.setClickable(true);

        // Marks the returning screen as open in game state; closeFragment resets it to false.
        Manager.getGameState().returningScreenOpened(true);

        closeButton = rootView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);

        multipleButton = rootView.findViewById(R.id.button_multiply);
        multipleButton.setOnClickListener(this);

        loaderView = rootView.findViewById(R.id.loader);

        okButton = rootView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        // Subscription bonus = people per second × whole seconds away × offline multiplier, using
        // the full offlineTime rather than the mining-limit cap applied below. Example: 5 per
        // second, 120,000 ms away and multiplier 2 give 5 × 120 × 2 = 1200.
        subscriptionBonus = Manager.getGameState().getPeoplePerSecond()
                .multiply(TimeUnit.MILLISECONDS.toSeconds(offlineTime))
                .multiply(Manager.getGameDefaults().getOfflinePpsMultiplier());

        final TextView onlineView = rootView.findViewById(R.id.timeOnline);
        final TextView withoutPlayerView = rootView.findViewById(R.id.withoutPlayer);
        final TextView earnedView = rootView.findViewById(R.id.earnedOnline);
        final TextView earnedViewHiPro = rootView.findViewById(R.id.earned_offline_pro);

        earnedViewHiPro.setText(String.valueOf(subscriptionBonus.getValue()));

        final View offlineLayout = rootView.findViewById(R.id.offline_label);
        multiplyTitle = rootView.findViewById(R.id.multiply_title);
        final View subscriptionTitle = rootView.findViewById(R.id.subscription_label);

        if (Manager.getGameState().isSubscriptionAvailable()) {
            subscriptionTitle.setVisibility(View.VISIBLE);
        } else {
            subscriptionTitle.setVisibility(View.GONE);
        }

        // Caps the displayed online time at the offline mining limit, converted from seconds to
        // ms. Example: limit 7200 s and offlineTime 10,800,000 ms (3 h) give timeToCount 7,200,000
        // ms.
        long timeToCount = TimeUnit.SECONDS.toMillis(Manager.getGameDefaults().getOfflineMiningLimit())
                <= offlineTime ?
                TimeUnit.SECONDS.toMillis(Manager.getGameDefaults().getOfflineMiningLimit()) :
                offlineTime;

        long time = 0;
        int id = 0;
        // Picks the largest whole unit for the plural label: 7,200,000 ms gives 2 with
        // counted_hours, 90,000 ms gives 1 with counted_minutes, and anything under a minute falls
        // to seconds. A negative value matches no branch and leaves id at 0.
        if (TimeUnit.MILLISECONDS.toHours(timeToCount) > 0) {
            time = TimeUnit.MILLISECONDS.toHours(timeToCount);
            id = R.plurals.counted_hours;
        } else if (TimeUnit.MILLISECONDS.toMinutes(timeToCount) > 0) {
            time = TimeUnit.MILLISECONDS.toMinutes(timeToCount);
            id = R.plurals.counted_minutes;
        } else if (TimeUnit.MILLISECONDS.toSeconds(timeToCount) >= 0) {
            time = TimeUnit.MILLISECONDS.toSeconds(timeToCount);
            id = R.plurals.counted_seconds;
        }

        // If the plural resource lookup fails, for example when id was left at 0, only the
        // formatted time is shown.
        try {
            onlineView.setText(String.format("%s %s",
                    DateUtils.getInstance().getStandart().format(timeToCount),
                    getResources().getQuantityString(id, (int) time)));
        } catch (Resources.NotFoundException e) {
            onlineView.setText(DateUtils.getInstance().getStandart().format(timeToCount));
        }

        // Same unit choice for the mining limit itself, which is in seconds: 7200 gives 2 hours,
        // 90 gives 1 minute.
        if (TimeUnit.SECONDS.toHours(Manager.getGameDefaults().getOfflineMiningLimit()) > 0) {
            time = TimeUnit.SECONDS.toHours(Manager.getGameDefaults().getOfflineMiningLimit());
            id = R.plurals.counted_hours;
        } else if (TimeUnit.SECONDS.toMinutes(Manager.getGameDefaults().getOfflineMiningLimit()) > 0) {
            time = TimeUnit.SECONDS.toMinutes(Manager.getGameDefaults().getOfflineMiningLimit());
            id = R.plurals.counted_minutes;
        } else if (TimeUnit.SECONDS.toSeconds(Manager.getGameDefaults().getOfflineMiningLimit()) >= 0) {
            time = TimeUnit.SECONDS.toSeconds(Manager.getGameDefaults().getOfflineMiningLimit());
            id = R.plurals.counted_seconds;
        }

        // The details text gets the limit with its unit and the offline power as a whole percent;
        // the cast truncates, so 0.255 shows as 25.
        withoutPlayerView.setText(Html.fromHtml(getString(R.string.offline_details_text,
                String.format("%s %s", Long.toString(time), getResources().getQuantityString(id, (int) time)),
                String.valueOf((long) (Manager.getGameDefaults().getOfflinePower() * 100.0)))));

        // createOfflineBonus receives the full offlineTime, not the capped timeToCount.
        bonus = Manager.getGameManager().createOfflineBonus(offlineTime);

        earnedView.setText(getString(R.string.online_value_string, Common.coolPeopleStringWithFormat(bonus,
                Manager.getGameManager().lengthInChars(bonus.getValue()))));

        earnedViewHiPro.setText(getString(R.string.online_value_string, Common.coolPeopleStringWithFormat(subscriptionBonus,
                Manager.getGameManager().lengthInChars(subscriptionBonus.getValue()))));

        // Time beyond the mining limit. Continuing the example, 10,800,000 − 7,200,000 = 3,600,000
        // ms shows the offline row as 1 hour; a stay exactly equal to the limit gives 0 and still
        // shows the row, with 0 seconds.
        final long offlineBonus = offlineTime - TimeUnit.SECONDS.toMillis(Manager.getGameDefaults().getOfflineMiningLimit());

        if (offlineBonus >= 0) {
            offlineLayout.setVisibility(View.VISIBLE);

            final TextView earnedViewOffline = rootView.findViewById(R.id.earnedOffline);
            final TextView offlineViewTime = rootView.findViewById(R.id.timeOffline);
            if (TimeUnit.MILLISECONDS.toHours(offlineBonus) > 0) {
                time = TimeUnit.MILLISECONDS.toHours(offlineBonus);
                id = R.plurals.counted_hours;
            } else if (TimeUnit.MILLISECONDS.toMinutes(offlineBonus) > 0) {
                time = TimeUnit.MILLISECONDS.toMinutes(offlineBonus);
                id = R.plurals.counted_minutes;
            } else if (TimeUnit.MILLISECONDS.toSeconds(offlineBonus) >= 0) {
                time = TimeUnit.MILLISECONDS.toSeconds(offlineBonus);
                id = R.plurals.counted_seconds;
            }

            offlineViewTime.setText(String.format("%s %s",
                    DateUtils.getInstance().getStandart().format(offlineBonus),
                    getResources().getQuantityString(id, (int) time)));

            earnedViewOffline.setText(R.string.offline_value_string);
        } else {
            offlineLayout.setVisibility(View.GONE);
        }

        // Starts in the multiply state; the tick receiver swaps in the OK button only after an ad
        // wait runs out.
        okButton.setVisibility(View.GONE);
        multiplyTitle.setVisibility(View.VISIBLE);
        multipleButton.setVisibility(View.VISIBLE);

        closeButton.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);

        // Subscribed here rather than in onStart, so ticks keep arriving for as long as the view
        // exists, including while the loader waits for an ad.
        Common.subscribeToIntent("ui_second_tick", broadcastReceiver);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Paired with the subscription in onCreateView.
        Common.unsubcribeFromIntent(broadcastReceiver);
        super.onDestroyView();
    }

    private void showLoader() {
        loaderView.setLoaderState(LoaderView.LOADER_STATE_SHOWED);
    }

    private void hideLoader() {
        loaderView.setLoaderState(LoaderView.LOADER_STATE_HIDED);
    }

    @Override
    public void onClick(View view) {
        // Close and OK both pay the plain bonus plus, when available, the subscription bonus; this
        // is the only path that calls applySubscriptionBonus.
        if (view == closeButton || view == okButton) {
            Manager.getGameManager().addOfflineBonus(bonus);
            applySubscriptionBonus();

            closeFragment();
        } else {
            // Any other click (the multiply button is the only other view using this listener)
            // first checks the in-app subscription: subscribers get the multiplied bonus at once,
            // with no ad.
            if (Manager.getGameState().isActiveSubscriptionIap()) {
                Manager.getGameManager().multiplyOfflineBonus(bonus);

                closeFragment();
            } else if (view == multipleButton) {
                if (Manager.getAdsManager().checkAdsAvailability()) {
                    watchAd();
                } else {
                    // With no ad ready, the loader shows and secondsCount = 0 starts the poll that
                    // the tick receiver runs.
                    showLoader();

                    secondsCount = 0;
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back is ignored while the loader is visible, so the ad wait cannot be skipped;
                // otherwise only the plain bonus is paid, without the subscription bonus.
                if (loaderView.getVisibility() == View.VISIBLE) {
                    return;
                }

                Manager.getGameManager().addOfflineBonus(bonus);
                closeFragment();
            }
        };
    }

    private void watchAd() {
        // The dialog closes before the ad shows, and the callbacks touch only the bonus field and
        // the managers. Cancel and failure still pay the plain bonus; success pays the multiplied
        // one and reports the ad view.
        closeFragment();
        Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {

            @Override
            public void onCancel() {
                Manager.getGameManager().addOfflineBonus(bonus);
            }

            @Override
            public void onSuccess(Void value) {
                Manager.getGameManager().multiplyOfflineBonus(bonus);
                Manager.getAnalyticsManager().sendAdsViewFromOffline();
            }

            @Override
            public void onFail(Exception e) {
                Manager.getGameManager().addOfflineBonus(bonus);
            }
        });
    }

    private void applySubscriptionBonus() {
        if (Manager.getGameState().isSubscriptionAvailable()) {
            Manager.getGameState().addTotalPeople(subscriptionBonus);
        }
    }

    private void closeFragment() {
        dismiss();

        // Cleared after dismiss, so the flag resets even when the dismissal itself is skipped.
        Manager.getGameState().returningScreenOpened(false);
    }

    @Override
    public void dismiss() {
        if (this.onClose != null) {
            onClose.run();
        }

        // Dismissing after the host's state is saved throws IllegalStateException, so in that
        // case, or with no fragment manager, the dialog is left open.
        if (this.getFragmentManager() != null && !this.getFragmentManager().isStateSaved()) {
            super.dismiss();
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if ("ui_second_tick".equals(intent.getAction())) {
                    // Ticks do nothing unless a wait is running. Each tick first rechecks ad
                    // availability; if none is ready, the counter rises from 0 to 10, and the
                    // eleventh tick without an ad hides the loader and shows OK in place of the
                    // multiply controls.
                    if (secondsCount >= 0) {
                        if (Manager.getAdsManager().checkAdsAvailability()) {
                            // Reset before watchAd so later ticks cannot start a second ad.
                            secondsCount = -1;
                            hideLoader();
                            watchAd();

                        } else if (secondsCount >= 10) {
                            hideLoader();
                            okButton.setVisibility(View.VISIBLE);
                            multiplyTitle.setVisibility(View.GONE);
                            multipleButton.setVisibility(View.GONE);

                            secondsCount = -1;
                        } else {
                            secondsCount++;
                        }
                    }
                }
            }
        }
    };
}
