/*
 * Serves rewarded ads through an AppLovin incentivized interstitial and plain interstitials
 * through an interstitial dialog fed by separately loaded ads. Rewarded ads are preloaded, with
 * retries capped after repeated failures, and report when video playback ends; interstitials
 * report when the dialog is hidden. The isPlaying flag and the single adShowCallback field tie
 * each finished ad back to the show call that started it, and a second show while one is playing
 * fails at once.
 */
package com.torromex.rupee.model.advertising.platfotm;

import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.advertising.IAdsPlatform;

import java.util.Map;

public class AppLovinAdPlatform implements IAdsPlatform {
    private Context context;

    /**
     * Callback of the show in progress; each ending event calls it at most once and then clears
     * it.
     */
    private CancelableBlock<Void> adShowCallback;
    private AppLovinIncentivizedInterstitial incent;
    private AppLovinInterstitialAdDialog dialog;
    private AppLovinAd interstitialAd;
    /**
     * Counts consecutive rewarded preload failures; a received ad resets it to zero.
     */
    private int preloadTryCount;
    private boolean isPlaying;

    /**
     * With this cap a run of failures makes three attempts: the first, then retries after counts 1
     * and 2; at count 3 preload returns without loading.
     */
    private final static int MAX_PRELOAD_TIMES = 3;

    private AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd ad) {
            preloadTryCount = 0;
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            preloadTryCount++;
            preload();
        }
    };

    /**
     * Reward validation events have no effect; whether the viewer is rewarded is decided in the
     * playback listener from fullyWatched.
     */
    private AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
        @Override
        public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {

        }

        @Override
        public void userOverQuota(AppLovinAd ad, Map<String, String> response) {

        }

        @Override
        public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {

        }

        @Override
        public void validationRequestFailed(AppLovinAd ad, int responseCode) {

        }
    };

    private AppLovinAdVideoPlaybackListener playbackListener = new AppLovinAdVideoPlaybackListener() {
        @Override
        public void videoPlaybackBegan(AppLovinAd ad) {

        }

        @Override
        public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
            // The next rewarded ad is requested before the outcome is reported; a partly watched
            // video counts as a failure, and only a full watch sends the analytics view event.
            preload();
            isPlaying = false;

            if(fullyWatched)
            {
                if(adShowCallback != null) adShowCallback.onSuccess(null);
                Manager.getAnalyticsManager().sendAdsViewEvent();
            }
            else
            {
                if(adShowCallback != null) adShowCallback.onFail(new Exception("Ad wasn't fully watched"));
            }

            adShowCallback = null;
        }
    };

    private AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {

        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Clears the flag, reports the interstitial to the caller and loads the next one.
            isPlaying = false;
            if(adShowCallback != null) adShowCallback.onSuccess(null);
            adShowCallback = null;
            interstitialAd = null;
            loadInterstitial();
        }
    };

    /** Keeps the interstitial that the dialog or loadInterstitial receives. */
    private AppLovinAdLoadListener interstitialLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            interstitialAd = appLovinAd;
        }

        @Override
        public void failedToReceiveAd(int i) {
            // Failure is only logged; the next attempt comes from isInterstitialAdsAvailable.
            Log.i(getClass().getSimpleName(), "Interstitial failed to load, code: " + i);
        }
    };

    public AppLovinAdPlatform(Context context){
        // Keeps the application context rather than the one passed in; the SDK instance is looked
        // up from it.
        this.context = context.getApplicationContext();
        incent = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(this.context));

        // Preloads only when no rewarded ad is already waiting.
        if (!incent.isAdReadyToDisplay()) {
            preload();
        }

        dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this.context), this.context);
        // Display events from this dialog drive adHidden; the same load listener that
        // loadInterstitial uses is attached to it as well.
        dialog.setAdDisplayListener(displayListener);
        dialog.setAdLoadListener(interstitialLoadListener);
        loadInterstitial();
    }

    @Override
    public boolean isRewardedAdsAvailable() {
        if(incent == null) return false;

        // Has a side effect: an availability check while not ready also starts a preload, past
        // the retry cap as well.
        if (!incent.isAdReadyToDisplay()) {
            incent.preload(loadListener);
            return false;
        }
        else
            return true;
    }

    @Override
    public boolean isInterstitialAdsAvailable() {
        // True when the dialog exists and an interstitial has been loaded; otherwise starts a load.
        if(dialog == null) return false;
        if(interstitialAd == null) {
            loadInterstitial();
            return false;
        }
        return true;
    }

    @Override
    public void showRewardedAd(CancelableBlock<Void> showAdCallback) {
        // The availability check runs first and may start a preload; isPlaying refuses a rewarded
        // ad while an ad of either kind is showing.
        if(!isRewardedAdsAvailable() || isPlaying)
        {
            if(showAdCallback != null) showAdCallback.onFail(new Exception("Advertisement is not available"));
            return;
        }

        // Set before showing so a second request before playback ends is refused; the playback
        // listener clears it.
        isPlaying = true;
        adShowCallback = showAdCallback;
        incent.show(context, rewardListener, playbackListener);
    }

    @Override
    public void showInterstitialAd(CancelableBlock<Void> showAdCallback) {
        if(!isInterstitialAdsAvailable() || isPlaying)
        {
            if(showAdCallback != null) showAdCallback.onFail(new Exception("Advertisement is not available"));
            return;
        }

        isPlaying = true;
        adShowCallback = showAdCallback;
        // The loaded interstitial stays in its field until the dialog is hidden, so isPlaying is
        // what stops a second show of the same ad.
        dialog.showAndRender(interstitialAd);
    }

    private void preload()
    {
        if(preloadTryCount >= MAX_PRELOAD_TIMES) return;
        incent.preload(loadListener);
    }

    private void loadInterstitial()
    {
        // Loads through the SDK ad service and reports to the same listener the dialog uses, which
        // stores the ad in interstitialAd.
        AppLovinSdk.getInstance(context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, interstitialLoadListener);
    }

    @Override
    public String getPlatformName() {
        return "AppLovin";
    }
}
