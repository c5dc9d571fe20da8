package com.torromex.rupee.model.advertising;

import com.torromex.rupee.model.CancelableBlock;

/**
 * One ad network. A show call reports through the callback: success when the ad was watched
 * (rewarded) or closed (interstitial), fail when it could not be shown.
 */
public interface IAdsPlatform {
    boolean isRewardedAdsAvailable();

    boolean isInterstitialAdsAvailable();

    void showRewardedAd(CancelableBlock<Void> showAdCallback);

    void showInterstitialAd(CancelableBlock<Void> showAdCallback);

    String getPlatformName();
}
