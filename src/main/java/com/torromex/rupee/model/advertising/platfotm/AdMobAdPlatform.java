/*
 * Serves rewarded and interstitial ads through the Google Mobile Ads SDK. The constructor
 * initializes the SDK and loads one ad of each kind; a loaded ad waits in its field until shown,
 * and dismissal clears it and loads the next. A failed load sets a flag that the matching
 * availability check turns into a new load. Both kinds report through the single showAdCallback
 * field, which a show call sets and full-screen, reward and load-failure events read and clear.
 * The context is cast to Activity when showing, so it must be one.
 */
package com.torromex.rupee.model.advertising.platfotm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torromex.rupee.R;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.advertising.AdNotAvailableException;
import com.torromex.rupee.model.advertising.IAdsPlatform;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobAdPlatform implements IAdsPlatform {
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    /** Set by a failed load, so that the next availability check loads again. */
    private boolean rewardedLoadFailed;
    private boolean interstitialLoadFailed;
    private Context context;
    private static String TAG = "AdMobAdPlatform";
    /**
     * One field is shared by both ad kinds. Full-screen and load events go to the callback stored
     * by a show call that displayed an ad, until that ad has finished.
     */
    private CancelableBlock<Void> showAdCallback;

    /**
     * Interstitial events: the caller hears success as soon as the ad appears and, because the
     * field is kept, a cancel again when the ad is dismissed.
     */
    private FullScreenContentCallback interstitialCallback = new FullScreenContentCallback(){
        @Override
        public void onAdShowedFullScreenContent() {
            if (showAdCallback != null){
                showAdCallback.onSuccess(null);
            }
            Log.d(TAG, "Ad was shown.");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            if (showAdCallback != null){
                showAdCallback.onFail(new AdNotAvailableException());
                showAdCallback = null;
            }
            Log.d(TAG, "Ad failed to show.");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            if (showAdCallback != null){
                showAdCallback.onCancel();
                showAdCallback = null;
            }
            Log.d(TAG, "Ad was dismissed.");
            // An ad shows once: the next one is loaded in its place.
            mInterstitialAd = null;
            loadInterstitialVideoAd();
        }
    };

    /**
     * Success when the reward is earned. The callback is dropped once it has heard success, so the
     * dismissal of a watched ad doesn't report a cancel as well.
     */
    private FullScreenContentCallback rewardedCallback = new FullScreenContentCallback(){
        @Override
        public void onAdShowedFullScreenContent() {
            Log.d(TAG, "Ad was shown.");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            if (showAdCallback != null){
                showAdCallback.onFail(new AdNotAvailableException());
                showAdCallback = null;
            }
            Log.d(TAG, "Ad failed to show.");
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Only a viewer who leaves before earning the reward reaches this cancel, since the
            // reward listener clears the field first.
            if (showAdCallback != null){
                showAdCallback.onCancel();
                showAdCallback = null;
            }
            Log.d(TAG, "Ad was dismissed.");
            // An ad shows once: the next one is loaded in its place.
            mRewardedAd = null;
            loadRewardedVideoAd();
        }
    };

    /**
     * Loading starts at once, so availability checks made before the loads finish return false.
     */
    public AdMobAdPlatform(Context context){
        this.context = context;
        MobileAds.initialize(context);
        loadRewardedVideoAd();
        loadInterstitialVideoAd();
    }

    private void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, context.getString(R.string.admob_rewarded_placement_id),
                adRequest, new RewardedAdLoadCallback(){
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // Attaching the full-screen callback here means each newly loaded ad
                        // reports through rewardedCallback.
                        mRewardedAd = rewardedAd;
                        mRewardedAd.setFullScreenContentCallback(rewardedCallback);
                        Log.d(TAG, "Ad was loaded.");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A load failure reports onFail with a null error to whatever callback is
                        // stored at that moment, without clearing it; the flag makes the next
                        // isRewardedAdsAvailable retry.
                        if (showAdCallback != null){
                            showAdCallback.onFail(null);
                        }
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                        rewardedLoadFailed = true;
                    }
                });
    }

    private void loadInterstitialVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, context.getString(R.string.admob_interstitial_placement_id),
                adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(interstitialCallback);
                Log.i(TAG, "onAdLoaded");

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (showAdCallback != null){
                    showAdCallback.onFail(null);
                }
                Log.i(TAG, loadAdError.getMessage());
                mInterstitialAd = null;
                interstitialLoadFailed = true;
            }
        });
    }

    @Override
    public boolean isRewardedAdsAvailable() {
        // The retry only starts here, so this call still returns false; a later call returns true
        // once that load has finished.
        if (rewardedLoadFailed) {
            rewardedLoadFailed = false;
            loadRewardedVideoAd();
        }
        return mRewardedAd != null;
    }

    @Override
    public boolean isInterstitialAdsAvailable() {
        // Same retry rule as for rewarded ads.
        if (interstitialLoadFailed) {
            interstitialLoadFailed = false;
            loadInterstitialVideoAd();
        }
        return mInterstitialAd != null;
    }

    @Override
    public void showRewardedAd(CancelableBlock<Void> showAdCallback) {
        if (mRewardedAd != null) {
            this.showAdCallback = showAdCallback;
            // The caller's success comes from the earned-reward listener.
            mRewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (AdMobAdPlatform.this.showAdCallback != null){
                        AdMobAdPlatform.this.showAdCallback.onSuccess(null);
                        AdMobAdPlatform.this.showAdCallback = null;
                    }
                    Log.d(TAG, "The user earned the reward.");
                    rewardItem.getAmount();
                    rewardItem.getType();
                }
            });
        } else {
            // Clears the stored callback before failing the caller, so later load or full-screen
            // events find null instead of a callback from an earlier show.
            this.showAdCallback = null;
            if (showAdCallback != null){
                showAdCallback.onFail(null);
            }
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
        }
        // Stored only when an ad is shown, so later events reach this callback until that ad
        // has finished.
    }

    @Override
    public void showInterstitialAd(CancelableBlock<Void> showAdCallback) {
        // Unlike rewarded ads, success here comes from onAdShowedFullScreenContent rather than
        // from a reward.
        if (mInterstitialAd != null) {
            this.showAdCallback = showAdCallback;
            mInterstitialAd.show((Activity) context);
        } else {
            this.showAdCallback = null;
            if (showAdCallback != null){
                showAdCallback.onFail(null);
            }
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    @Override
    public String getPlatformName() {
        return "AdMob";
    }
}
