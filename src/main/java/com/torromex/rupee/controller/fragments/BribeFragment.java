/*
 * Shows a full-screen offer of a bribe sum that the player can accept or refuse. The sum is drawn
 * when the view is built and kept in a field. Accepting grants it at once for subscribers, or else
 * only after a rewarded ad completes; refusing shows an interstitial ad. Button clicks and the
 * back key both go through dismiss, which clears the returning-screen flag and runs the optional
 * close callback.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.os.Bundle;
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

public class BribeFragment extends DialogFragment implements View.OnClickListener {
    private static final String LOG_TAG = "BribeFragment";
    private View buttonNeed;
    private View buttonNotNeed;
    private People bribe;



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNotFits);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set in onStart because the dialog's window is ready by then; the window fills the
            // screen and the flags hide the status and navigation bars, hiding them again after a
            // swipe.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back is routed through closeFragment so it takes the same dismiss path as the buttons.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                closeFragment();
            }
        };
    }

    /**
     * Optional callback run on each dismiss; when null, nothing runs.
     */
    private Runnable onClose;

    public void setOnClose(final Runnable onClose) {
        this.onClose = onClose;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bribe, container, false);
        view.setClickable(true);

        buttonNeed = view.findViewById(R.id.button_need);
        buttonNeed.setOnClickListener(this);
        buttonNotNeed = view.findViewById(R.id.button_not_need);
        buttonNotNeed.setOnClickListener(this);

        TextView bribeSize = view.findViewById(R.id.bride_size);

        // A new sum is drawn each time the view is built, so a rebuilt view can show a different
        // amount. The label is the sum, formatted to the game's character length for its value,
        // followed by the currency name.
        bribe = Manager.getGameManager().createBribeSum();
        bribeSize.setText(java.lang.String.format("%s %s", Common.coolPeopleStringWithFormat(bribe, Manager.getGameManager().lengthInChars(bribe.getValue())), getString(R.string.bitcoin)));

        return view;
    }

    @Override
    public void onClick(final View v) {
        // The dialog is dismissed before any ad starts, so onClose has already run by the time an
        // ad result or reward arrives.
        closeFragment();
        if (v == buttonNeed) {
            if (v == buttonNotNeed && !Manager.getGameDefaults().isBonusBribeFairAdsEnabled()) return;

            // Subscribers get the sum without watching an ad.
            if (Manager.getGameState().isActiveSubscriptionIap()) {
                takeBribe();
                return;
            }

            // Only a completed rewarded ad grants the sum; on failure or cancel nothing is
            // granted.
            Manager.getAdsManager().showRewardedAd(new CancelableBlock<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (v == buttonNeed) {
                        Bundle bundle = new Bundle();
                        // The toast broadcast carries the sum as a double under the key bribe.
                        bundle.putDouble("bribe", bribe.getValue());
                        Common.sendIntent("ui_show_toast_after_bribe", bundle);

                        takeBribe();
                    }

                    Manager.getAnalyticsManager().sendAdsViewFromBribe();
                }

                @Override
                public void onFail(Exception e) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (v == buttonNotNeed) {
            // Declining still shows an interstitial, and its outcome is ignored.
            Manager.getAdsManager().showInterstitialAd(new CancelableBlock<Void>() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Exception e) {
                }

                @Override
                public void onSuccess(Void aVoid) {
                }
            });
        }
    }

    private void takeBribe() {
        // Skips the grant when no sum has been drawn yet.
        if (bribe != null)
            Manager.getGameManager().takeBribeBonus(bribe);
    }

    private void closeFragment() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Every call clears the returning-screen flag and runs onClose before the fragment is
        // removed.
        Manager.getGameState().returningScreenOpened(false);
        if (onClose != null) onClose.run();

        super.dismiss();
    }
}
