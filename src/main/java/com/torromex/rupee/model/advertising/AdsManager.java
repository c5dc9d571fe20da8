/*
 * Picks which ad network serves each rewarded or interstitial request. initialize reads
 * per-country weight tables from the game defaults and builds at most one platform object per
 * network, shared by both ad kinds; it must run before the show methods, which otherwise find
 * empty maps and report no ads. Each show call wraps the caller's callback so the loader is hidden
 * and watch times are stored, then tries platforms from highest weight down and uses the first one
 * with an ad ready. A rewarded success also restarts the bonus countdown kept in MopubState, which
 * tickTimeToAd then counts down.
 */
package com.torromex.rupee.model.advertising;

import android.app.Activity;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.advertising.platfotm.AdMobAdPlatform;
import com.torromex.rupee.model.advertising.platfotm.AppLovinAdPlatform;
import com.torromex.rupee.model.advertising.platfotm.MaxMediationAdPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class AdsManager
{
    /**
     * Weight per platform for rewarded ads, rebuilt by initialize; weights only set the order in
     * which platforms are tried.
     */
    private Map<IAdsPlatform, Float> adsRewardedPlatforms = new HashMap<>();
    private Map<IAdsPlatform, Float> adsInterstitialPlatforms = new HashMap<>();

    /**
     * Holds the countdown to the next ad bonus; the constructor swaps a null argument for a fresh
     * MopubState, so this is never null.
     */
    private MopubState state;

    /**
     * Keys expected in the distribution maps from the game defaults; a key matching none of these
     * is skipped by both loops in initialize.
     */
    public static final String UNITY_PLATFORM = "Unity";
    public static final String ADMOB_PLATFORM = "AdMob";
    public static final String APPLOVIN_PLATFORM = "AppLovin";
    public static final String MAX_MEDIATION_PLATFORM = "MaxMediation";

    public AdsManager(MopubState state)
    {
        if(state == null)
        {
            state = new MopubState();
        }

        this.state = state;
    }

    public void initialize(Activity activity)
    {
        // Country code of the device locale in lower case, e.g. "IN" becomes "in", used to pick
        // the distribution tables.
        String countryID = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);
        AdMobAdPlatform admobPlatform = null;
        AppLovinAdPlatform appLovinAdPlatform = null;
        MaxMediationAdPlatform maxMediationAdPlatform = null;

        // Clearing first makes a repeat call replace the platforms rather than add to them;
        // objects from an earlier call are not reused, since the locals start out null.
        adsRewardedPlatforms.clear();
        adsInterstitialPlatforms.clear();

        Map<String, Float> rewaredDistribution = Manager.getGameDefaults().getAdsRewardedDistributionByCountry(countryID);

        for (Map.Entry<String, Float> distributionEntry : rewaredDistribution.entrySet())
        {
            // A negative weight switches a platform off for this country; a weight of zero still
            // registers it, at the bottom of the order.
            if(distributionEntry.getValue() < 0f) continue;

            switch (distributionEntry.getKey())
            {
                case UNITY_PLATFORM:
                    // Unity entries only log; no platform is added for them.
                    Timber.e("Create unity ad platform");
                    break;
                case ADMOB_PLATFORM:
                    // Created lazily so a network named in both tables gets one instance, which
                    // the interstitial loop below reuses.
                    if(admobPlatform == null)
                    {
                        admobPlatform = new AdMobAdPlatform(activity);
                    }

                    adsRewardedPlatforms.put(admobPlatform, distributionEntry.getValue());

                    break;
                case APPLOVIN_PLATFORM:
                    if(appLovinAdPlatform == null)
                    {
                        appLovinAdPlatform = new AppLovinAdPlatform(activity);
                    }

                    adsRewardedPlatforms.put(appLovinAdPlatform, distributionEntry.getValue());

                    break;
                case MAX_MEDIATION_PLATFORM:

                    if(maxMediationAdPlatform == null)
                    {
                        maxMediationAdPlatform = new MaxMediationAdPlatform(activity);
                    }

                    adsRewardedPlatforms.put(maxMediationAdPlatform, distributionEntry.getValue());

                    break;
            }
        }

        Map<String, Float> interstitialDistribution = Manager.getGameDefaults().getAdsInterstitialDistributionByCountry(countryID);

        for (Map.Entry<String, Float> distributionEntry : interstitialDistribution.entrySet())
        {
            // Same rules as the rewarded loop; an instance created there is reused here rather
            // than constructed again.
            if(distributionEntry.getValue() < 0f) continue;

            switch (distributionEntry.getKey())
            {
                case UNITY_PLATFORM:
                    Timber.e("Create unity ad platform");
                    break;
                case ADMOB_PLATFORM:

                    if(admobPlatform == null)
                    {
                        admobPlatform = new AdMobAdPlatform(activity);
                    }

                    adsInterstitialPlatforms.put(admobPlatform, distributionEntry.getValue());

                    break;
                case APPLOVIN_PLATFORM:
                    if(appLovinAdPlatform == null)
                    {
                        appLovinAdPlatform = new AppLovinAdPlatform(activity);
                    }

                    adsInterstitialPlatforms.put(appLovinAdPlatform, distributionEntry.getValue());
                    break;

                case MAX_MEDIATION_PLATFORM:

                    if(maxMediationAdPlatform == null)
                    {
                        maxMediationAdPlatform = new MaxMediationAdPlatform(activity);
                    }

                    adsInterstitialPlatforms.put(maxMediationAdPlatform, distributionEntry.getValue());

                    break;
            }
        }
    }

    public void tickTimeToAd(long deltaTime)
    {
        // Counts down only while positive, so the value can end below zero by up to one delta: 500
        // left minus 800 gives -300, and later ticks leave it there.
        if (state.getTimeToAdBonus() <= 0) return;
        state.setTimeToAdBonus(state.getTimeToAdBonus() - deltaTime);
    }

    private void rewardForWatching()
    {
        addBonusCrystal();
    }

    private void addBonusCrystal()
    {
        // Restarts the countdown at the configured interval and shows the reward alert with no
        // callback.
        state.setTimeToAdBonus(Manager.getGameDefaults().getMopubTimeInterval());
        Manager.getAlertsManager().showVideoRewardAlert(null);
    }

    public void showRewardedAd(final CancelableBlock<Void> showAdCallback)
    {
        // Subscribers get an immediate success with no ad and no bonus, since rewardForWatching
        // runs only through prepareCallback.
        if (Manager.getGameState().isSubscriptionAvailable())
        {
            if(showAdCallback != null) showAdCallback.onSuccess(null);
            return;
        }

        Common.sendIntent("ui_show_loader");

        // Every outcome hides the loader before the caller hears it. Success and cancel record
        // both the rewarded and the interstitial watch time; a failure records only the
        // interstitial one, which still delays the next interstitial.
        CancelableBlock<Void> callback = new CancelableBlock<Void>() {
            @Override
            public void onCancel() {
                Manager.getGameState().setLastRewardedlWatch(System.currentTimeMillis());
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");

                if(showAdCallback != null) showAdCallback.onCancel();
            }

            @Override
            public void onSuccess(Void data) {
                Manager.getGameState().setLastRewardedlWatch(System.currentTimeMillis());
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");
                if(showAdCallback != null) showAdCallback.onSuccess(data);
            }

            @Override
            public void onFail(Exception error) {
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");
                if(showAdCallback != null) showAdCallback.onFail(error);
            }
        };

        // Sorted afresh on each call, so tied platforms may swap order between calls. Example:
        // AdMob 0.7 and AppLovin 0.3 means AdMob is tried first and AppLovin only when AdMob has
        // no ad ready.
        Map<IAdsPlatform, Float> platformsByWeight = sortHashMapByValues(adsRewardedPlatforms);

        for(Map.Entry<IAdsPlatform, Float> platform: platformsByWeight.entrySet())
        {
            IAdsPlatform adsPlatform = platform.getKey();

            if(adsPlatform.isRewardedAdsAvailable())
            {
                // prepareCallback sits between the platform and the callback above, so the bonus
                // is granted before the loader is hidden and the caller is told.
                adsPlatform.showRewardedAd(prepareCallback(callback));
                Log.i("Platform",adsPlatform.getPlatformName());
                return;
            }
        }

        // Reached when no platform has an ad, including when initialize was never called; the
        // caller hears a cancel, not a failure.
        Manager.getAnalyticsManager().sendNoAds();
        Common.sendIntent("ui_hide_loader");
        if(showAdCallback != null) showAdCallback.onCancel();
    }

    public void showInterstitialAd(final CancelableBlock<Void> showAdCallback)
    {
        // These three early returns neither show the loader nor call the callback, so a caller
        // must not wait on it in these cases.
        if (Manager.getGameState().isSubscriptionAvailable()) return;

        if(!Manager.getGameDefaults().isInterstitialEnabled()) return;
        if(!interstitialIsReady()) return;

        Common.sendIntent("ui_show_loader");
        // Set before any platform is tried, so it is true even if no ad ends up showing.
        Manager.getGameState().setFirstInterstitial(true);
        CancelableBlock<Void> callback = new CancelableBlock<Void>() {
            @Override
            public void onCancel() {
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");

                if(showAdCallback != null) showAdCallback.onCancel();
            }

            @Override
            public void onSuccess(Void data) {
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");
                if(showAdCallback != null) showAdCallback.onSuccess(data);
            }

            @Override
            public void onFail(Exception error) {
                Manager.getGameState().setLastInterstitialWatch(System.currentTimeMillis());
                Common.sendIntent("ui_hide_loader");
                if(showAdCallback != null) showAdCallback.onFail(error);
            }
        };

        // Interstitials pass the callback straight to the platform with no prepareCallback, so no
        // bonus is granted.
        Map<IAdsPlatform, Float> platformsByWeight = sortHashMapByValues(adsInterstitialPlatforms);

        for(Map.Entry<IAdsPlatform, Float> platform: platformsByWeight.entrySet())
        {
            IAdsPlatform adsPlatform = platform.getKey();

            if(adsPlatform.isInterstitialAdsAvailable())
            {
                adsPlatform.showInterstitialAd(callback);
                Log.i("Platform",adsPlatform.getPlatformName());
                return;
            }
        }

        Manager.getAnalyticsManager().sendNoAdsInterstitial();
        Common.sendIntent("ui_hide_loader");
        if(showAdCallback != null)  showAdCallback.onCancel();
    }

    private boolean interstitialIsReady()
    {
        // Milliseconds since the last recorded interstitial; the comparison is strict, so with a
        // 60000 ms gap an interstitial is allowed from 60001 ms on.
        long interstitialTime = System.currentTimeMillis() - Manager.getGameState().getLastInterstitialWatch();
        long betweenTime = Manager.getGameDefaults().getTimeBetweenInterstitial();

        return interstitialTime > betweenTime;
    }

    private Map<IAdsPlatform, Float> sortHashMapByValues(Map<IAdsPlatform, Float> passedMap)
    {
        // Copies the entries so the passed map is left untouched; the result is a LinkedHashMap so
        // iteration follows the sorted order.
        List<Map.Entry<IAdsPlatform, Float>> mapValues = new ArrayList<>(passedMap.entrySet());

        // Highest weight first; equal weights are ordered randomly
        Collections.sort(mapValues, (o1, o2) -> {
            if (o2.getValue().compareTo(o1.getValue()) == 0)
                return Double.compare(Math.random(), Math.random());
            else
                return (o2.getValue()).compareTo(o1.getValue());

        });

        Map<IAdsPlatform, Float> sortedMap = new LinkedHashMap<>();

        for(Map.Entry<IAdsPlatform, Float> entry: mapValues)
        {
            sortedMap.put(entry.getKey(),entry.getValue());
        }

        return sortedMap;
    }

    public boolean checkAdsAvailability()
    {
        // Checks in plain map order, since only whether any platform is ready matters; the AdMob
        // and AppLovin checks may start a load as a side effect.
        for (Map.Entry<IAdsPlatform, Float> platform: adsRewardedPlatforms.entrySet())
        {
            if(platform.getKey().isRewardedAdsAvailable())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the rewarded callback so rewardForWatching runs on success, before the wrapped
     * callback; cancel and failure pass through with no reward.
     */
    private CancelableBlock<Void> prepareCallback(final CancelableBlock<Void> showAdCallback)
    {
        return new CancelableBlock<Void>() {
            @Override
            public void onCancel() {
                if(showAdCallback != null) showAdCallback.onCancel();
            }

            @Override
            public void onSuccess(Void data) {
                rewardForWatching();
                if(showAdCallback != null) showAdCallback.onSuccess(data);
            }

            @Override
            public void onFail(Exception error) {
                if(showAdCallback != null) showAdCallback.onFail(error);
            }
        };
    }
}
