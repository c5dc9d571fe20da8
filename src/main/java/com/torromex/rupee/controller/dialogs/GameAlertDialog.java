/*
 * Full-screen base dialog for in-game alerts, with optional animated show and hide. Builder maps
 * an alert kind to a concrete subclass. The caller then attaches the Alert, calls prepareDialog to
 * inflate and wire the views, and calls show. Subclasses that read the alert in prepareDialog need
 * setAlert first, and the show animation only runs if prepareDialog has set the animated view.
 * Hiding goes through onStartHiding: it plays the hide animation and lets that animation's end
 * listener dismiss, or it dismisses at once when no animation or view is set.
 */
package com.torromex.rupee.controller.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.Nullable;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.fragments.AfterSpinDialog;
import com.torromex.rupee.model.alerts.Alert;
import com.torromex.sound.SoundPlayer;

public abstract class GameAlertDialog extends Dialog {
    private Alert alert;
    public Alert getAlert() {
        return alert;
    }
    public void setAlert(Alert alert) {
        this.alert = alert;
    }

    /**
     * Applies fullscreen flags and a transparent window background so only the inflated layout is
     * visible, and preloads the tap sound that the hide button plays.
     */
    protected GameAlertDialog(Context context) {
        super(context, R.style.Theme_AppCompat_NoActionBar );
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private Animation hideAnimation;
    private Animation showAnimation;
    private View hideButton;
    private View animatedView;

    /**
     * Attached only to the animation installed by setHideAnimation, so the dialog is dismissed
     * when that hide animation ends and the view stays on screen for its whole run.
     */
    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    protected void setShowAnimation(Animation showAnimation) {
        if (this.showAnimation == showAnimation) {
            return;
        }
        this.showAnimation = showAnimation;
    }

    /**
     * Unhooks the listener from the previous animation first, so a replaced animation finishing
     * later cannot dismiss the dialog; with null there is no hide animation and hiding dismisses
     * immediately.
     */
    protected void setHideAnimation(Animation hideAnimation) {
        if (this.hideAnimation == hideAnimation) {
            return;
        }

        if (this.hideAnimation != null) {
            this.hideAnimation.setAnimationListener(null);
        }

        this.hideAnimation = hideAnimation;

        if (hideAnimation != null) {
            this.hideAnimation.setAnimationListener(hideAnimationListener);
        }
    }

    protected void setAnimatedView(View animatedView) {
        if (this.animatedView == animatedView) {
            return;
        }
        if (this.animatedView != null) {
            this.animatedView.clearAnimation();
        }

        this.animatedView = animatedView;
    }

    private View.OnClickListener cancelClickListener = view -> {
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        onStartHiding();
    };

    /**
     * Moves the click listener from the old button to the new one; a tap plays the tap sound and
     * then starts hiding.
     */
    public void setHideButton(View hideButton) {
        if (this.hideButton == hideButton) {
            return;
        }

        if (this.hideButton != null) {
            this.hideButton.setOnClickListener(null);
        }

        this.hideButton = hideButton;

        if (this.hideButton != null) {
            this.hideButton.setOnClickListener(cancelClickListener);
        }
    }

    @Override
    public void show() {
        super.show();
        // Clearing first makes the show animation start from its first frame even if an earlier
        // animation was still running on the view.
        if (animatedView != null && showAnimation != null) {
            animatedView.clearAnimation();
            animatedView.startAnimation(showAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        // With both the view and the hide animation present, the back key animates the dialog out
        // instead of cancelling it at once.
        if (animatedView != null && hideAnimation != null) {
            onStartHiding();
        } else {
            super.onBackPressed();
        }
    }

    protected void onStartHiding() {
        if (animatedView != null && hideAnimation != null) {
            animatedView.clearAnimation();
            animatedView.startAnimation(hideAnimation);
        } else {
            // Calls Dialog's own dismiss directly, so a subclass override of dismiss does not run
            // on this path, unlike the animation-end path.
            super.dismiss();
        }
    }

    /**
     * Returns false when the dialog cannot be built, as AfterSpinDialog does when no alert is
     * attached.
     */
    public abstract boolean prepareDialog();

    public static class Builder {
        private Activity activity;
        private int kind; // alert kind
        public Builder(Activity activity, int kind){
            this.activity = activity;
            this.kind = kind;
        }

        /**
         * Returns null for any kind not listed, so callers must check the result before preparing
         * or showing it.
         */
        @Nullable
        public GameAlertDialog build() {
            switch (kind) {
                case Alert.ALERT_KIND_AFTER_SPIN:
                    return new AfterSpinDialog(activity);
                case Alert.ALERT_KIND_HELP_PPS:
                    return new HelpPPSDialog(activity);
                case Alert.ALERT_KIND_LEAGUE_PLACE_REWARD:
                    return new TakeLeaguePlaceRewardDialog(activity);
                case Alert.ALERT_KIND_LEAGUE_NEW:
                    return new NewLeagueDialog(activity);
                default:
                    return null;

            }
        }
    }
}
