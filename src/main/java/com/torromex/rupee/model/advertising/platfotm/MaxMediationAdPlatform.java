/*
 * Wraps AppLovin MAX interstitial and rewarded ads behind IAdsPlatform. The constructor creates
 * both ads, attaches their listeners and starts loading, and the show methods store one caller
 * callback that the listeners later resolve. Both listeners share that single callback field, so
 * each outcome invokes it at most once and then clears it, and a new show call replaces any
 * callback still pending. Every hide or display failure starts the next load, and a load failure
 * retries after three seconds, so a fresh ad is kept loading for the next show.
 */
package com.torromex.rupee.model.advertising.platfotm;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.torromex.rupee.R;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.advertising.IAdsPlatform;

public class MaxMediationAdPlatform implements IAdsPlatform {
    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * The one pending caller result, set by either show method and nulled right after it is
     * resolved so that a later listener event cannot fire it a second time.
     */
    private CancelableBlock<Void> callback;
    /** True when the pending callback was stored by showInterstitialAd. */
    private boolean interstitialCallback;

    private MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {

        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Manager.getAnalyticsManager().sendAdsViewEventInterstitial();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Closing the interstitial counts as success for the caller, and the reload that
            // follows prepares the next one.
            if (callback != null) {
                callback.onSuccess(null);
                callback = null;
            }
            interstitialAd.loadAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {

        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Cancels only when the pending callback came from showInterstitialAd, so a failed
            // interstitial reload leaves a rewarded request waiting on its own ad untouched.
            if (callback != null && interstitialCallback) {
                callback.onCancel();
                callback = null;
            }
            // new Handler() binds to the calling thread's Looper, and the retry load runs 3000 ms
            // later on that thread.
            new Handler().postDelayed(() -> interstitialAd.loadAd(), 3000);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (callback != null) {
                callback.onCancel();
                callback = null;
            }
            interstitialAd.loadAd();
        }
    };
    private MaxRewardedAdListener rewardedListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {

        }

        @Override
        public void onAdDisplayed(MaxAd ad) {

        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // If onUserRewarded or onRewardedVideoCompleted already resolved the callback, it is
            // null here, so closing the ad cancels only when no reward was granted.
            if (callback != null) {
                callback.onCancel();
                callback = null;
            }
            rewardedAd.loadAd();
        }

        @Override
        public void onAdClicked(MaxAd ad) {

        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            if (callback != null) {
                callback.onCancel();
                callback = null;
            }
            new Handler().postDelayed(() -> rewardedAd.loadAd(), 3000);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            if (callback != null) {
                callback.onCancel();
                callback = null;
            }
            rewardedAd.loadAd();
        }

        public void onRewardedVideoStarted(MaxAd ad) {

        }

        // Whichever of this method and onUserRewarded runs first reports success; the second finds
        // callback null and skips it.
        public void onRewardedVideoCompleted(MaxAd ad) {
            if (callback != null) {
                callback.onSuccess(null);
                callback = null;
            }
            Manager.getAnalyticsManager().sendAdsViewEvent();
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            if (callback != null) {
                callback.onSuccess(null);
                callback = null;
            }
        }
    };

    /**
     * Loading starts at once, so isReady can already be true when the first show call arrives.
     */
    public MaxMediationAdPlatform(Activity activity) {
        interstitialAd = new MaxInterstitialAd(activity.getString(R.string.max_mediation_interstitial_unit_id), activity);
        interstitialAd.setListener(interstitialListener);
        interstitialAd.loadAd();

        rewardedAd = MaxRewardedAd.getInstance(activity.getString(R.string.max_mediation_rewarded_unit_id), activity);
        rewardedAd.setListener(rewardedListener);
        rewardedAd.loadAd();
    }

    @Override
    public boolean isRewardedAdsAvailable() {
        return rewardedAd.isReady();
    }

    @Override
    public boolean isInterstitialAdsAvailable() {
        return interstitialAd.isReady();
    }

    @Override
    public void showRewardedAd(CancelableBlock<Void> callback) {
        this.callback = callback;
        interstitialCallback = false;
        // When the ad is not ready nothing is shown, and the stored callback stays pending until a
        // later listener event resolves or replaces it.
        if (rewardedAd.isReady()) {
            rewardedAd.showAd();
        }
    }

    @Override
    public void showInterstitialAd(CancelableBlock<Void> callback) {
        this.callback = callback;
        interstitialCallback = true;
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }

    @Override
    public String getPlatformName() {
        return "MaxMediation";
    }
}
