/*
 * Loads the game's tunable settings from a JSON config file and a separate offers file, then
 * exposes them through getters. init() picks each file's path, copies the bundled asset to that
 * path when no file exists yet, and parses the file. It then passes the "data" object to
 * getValuesFromDictionary, which fills the instance fields one key at a time, so a key that is
 * absent leaves the field at its initial value. Many durations arrive in seconds and are
 * multiplied by 1000 while parsing. A few getters convert instead when they are read, or read from
 * the Subscription or the raw advertisement JSON kept on the instance.
 */
package com.torromex.rupee.model.core;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.ConfigLoader;
import com.torromex.rupee.controller.core.ConfigType;
import com.torromex.rupee.helpers.StringHelper;
import com.torromex.rupee.helpers.TreeHelperDbj;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.seasonalOffer.OffersData;
import com.torromex.rupee.model.shop.PurchaserConfig;
import com.torromex.rupee.model.shop.PurchaserInfo;
import com.torromex.rupee.model.shop.Subscription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class GameDefaults {
    /**
     * The string constants below are JSON key names. Most are read from the top-level "data"
     * object, while the time_to_* and offline/payback/skip keys sit inside the "bug" object and
     * the interstitial and privacy keys sit inside "advertisements" and "privacy_policy".
     */
    private static final String TAG = "GameDefaults";
    private static final String GD_API_URL = "api_url";
    private static final String GD_REFERAL_URL = "referal_url";
    private static final String GD_MORE_APPS_URL = "more_apps_url";
    private static final String GD_APP_REVISION = "app_revision";
    private static final String GD_VK_URL = "vk_url";
    private static final String GD_FB_URL = "fb_url";
    private static final String GD_IMAGES_LINK = "images_link";
    private static final String GD_ALLOW_FRIENDS = "allow_friends";
    private static final String GD_TESTER_MULT = "tester_multiplier";
    private static final String GD_COINS_FLUSH_INTERVAL = "coins_flush_interval";
    private static final String GD_EXCHANGE_SPREAD = "exchange_spread";
    private static final String GD_EXCHANGE_DELTA = "exchange_delta";
    private static final String GD_OFFLINE_MINING_LIMIT = "offline_mining_limit";
    private static final String LOG_TAG = "GameDefaults";
    private static final String GD_SATOSHI_MULTIPLIER = "satoshi_multiplier";
    private static final String GD_SHOP_BUILDING_LUCKY_FACTOR = "building_lucky_factor";
    private static final String GB_COUNT_START_APP_FOR_SHOW_BANNERS = "count_start_app_for_show_banners";
    private static final String GB_TIMEOUT_BANNERS_MINUTE = "timeout_banners_minute";
    private static final String GD_BUILDING_HARD_PRICE_AVAILABLE_AT_SOFT_PRICE_MULTIPLIED_BY = "building_hard_price_available_at_soft_price_multiplied_by";
    private static final String GD_BUILDING_HARD_PRICE_CONVERTER_MAX_CAP_BY_BUILDING_PRICE_MULTIPLIER = "building_hard_price_converter_max_cap_by_building_price_multiplier";
    private static final String GD_HINT_TIMER_INITIAL = "hint_timer_initial";
    private static final String GD_HINT_TIMER = "hint_timer";
    private static final String GD_BUILDINGS_TO_INCREASE_HINT = "buildings_to_increase_hint";
    private static final String GD_RESET_STARS = "reset_stars";
    private static final String GD_BASE_PPC = "base_people_per_click";
    private static final String GD_BASE_PPS = "base_people_per_second";
    private static final String GD_BASE_BG_PPS_MULT = "base_background_pps_multiplier";
    private static final String GD_FB_BONUS = "facebook_bonus_stars";
    private static final String GD_BONUS_X3_TIME = "bonus_x3_time";
    private static final String GD_BONUS_X2_MULTIPLIER = "bonus_x2_multiplier";
    private static final String GD_BONUS_X2_TIME = "bonus_x2_time";
    private static final String GD_BONUS_X2_RELOAD = "bonus_x2_reload";
    private static final String GD_BONUS_X3_PROBABILITY = "bonus_x3_probability";
    private static final String GD_BONUS_X3_MULTIPLIER = "bonus_x3_multiplier";
    private static final String GD_BONUS_X7_TIME = "bonus_x7_time";
    private static final String GD_BONUS_X7_PROBABILITY = "bonus_x7_probability";
    private static final String GD_BONUS_X7_MULTIPLIER = "bonus_x7_multiplier";
    private static final String GD_BONUS_BRIBE_PEOPLE_MP = "bonus_bride_people_mp";
    private static final String GD_BONUS_BRIBE_TIME = "bonus_bride_time";
    private static final String GD_BONUS_BRIBE_P = "bonus_bride_probability";
    private static final String GD_BONUS_BRIBE_FAIR_ADS_ENABLED = "is_bonus_bride_fair_ads_enabled";
    private static final String GD_BONUS_BRIBE_APPEARANCE_BILDING = "bonus_bride_appearance_building";
    private static final String GD_HEAT_MULTIPLIER_PC = "heat_multiplier_per_click";
    private static final String GD_HEAT_MULTIPLIER_MAX = "heat_multiplier_max";
    private static final String GD_HEAT_MULTIPLIER_COOL = "heat_multiplier_cooldown";
    private static final String GD_BUILDINGS_LEADERBOARD = "buildings_leaderboard";
    private static final String GD_BONUS_BRIBE_APPEARANCE = "bonus_bribe_time_appearance";
    private static final String GD_NEXT_BUILDING_ADS_SUM_BOUND = "next_building_ads_sum_bound";
    private static final String GD_NEXT_BUILDING_ADS_INTERVAL = "next_building_ads_interval";
    private static final String GD_NEXT_BUILDING_SELF_INTERVAL = "next_building_self_interval";
    private static final String GD_PLUS_ONE_BUILDING_ADS_INTERVAL = "plus_one_building_ads_interval";
    private static final String GD_BONUS_X7_APPEARANCE = "bonus_x7_time_appearance";
    private static final String GD_BONUS_X3_APPEARANCE = "bonus_x3_time_appearance";
    private static final String GD_BUILDINGS_MULTIPLIERS = "buildings_purchase_multipliers";
    private static final String GD_DEVELOPER_EMAIL = "developer_mail";
    private static final String GD_RETURN_PUSH_DELAY = "return_push_time_delay";
    private static final String GD_LEAGUE_UP_REWARD = "league_up_reward";
    private static final String GD_LEAGUE_TIME = "update_league_time_gmt";
    private static final String GD_LEAGUE_TOP_STARS = "league_top_stars";
    private static final String GD_LEAGUE_TOP_MULTIPLIERS = "league_top_multipliers";
    private static final String GD_GOLD_MINIMUM_LEAGUE = "gold_reward_minimum_league";
    private static final String GD_FW_VIDEO_SALE_TIME = "fortune_wheel_video_sale_time";
    private static final String GD_FW_CHARGES_AMOUNT = "fortune_wheel_charges_amount";
    private static final String GD_FW_CHARGES_REPAIR_TIME = "fortune_wheel_charges_repair_time";
    private static final String GD_FW_TIME_DIC = "fortune_wheel_time";
    private static final String GD_FW_PROBABILITY_DIC = "fortune_wheel_probability";
    private static final String GD_DOUBLE_IAP_TIME = "double_iap_time";
    private static final String GD_AD_INTERVAL = "ad_interval";
    private static final String GD_REFERAL_ALERT_APPEAR_INTERVAL = "referal_alert_appear_interval";
    private static final String GD_OFFLINE_POWER = "offline_power";
    private static final String GD_REFERAL_REWARD = "referal_reward";
    private static final String GD_BUG = "bug";
    private static final String GD_TIME_TO_START = "time_to_start";
    private static final String GD_TIME_TO_END = "time_to_end";
    private static final String GD_OFFLINE_TIME_TO_RESET = "offline_time_to_reset";
    private static final String GD_PAYBACK_PRICE = "payback_price";
    private static final String GD_TIME_SKIP_FOR_AD = "time_skip_for_ad";
    private static final String GD_SUBSCRIPTION = "subscription";
    private static final String GD_ADVERTISEMENTS = "advertisements";
    private static final String GD_INTERSTITIAL_ENABLED = "interstitial_enabled";
    private static final String GD_REWARDED_DISTRIBUTION = "rewarded_distribution";
    private static final String GD_INTERSTITIAL_DISTRIBUTION = "interstitial_distribution";
    private static final String GD_FIRST_INTERSTITIAL = "time_to_first_interstitial";
    private static final String GD_BETWEEN_INTERSTITIAL = "time_between_interstitial";
    private static final String GD_PRIVACY_POLICY = "privacy_policy";
    private static final String GD_TERMS_URL = "terms_url";
    private static final String GD_PRIVACY_URL = "privacy_url";
    private static final String GD_EEA_INCLUDED_COUNTRIES = "included_countries";
    private static final String GD_GDPR_REPEATABLE = "gdpr_repeatable";
    private static final String GD_GDPR_INTERVAL = "gdpr_interval";
    private static final String GD_SOCIAL_TEXTS = "social_texts_android";
    private static final String GD_SOCIAL_PICS = "social_pics";
    private static final String GD_SOCIAL_LINKS = "social_links";
    private static final String GD_PURCHASER_CONFIG = "purchaser_config";
    private static final String GD_MINIMAL_OFFLINE_PPS = "minimal_offline_pps";
    private static final String GD_MINIMAL_OFFLINE_TIME = "minimal_offline_time";
    private static final String GD_RATING_FIRST_ASK = "first_ask_rating_at";
    private static final String GD_RATING_REMIND = "remind_for_rating";
    private static final String GD_UP_LEAGUE_REVARD = "up_league_reward";
    private static final String GD_BORDELLO_PPS_MAX = "building_bordello_max";
    private static final String GD_BORDELLO_PPS_MIN = "building_bordello_min";
    private static final String GD_BORDELLO_PPS_SLOPE = "building_bordello_slope";
    private static final String GD_SHOP_BUILDING_SHARE_VK_BONUS = "shop_building_share_vk_bonus";
    private static final String GD_UNIT_BUILDING_TIME = "unit_building_time";
    private static final String GD_MOPUB_INTERVAL = "mopub_ad_interval";
    private static final String GB_VK_MONEY_FOR_CONNECTION = "vk_money_for_connection";
    private static final String GB_VK_MONEY_FOR_INVITE_FRIEND = "vk_money_for_invite_friend";
    private static final String GB_VK_MONEY_FOR_JOIN_IN_GROUP = "vk_money_for_join_in_group";
    private static final String GB_VK_MONEY_FOR_SHARE_ON_WELL = "vk_money_for_share_on_well";
    private static final String GB_VK_ID_GAME_GROUP = "vk_id_game_group";
    private static final String GB_VK_ID_OTHER_GROUPS = "vk_id_other_groups";

    /**
     * Filled by getValuesFromDictionary. The social URLs stay null when their key is missing, but
     * apiUrl falls back to a built-in address.
     */
    private String apiUrl;
    private String referalUrl;
    private String moreAppsUrl;
    private String vkUrl;
    private String fbUrl;

    private double exchangeSpread;
    private double exchangeDelta;

    /**
     * Stays 1 when the config has no tester_multiplier key; init() also sets it to 1 before
     * parsing.
     */
    private double testerMultiplier = 1;
    private String appRevision;
    private String imagesLink;

    /**
     * Mapped by Jackson from the whole offers file in init(), not from the "data" object of the
     * game config.
     */
    private OffersData offersData;

    private double satoshiMultiplier;
    private int paybackPrice;

    /**
     * Builds a fully populated instance. It returns null when either config file cannot be read as
     * JSON, and it throws a RuntimeException when the offers JSON cannot be mapped to OffersData.
     * The game config is parsed completely before the offers file is touched, so a failure on
     * offers discards the already parsed game values.
     */
    @SuppressWarnings("unchecked")
    public static GameDefaults init() {
        GameDefaults defaults = new GameDefaults();
        defaults.testerMultiplier = 1;
        // The application-supplied path wins, and ConfigLoader's path for ConfigType.Game is used
        // only when the application returns null.
        String pathToFile = ClickerCoreApplication.getPathToConfig();
        if (pathToFile == null) {
            pathToFile = ConfigLoader.getConfigPath(ConfigType.Game);
        }
        File gameDefaultsFile = new File(pathToFile);
        JSONObject gameDefaultsDictionary;
        // On first run no config exists on disk, so the packaged asset is copied to the target
        // path. A failure here is only logged, and the read below then decides whether init()
        // returns null.
        if (!gameDefaultsFile.exists()) {
            try {
                // mkdirs creates the parent folders that FileOutputStream needs. It is a no-op
                // when they already exist.
                gameDefaultsFile.getParentFile().mkdirs();
                try (InputStream assetsFile = ClickerCoreApplication.getContext().getAssets().open(ConfigType.Game.path())) {
                    // The asset is read in a single read() call into a buffer sized by
                    // available(), and then written in one write() call. The try-with-resources
                    // blocks close both streams even when the write throws.
                    byte[] buffer = new byte[assetsFile.available()];
                    assetsFile.read(buffer);
                    try (FileOutputStream outputStream = new FileOutputStream(gameDefaultsFile)) {
                        outputStream.write(buffer);
                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Can't load file from assets: " + ex.getLocalizedMessage());
            }
        }

        try {
            // Any parse or IO failure ends init() with null, so callers must handle a null
            // GameDefaults.
            gameDefaultsDictionary = StringHelper.toJsonObject(gameDefaultsFile);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "File not exists: " + e.getLocalizedMessage());
            return null;
        }


        // optJSONObject yields null when "data" is missing or not an object.
        // getValuesFromDictionary calls has() on its argument immediately, so a non-null "data"
        // object is a precondition.
        JSONObject gameDefaultsData = gameDefaultsDictionary.optJSONObject("data");
        defaults.getValuesFromDictionary(gameDefaultsData);
        // The "version" field is read from the top level of the file, beside "data", and optString
        // gives an empty string when it is absent.
        defaults.serviceAppVersion = gameDefaultsDictionary.optString("version");

        // Follows the same resolve, copy-from-assets and parse steps as the game config, using
        // ConfigType.Offers.
        String pathToOffers = ClickerCoreApplication.getPathToOffers();
        if(pathToOffers == null) {
            pathToOffers = ConfigLoader.getConfigPath(ConfigType.Offers);
        }

        File offersFile = new File(pathToOffers);
        JSONObject offersDictionary;
        if (!offersFile.exists()) {
            try {
                offersFile.getParentFile().mkdirs();
                try (InputStream assetsFile = ClickerCoreApplication.getContext().getAssets().open(ConfigType.Offers.path())) {
                    byte[] buffer = new byte[assetsFile.available()];
                    assetsFile.read(buffer);
                    try (FileOutputStream outputStream = new FileOutputStream(offersFile)) {
                        outputStream.write(buffer);
                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Can't load file from assets: " + ex.getLocalizedMessage());
            }
        }

        try {
            offersDictionary = StringHelper.toJsonObject(offersFile);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "File not exists: " + e.getLocalizedMessage());
            return null;
        }

        // The offers JSON is serialized back to a string so that Jackson can bind it to
        // OffersData. A binding failure is treated as fatal, unlike the softer handling of file
        // errors above.
        ObjectMapper offersObjectMapper = new ObjectMapper();

        try {
            defaults.offersData = offersObjectMapper.readValue(offersDictionary.toString(), OffersData.class);
        } catch (IOException e) {
            Log.e(TAG, "Can't read the config", e);
            throw new RuntimeException("Can't read the config");
        }

        return defaults;
    }

    public OffersData getOffersData() {
        return offersData;
    }

    /**
     * Not read from the config, so every instance reports 100 from getTaskTime.
     */
    private long taskTime = 100;
    /**
     * These People defaults of 0.0 are replaced only when initial_people or base_people_per_second
     * is present in the config.
     */
    private People initialPeople = new People(0.0);
    private People basePeoplePerSecond = new People(0.0);

    private static final String GD_INITIAL_PEOPLE = "initial_people";
    private static final String GD_INITIAL_STARS = "initial_stars";
    private static final String GD_BUILDING_MAX_ID = "building_max_start_id";
    private static final String GD_BUILDING_TIME_TO_CR = "building_time_in_crystals";

    private static final String GD_FW_PPS_MIN = "fortune_wheel_pps_min";
    private static final String GD_FW_AVOID_STARS = "fortune_wheel_avoid_stars";
    private static final String GD_FW_RESPIN_STARS = "fortune_wheel_respin_stars";
    private static final String GD_FW_RESPIN_STARS_MP = "fortune_wheel_respin_stars_mp";
    private static final String GD_TERMINAL_FIRST_BONUS_ARTIFACT_ID = "terminal_first_bonus_artifact_id";

    public long getBonusBribeTimeAppearance() {
        return bonusBribeTimeAppearance;
    }

    /**
     * Kept exactly as configured, unlike the three interval getters beside it, whose values were
     * multiplied by 1000 while parsing.
     */
    public long getNextBuildingAdsSumBound() {
        return nextBuildingAdsSumBound;
    }

    public long getNextBuildingAdsInterval() {
        return nextBuildingAdsInterval;
    }

    public long getNextBuildingSelfInterval() {
        return nextBuildingSelfInterval;
    }

    public long getPlusOneBuildingAdsInterval() {
        return plusOneBuildingAdsInterval;
    }

    public double getTesterMultiplier() {
        return testerMultiplier;
    }

    public long getTaskTime() {
        return taskTime;
    }

    public People getInitialPeople() {
        return initialPeople;
    }

    public People getBasePeoplePerSecond() {
        return basePeoplePerSecond;
    }

    public People getBasePeoplePerClick() {
        return basePeoplePerClick;
    }

    /**
     * Instance initializers run in textual order before any config parsing. At this point
     * satoshiMultiplier still holds its default 0.0, so the starting value is a People of 0.0
     * until base_people_per_click replaces it.
     */
    private People basePeoplePerClick = new People(satoshiMultiplier);

    public int getInitialStar() {
        return initialStars;
    }

    /**
     * initialStars and most fields below keep Java defaults (0, 0.0, false, null) unless their key
     * appears in the config.
     */
    private int initialStars;
    private String buildingsLeaderboard;

    private int buildingMaxStartId = 0;
    /**
     * socialTexts maps kind to language to text. socialPics and socialLinks map a key to a string.
     * All three start empty and are added to, not replaced, on each parse.
     */
    private Map<String, Map<String, String>> socialTexts = new HashMap<>();
    private Map<String, String> socialPics = new HashMap<>();
    private Map<String, String> socialLinks = new HashMap<>();
    /**
     * Starts empty and is replaced as a whole by a successful Jackson parse of purchaser_config. A
     * failed parse keeps the previous map.
     */
    private Map<PurchaserInfo.Kind, PurchaserConfig> purchaserConfigMap = new HashMap<>();
    /**
     * Set only by init() from the top-level "version" field, not from "data".
     */
    private String serviceAppVersion;
    private People facebookConnectBonus = new People(0.0);
    /**
     * These fortune-wheel maps are filled with putAll, so a second getValuesFromDictionary call
     * merges new keys into the existing entries.
     */
    private Map<String, Double> fortuneWheelTimeDic = new HashMap<>();
    private Map<String, Double> fortuneWheelProbabilityDic = new HashMap<>();
    /**
     * Both reward maps stay null unless their config keys exist. A new map is built on each parse.
     */
    private Map<String, Integer> crystalLeagueRewards;
    private Map<String, Double> goldPlaceRewards;
    private int leagueUpReward;
    private String leagueUpdateTime;
    private int goldRewardMinimumLeague;
    private long bonusProAppearance;
    private long bonusX3Appearance;
    private long bonusX7Appearance;

    private long bonusX3Time;
    private double bonusX3Multiplier;

    private long bonusX7Time;
    private double bonusX7Multiplier;
    private double bonusX7Probability;

    private long bonusX2Time;
    private long bonusX2Reload;

    private double bonusX3Probability;
    private double bonusX2Multiplier;

    private double baseBackgroundPPSMultiplier;

    private double heatMultiplierPerClick;
    private double heatMultiplierMax;
    private long heatMultiplierCooldownTime;

    private String developerEmail;
    private double bonusBribeProbability;
    private int bonusBribeAppearanceBuilding;

    private long bonusBribeTimeAppearance;

    private double buildingTimeInCrystals;

    private int buildingBordelloMax;
    private int buildingBordelloMin;
    private int buildingBordelloSlope;

    private int buildingLuckypercentageFactor;

    private int shopBuildingShareVkBonus;
    private long ratingFirstAskTime;
    private long ratingRemindTime;
    private long referalAlertAppearInterval;
    private double minimalOfflinePps;
    private long minimalOfflineTime;
    private double offlinePower;
    private int referalReward;

    private long unitBuildingTime;
    private long returnPushDelay;

    private long offlineMiningLimit;

    private long mopubTimeInterval;
    private double fortuneWheelPPSMin;
    private double fortuneWheelAvoidStars;
    private int fortuneWheelRespinStars;
    private int terminalFirstBonusArtifactId;
    private double fortuneWheelRespinStartMultiplier;
    /**
     * Derived from the "base" entry of fortune_wheel_time rather than read from a key of its own.
     */
    private long fortuneTimeToShowVideo;
    private long fortuneVideoSaleTime;
    private long fortuneChargesRepairTime;
    private int fortuneChargesAmount;
    private long doubleIapTime;
    private double vkMoneyForConnection;
    private double vkMoneyForInviteFriend;
    private double vkMoneyForJoinInGroup;
    private double vkMoneyForShareOnWell;
    private long vkIdGameGroup;
    private long[] vkIdOtherGroups;
    private int timeoutBannersMinute;
    private int countStartAppForShowBanners;
    private int bonusBribePeopleMultiplier;
    /**
     * Stored as an int and exposed as a boolean by isBonusBribeFairAdsEnabled, where any positive
     * value counts as enabled.
     */
    private int bonusBribeFairAdsEnabled;
    private long bonusBribeTime;
    /**
     * Null until buildings_purchase_multipliers is parsed. The keys are integers parsed from the
     * JSON object's string keys.
     */
    private Map<Integer, Double> buildingsPurchaseCountMultipliers;

    private long timeToStart;
    private long timeToEnd;
    private long offlineTimeToReset;
    private long timeSkipForAd;

    private Subscription subscription;
    /**
     * The raw JSON for the advertisement distributions is kept, and the per-country maps are built
     * only when the getters ask for them.
     */
    private JSONObject rewardedDistribution;
    private JSONObject interstitialDistribution;
    private boolean isInterstitialEnabled;
    private long timeToFirstInterstitial;
    private long timeBetweenInterstitial;
    private long adInterval;
    private long nextBuildingAdsSumBound;
    private long nextBuildingAdsInterval;
    private long nextBuildingSelfInterval;
    private long plusOneBuildingAdsInterval;

    private double buildingHardPriceAvailableAtSoftPriceMultipliedBy;
    private double buildingHardPriceConverterMaxCapByBuildingPriceMultiplier;
    private int coinsFlushInterval;
    private boolean allowFriends;
    private int resetStars;
    private int upLeagueRevard;

    private String termsUrl;
    private String privacyUrl;
    private String[] includedCountries;
    private boolean gdprRepeatable;
    private long gdprInterval;

    private long hintTimerInit;
    private long hintTimer;
    private int buildingsToIncreaseHint;



    /**
     * Copies each known key from data into its field. For most keys it first checks has(), so a
     * missing key leaves the existing value in place. The steps run in a set order, and
     * bonusBribeTimeAppearance relies on bonusBribeTime having been read first. data must not be
     * null.
     */
    public void getValuesFromDictionary(JSONObject data) {
        // Unlike the other string settings, apiUrl is always assigned. It uses a built-in fallback
        // address when the key is absent.
        if (data.has(GD_API_URL)) {
            apiUrl = data.optString(GD_API_URL);
        } else {
            apiUrl =  "https://api.game.example/api";
        }

        Log.i(TAG, apiUrl);

        if (data.has(GD_REFERAL_URL)) referalUrl = data.optString(GD_REFERAL_URL);
        if (data.has(GD_MORE_APPS_URL)) moreAppsUrl = data.optString(GD_MORE_APPS_URL);
        if (data.has(GD_VK_URL)) vkUrl = data.optString(GD_VK_URL);
        if (data.has(GD_FB_URL)) fbUrl = data.optString(GD_FB_URL);
        if (data.has(GD_APP_REVISION)) appRevision = data.optString(GD_APP_REVISION);
        if (data.has(GD_IMAGES_LINK)) imagesLink = data.optString(GD_IMAGES_LINK);
        if (data.has(GD_ALLOW_FRIENDS)) allowFriends = data.optBoolean(GD_ALLOW_FRIENDS);
        if (data.has(GD_TESTER_MULT)) testerMultiplier = data.optDouble(GD_TESTER_MULT);
        if (data.has(GD_COINS_FLUSH_INTERVAL)) coinsFlushInterval = data.optInt(GD_COINS_FLUSH_INTERVAL);

        if (data.has(GD_RESET_STARS)) resetStars = data.optInt(GD_RESET_STARS);
        // Each present key replaces the People object rather than mutating it, so callers that
        // kept an older People reference do not see the new value.
        if (data.has(GD_BASE_PPC)) basePeoplePerClick = new People(data.optDouble(GD_BASE_PPC));
        if (data.has(GD_BASE_PPS)) basePeoplePerSecond = new People(data.optDouble(GD_BASE_PPS));
        if (data.has(GD_BASE_BG_PPS_MULT)) baseBackgroundPPSMultiplier = data.optDouble(GD_BASE_BG_PPS_MULT);
        // optInt truncates the config number, so a bonus of 2.7 becomes People built from 2.
        if (data.has(GD_FB_BONUS)) facebookConnectBonus = new People(data.optInt(GD_FB_BONUS));
        // optLong truncates before the conversion to milliseconds, so bonus_x3_time 2.5 gives 2
        // then 2000 ms. The optDouble form used for bonus_x7_time keeps fractions, so 2.5 gives
        // 2500 ms.
        if (data.has(GD_BONUS_X3_TIME)) bonusX3Time = data.optLong(GD_BONUS_X3_TIME) * 1000;
        if (data.has(GD_BONUS_X2_MULTIPLIER)) bonusX2Multiplier = data.optDouble(GD_BONUS_X2_MULTIPLIER);
        if (data.has(GD_BONUS_X2_TIME)) bonusX2Time = data.optLong(GD_BONUS_X2_TIME) * 1000;
        if (data.has(GD_BONUS_X2_RELOAD)) bonusX2Reload = data.optLong(GD_BONUS_X2_RELOAD) * 1000;
        if (data.has(GD_BONUS_X3_PROBABILITY)) bonusX3Probability = data.optDouble(GD_BONUS_X3_PROBABILITY);
        if (data.has(GD_BONUS_X3_MULTIPLIER)) bonusX3Multiplier = data.optDouble(GD_BONUS_X3_MULTIPLIER);
        if (data.has(GD_BONUS_X7_TIME)) bonusX7Time = (long) (data.optDouble(GD_BONUS_X7_TIME) * 1000);
        if (data.has(GD_BONUS_X7_PROBABILITY)) bonusX7Probability = data.optDouble(GD_BONUS_X7_PROBABILITY);
        if (data.has(GD_BONUS_X7_MULTIPLIER)) bonusX7Multiplier = data.optDouble(GD_BONUS_X7_MULTIPLIER);
        if (data.has(GD_BONUS_BRIBE_PEOPLE_MP)) bonusBribePeopleMultiplier = data.optInt(GD_BONUS_BRIBE_PEOPLE_MP);
        // This is stored without the *1000 conversion that the neighbouring bonus times receive.
        if (data.has(GD_BONUS_BRIBE_TIME)) bonusBribeTime = data.optLong(GD_BONUS_BRIBE_TIME);
        if (data.has(GD_BONUS_BRIBE_P)) bonusBribeProbability = data.optDouble(GD_BONUS_BRIBE_P);
        if (data.has(GD_BONUS_BRIBE_FAIR_ADS_ENABLED)) bonusBribeFairAdsEnabled = data.optInt(GD_BONUS_BRIBE_FAIR_ADS_ENABLED);
        if (data.has(GD_BONUS_BRIBE_APPEARANCE_BILDING)) bonusBribeAppearanceBuilding = data.optInt(GD_BONUS_BRIBE_APPEARANCE_BILDING);
        if (data.has(GD_HEAT_MULTIPLIER_PC)) heatMultiplierPerClick = data.optDouble(GD_HEAT_MULTIPLIER_PC);
        if (data.has(GD_HEAT_MULTIPLIER_MAX)) heatMultiplierMax = data.optDouble(GD_HEAT_MULTIPLIER_MAX);
        if (data.has(GD_HEAT_MULTIPLIER_COOL)) heatMultiplierCooldownTime = (long) (data.optDouble(GD_HEAT_MULTIPLIER_COOL) * 1000);
        if (data.has(GD_INITIAL_PEOPLE)) initialPeople = new People(data.optDouble(GD_INITIAL_PEOPLE));
        if (data.has(GD_INITIAL_STARS)) initialStars = data.optInt(GD_INITIAL_STARS);
        if (data.has(GD_BUILDINGS_LEADERBOARD)) buildingsLeaderboard = data.optString(GD_BUILDINGS_LEADERBOARD);
        // The fallback copies bonusBribeTime, which is why this line has to come after the
        // bonus_bride_time read above. When neither key is present the value stays 0.
        if (data.has(GD_BONUS_BRIBE_APPEARANCE)) bonusBribeTimeAppearance = data.optLong(GD_BONUS_BRIBE_APPEARANCE);
        else bonusBribeTimeAppearance = bonusBribeTime;
        // Both hint timers are seconds in the config and are stored in milliseconds, for example
        // 15 becoming 15000.
        if (data.has(GD_HINT_TIMER_INITIAL)) hintTimerInit = data.optLong(GD_HINT_TIMER_INITIAL) * 1000;
        if (data.has(GD_HINT_TIMER)) hintTimer = data.optLong(GD_HINT_TIMER) * 1000;
        if (data.has(GD_BUILDINGS_TO_INCREASE_HINT)) buildingsToIncreaseHint = data.optInt(GD_BUILDINGS_TO_INCREASE_HINT);
        if (data.has(GD_NEXT_BUILDING_ADS_SUM_BOUND)) nextBuildingAdsSumBound = data.optLong(GD_NEXT_BUILDING_ADS_SUM_BOUND);
        if (data.has(GD_NEXT_BUILDING_ADS_INTERVAL)) nextBuildingAdsInterval = data.optLong(GD_NEXT_BUILDING_ADS_INTERVAL) * 1000;
        if (data.has(GD_NEXT_BUILDING_SELF_INTERVAL)) nextBuildingSelfInterval = data.optLong(GD_NEXT_BUILDING_SELF_INTERVAL) * 1000;
        if (data.has(GD_PLUS_ONE_BUILDING_ADS_INTERVAL)) plusOneBuildingAdsInterval = data.optLong(GD_PLUS_ONE_BUILDING_ADS_INTERVAL) * 1000;


        // These appearance values go through optDouble before the cast, so fractional seconds
        // survive. For example, 0.75 gives 750 ms.
        if (data.has(GD_BONUS_X7_APPEARANCE)) {
            bonusX7Appearance = (long) (data.optDouble(GD_BONUS_X7_APPEARANCE) * 1000);
        }
        if (data.has(GD_BONUS_X3_APPEARANCE)) {
            bonusX3Appearance = (long) (data.optDouble(GD_BONUS_X3_APPEARANCE) * 1000);
        }






        // Each parse that sees this key builds a fresh map. Keys that are not integers or values
        // that are not numbers are skipped without being logged. For example, {"10": 1.5, "x": 2}
        // yields {10=1.5}. The key must hold a JSON object, because keys() is called on the result
        // directly.
        if (data.has(GD_BUILDINGS_MULTIPLIERS)) {
            buildingsPurchaseCountMultipliers = new HashMap<>();
            JSONObject buildingsMultipliers = data.optJSONObject(GD_BUILDINGS_MULTIPLIERS);

            for(Iterator iterator = buildingsMultipliers.keys();iterator.hasNext();) {
                String key = (String) iterator.next();
                try {
                    int intKey = Integer.parseInt(key);
                    double value = buildingsMultipliers.getDouble(key);
                    buildingsPurchaseCountMultipliers.put(intKey,value);
                }catch (NumberFormatException e){

                }catch (JSONException e){

                }
            }
        }

        // When the key is absent the address comes from the app's string resources, which needs
        // ClickerCoreApplication's context to be available during parsing.
        if (data.has(GD_DEVELOPER_EMAIL)) {
            developerEmail = data.optString(GD_DEVELOPER_EMAIL);
        } else {
            developerEmail = ClickerCoreApplication.getContext().getString(R.string.developer_mail);
        }


        if (data.has(GD_RETURN_PUSH_DELAY)) returnPushDelay = (long) (data.optDouble(GD_RETURN_PUSH_DELAY) * 1000);
        if (data.has(GD_LEAGUE_UP_REWARD)) leagueUpReward = data.optInt(GD_LEAGUE_UP_REWARD);
        if (data.has(GD_LEAGUE_TIME)) leagueUpdateTime = data.optString(GD_LEAGUE_TIME);
        // Entries are walked through names() by index, and each value is read with optInt. A value
        // that is not numeric is stored as 0, so {"1": 50, "2": "a"} gives {1=50, 2=0}.
        if (data.has(GD_LEAGUE_TOP_STARS)) {
            JSONObject rewards = data.optJSONObject(GD_LEAGUE_TOP_STARS);
            crystalLeagueRewards = new HashMap<>();
            for (int i = 0; i < rewards.length(); i++) {
                crystalLeagueRewards.put(rewards.names().opt(i).toString(), rewards.optInt(rewards.names().opt(i).toString()));
            }
        }

        // Built the same way as the star rewards, but with optDouble, so a value that is not
        // numeric is stored as NaN rather than 0.
        if (data.has(GD_LEAGUE_TOP_MULTIPLIERS)) {
            JSONObject prizes = data.optJSONObject(GD_LEAGUE_TOP_MULTIPLIERS);
            goldPlaceRewards = new HashMap<>();
            for (int i = 0; i < prizes.length(); i++) {
                goldPlaceRewards.put(prizes.names().opt(i).toString(), prizes.optDouble(prizes.names().opt(i).toString()));
            }
        }
        if (data.has(GD_GOLD_MINIMUM_LEAGUE)) goldRewardMinimumLeague = data.optInt(GD_GOLD_MINIMUM_LEAGUE);
        if (data.has(GD_FW_VIDEO_SALE_TIME)) fortuneVideoSaleTime = data.optLong(GD_FW_VIDEO_SALE_TIME) * 1000;
        if (data.has(GD_FW_PPS_MIN)) fortuneWheelPPSMin = data.optDouble(GD_FW_PPS_MIN);
        if (data.has(GD_FW_AVOID_STARS)) fortuneWheelAvoidStars = data.optDouble(GD_FW_AVOID_STARS);
        if (data.has(GD_FW_RESPIN_STARS)) fortuneWheelRespinStars = data.optInt(GD_FW_RESPIN_STARS);
        if (data.has(GD_FW_RESPIN_STARS_MP)) fortuneWheelRespinStartMultiplier = data.optDouble(GD_FW_RESPIN_STARS_MP);



        if (data.has(GD_TERMINAL_FIRST_BONUS_ARTIFACT_ID)) {
            terminalFirstBonusArtifactId = data.optInt(GD_TERMINAL_FIRST_BONUS_ARTIFACT_ID);
        }
        if (data.has(GD_FW_CHARGES_AMOUNT)) fortuneChargesAmount = data.optInt(GD_FW_CHARGES_AMOUNT);
        if (data.has(GD_FW_CHARGES_REPAIR_TIME)) fortuneChargesRepairTime = data.optLong(GD_FW_CHARGES_REPAIR_TIME) * 1000;
        // fortune_wheel_time must contain a "base" entry, because get("base") is unboxed directly.
        // A base of 30.0 produces fortuneTimeToShowVideo = 30000 ms.
        if (data.has(GD_FW_TIME_DIC)) {
            JSONObject fortuneWheelTime = data.optJSONObject(GD_FW_TIME_DIC);
            fortuneWheelTimeDic.putAll(Common.getMapFromJSONObject(fortuneWheelTime, Double.class));
            fortuneTimeToShowVideo = fortuneWheelTimeDic.get("base").longValue() * 1000;
        }

        if (data.has(GD_FW_PROBABILITY_DIC)) {
            JSONObject fortuneWheelProbability = data.optJSONObject(GD_FW_PROBABILITY_DIC);
            fortuneWheelProbabilityDic.putAll(Common.getMapFromJSONObject(fortuneWheelProbability, Double.class));
        }

        // doubleIapTime and adInterval are stored exactly as configured, with no millisecond
        // conversion.
        if (data.has(GD_DOUBLE_IAP_TIME)) doubleIapTime = data.optLong(GD_DOUBLE_IAP_TIME);

        if (data.has(GD_AD_INTERVAL)) adInterval = data.optLong(GD_AD_INTERVAL);



        if (data.has(GD_BUILDING_TIME_TO_CR)) buildingTimeInCrystals = data.optDouble(GD_BUILDING_TIME_TO_CR);
        if (data.has(GD_EXCHANGE_SPREAD)) exchangeSpread = data.optDouble(GD_EXCHANGE_SPREAD);
        if (data.has(GD_EXCHANGE_DELTA)) exchangeDelta = data.optDouble(GD_EXCHANGE_DELTA);
        if (data.has(GD_BUILDING_MAX_ID)) buildingMaxStartId = data.optInt(GD_BUILDING_MAX_ID);
        if (data.has(GD_OFFLINE_MINING_LIMIT)) offlineMiningLimit = data.optLong(GD_OFFLINE_MINING_LIMIT);
        if (data.has(GD_REFERAL_ALERT_APPEAR_INTERVAL)) referalAlertAppearInterval = data.optLong(GD_REFERAL_ALERT_APPEAR_INTERVAL);
        if (data.has(GD_OFFLINE_POWER)) offlinePower = data.optDouble(GD_OFFLINE_POWER);
        if (data.has(GD_REFERAL_REWARD)) referalReward = data.optInt(GD_REFERAL_REWARD);
        if (data.has(GD_SATOSHI_MULTIPLIER)) satoshiMultiplier = data.optDouble(GD_SATOSHI_MULTIPLIER);
        // The "bug" value must be a JSON object when present. Its three time fields are converted
        // to milliseconds, while payback_price and time_skip_for_ad are kept as given.
        if (data.has(GD_BUG)) {
            JSONObject bug = data.optJSONObject(GD_BUG);
            if (bug.has(GD_TIME_TO_START)) timeToStart = bug.optLong(GD_TIME_TO_START) * 1000;
            if (bug.has(GD_TIME_TO_END)) timeToEnd = bug.optLong(GD_TIME_TO_END) * 1000;
            if (bug.has(GD_OFFLINE_TIME_TO_RESET)) offlineTimeToReset = bug.optLong(GD_OFFLINE_TIME_TO_RESET) * 1000;
            if (bug.has(GD_PAYBACK_PRICE)) paybackPrice = bug.optInt(GD_PAYBACK_PRICE);
            if (bug.has(GD_TIME_SKIP_FOR_AD)) timeSkipForAd = bug.optLong(GD_TIME_SKIP_FOR_AD);
        }

        // A Jackson failure falls back to a default-constructed Subscription, so the delegating
        // getters still have an object. When the key is absent, subscription keeps its previous
        // value, which is null on a fresh instance.
        if (data.has(GD_SUBSCRIPTION)) {
            String subscriptionString = data.optJSONObject(GD_SUBSCRIPTION).toString();
            ObjectMapper subscriptionObjectMapper = new ObjectMapper();
            try {
                subscription = subscriptionObjectMapper.readValue(subscriptionString, Subscription.class);
            } catch (IOException e) {
                subscription = new Subscription();
                Log.d("JsonParseError", e.getMessage());
            }
        }

        // The two distribution objects are kept as JSONObject references for the country lookups
        // done later.
        if (data.has(GD_ADVERTISEMENTS)) {
            JSONObject advertisements = data.optJSONObject(GD_ADVERTISEMENTS);
            if (advertisements.has(GD_INTERSTITIAL_ENABLED)) isInterstitialEnabled = advertisements.optBoolean(GD_INTERSTITIAL_ENABLED);
            if (advertisements.has(GD_REWARDED_DISTRIBUTION)) rewardedDistribution = advertisements.optJSONObject(GD_REWARDED_DISTRIBUTION);
            if (advertisements.has(GD_INTERSTITIAL_DISTRIBUTION)) interstitialDistribution = advertisements.optJSONObject(GD_INTERSTITIAL_DISTRIBUTION);
            if (advertisements.has(GD_FIRST_INTERSTITIAL)) timeToFirstInterstitial = advertisements.optLong(GD_FIRST_INTERSTITIAL); //in seconds
            if (advertisements.has(GD_BETWEEN_INTERSTITIAL)) timeBetweenInterstitial = advertisements.optLong(GD_BETWEEN_INTERSTITIAL); //in seconds
        }

        if (data.has(GD_PRIVACY_POLICY)) {
            JSONObject privacyPolicy = data.optJSONObject(GD_PRIVACY_POLICY);

            if (privacyPolicy.has(GD_TERMS_URL)) termsUrl = privacyPolicy.optString(GD_TERMS_URL);
            if (privacyPolicy.has(GD_PRIVACY_URL)) privacyUrl = privacyPolicy.optString(GD_PRIVACY_URL);


            // The array is sized to the JSON array. optString fills any element that is missing or
            // null with the org.json fallback string instead of failing.
            if (privacyPolicy.has(GD_EEA_INCLUDED_COUNTRIES)) {
                JSONArray includedCountriesJson = privacyPolicy.optJSONArray(GD_EEA_INCLUDED_COUNTRIES);
                includedCountries = new String[includedCountriesJson.length()];
                for (int i = 0; i < includedCountriesJson.length(); i++) {
                    includedCountries[i] = includedCountriesJson.optString(i);
                }
            }

            if (privacyPolicy.has(GD_GDPR_REPEATABLE)) gdprRepeatable = privacyPolicy.optBoolean(GD_GDPR_REPEATABLE);
            if (privacyPolicy.has(GD_GDPR_INTERVAL)) { gdprInterval = privacyPolicy.optLong(GD_GDPR_INTERVAL); }
        }

        // Each kind's object is converted to a language-to-text map, and putting it under the same
        // kind replaces what an earlier parse stored for that kind.
        if (data.has(GD_SOCIAL_TEXTS)) {
            JSONObject textsJson = data.optJSONObject(GD_SOCIAL_TEXTS);
            Map<String, JSONObject> textsDictionalry = Common.getMapFromJSONObject(textsJson, JSONObject.class);
            for(String kind : textsDictionalry.keySet()) {
                JSONObject textsForKind = textsDictionalry.get(kind);
                Map<String, String> texts = Common.getMapFromJSONObject(textsForKind, String.class);
                socialTexts.put(kind, texts);
            }

        }

        if (data.has(GD_SOCIAL_PICS)) {
            JSONObject picsJson = data.optJSONObject(GD_SOCIAL_PICS);
            // Pictures and links are merged key by key into the existing maps, with optString
            // turning each value into a string.
            for(Iterator<String> iterator = picsJson.keys();iterator.hasNext();) {
                String key = iterator.next();
                String value = picsJson.optString(key);
                if (value == null) continue;
                socialPics.put(key, value);
            }
        }

        if (data.has(GD_SOCIAL_LINKS)) {
            JSONObject linksJson = data.optJSONObject(GD_SOCIAL_LINKS);
            for(Iterator<String> iterator = linksJson.keys();iterator.hasNext();) {
                String key = iterator.next();
                String value = linksJson.optString(key);
                if (value == null) continue;
                socialLinks.put(key, value);
            }
        }

        // Jackson binds the object's keys to the PurchaserInfo.Kind constants, so a key that
        // matches no constant makes the whole parse fail and leaves the previous map in place.
        if (data.has(GD_PURCHASER_CONFIG)) {
            String purchaserConfigString = data.optJSONObject(GD_PURCHASER_CONFIG).toString();
            ObjectMapper purchaserConfigObjectMapper = new ObjectMapper();
            try {
                purchaserConfigMap = purchaserConfigObjectMapper.readValue(purchaserConfigString, new TypeReference<Map<PurchaserInfo.Kind, PurchaserConfig>>() {});
            } catch (IOException e) {
                Log.d("JsonParseError", e.getMessage());
            }
        }

        // These four reads run without a has() check, so a missing key resets the field. optDouble
        // gives NaN for minimal_offline_pps, and optLong gives 0 for the time keys.
        minimalOfflinePps = data.optDouble(GD_MINIMAL_OFFLINE_PPS);
        minimalOfflineTime = data.optLong(GD_MINIMAL_OFFLINE_TIME) * 1000;

        ratingFirstAskTime = data.optLong(GD_RATING_FIRST_ASK) * 1000;
        ratingRemindTime = data.optLong(GD_RATING_REMIND) * 1000;
        if (data.has(GD_UP_LEAGUE_REVARD)) upLeagueRevard = data.optInt(GD_UP_LEAGUE_REVARD);
        if (data.has(GD_BORDELLO_PPS_MAX)) buildingBordelloMax = data.optInt(GD_BORDELLO_PPS_MAX);
        if (data.has(GD_BORDELLO_PPS_MIN)) buildingBordelloMin = data.optInt(GD_BORDELLO_PPS_MIN);
        if (data.has(GD_BORDELLO_PPS_SLOPE)) buildingBordelloSlope = data.optInt(GD_BORDELLO_PPS_SLOPE);
        if (data.has(GD_SHOP_BUILDING_LUCKY_FACTOR)) buildingLuckypercentageFactor = data.optInt(GD_SHOP_BUILDING_LUCKY_FACTOR);
        if (data.has(GD_SHOP_BUILDING_SHARE_VK_BONUS)) shopBuildingShareVkBonus = data.optInt(GD_SHOP_BUILDING_SHARE_VK_BONUS);
        // With no has() check, a missing unit_building_time gives NaN * 1000, which the cast to
        // long turns into 0.
        unitBuildingTime = (long) (data.optDouble(GD_UNIT_BUILDING_TIME) * 1000);

        // Stored in milliseconds, for example 1.5 becoming 1500.
        if (data.has(GD_MOPUB_INTERVAL)) mopubTimeInterval = (long) (data.optDouble(GD_MOPUB_INTERVAL) * 1000);


        TreeHelperDbj.isJellyBrean();
        if (data.has(GB_VK_MONEY_FOR_CONNECTION)) vkMoneyForConnection = data.optDouble(GB_VK_MONEY_FOR_CONNECTION);
        if (data.has(GB_VK_MONEY_FOR_INVITE_FRIEND)) vkMoneyForInviteFriend = data.optDouble(GB_VK_MONEY_FOR_INVITE_FRIEND);
        if (data.has(GB_VK_MONEY_FOR_JOIN_IN_GROUP)) vkMoneyForJoinInGroup = data.optDouble(GB_VK_MONEY_FOR_JOIN_IN_GROUP);
        if (data.has(GB_VK_MONEY_FOR_SHARE_ON_WELL)) vkMoneyForShareOnWell = data.optDouble(GB_VK_MONEY_FOR_SHARE_ON_WELL);
        if (data.has(GB_VK_ID_GAME_GROUP)) vkIdGameGroup = data.optLong(GB_VK_ID_GAME_GROUP);
        // The array is sized to the JSON array, and elements that are not numeric become 0 through
        // optLong.
        if (data.has(GB_VK_ID_OTHER_GROUPS)) {
            JSONArray jsonArray= data.optJSONArray(GB_VK_ID_OTHER_GROUPS);
            vkIdOtherGroups = new long[jsonArray.length()];
            for (int i = 0; i < vkIdOtherGroups.length; i++) {
                vkIdOtherGroups[i] = jsonArray.optLong(i);
            }
        }

        // timeoutBannersMinute stays in minutes here. getTimeoutBannersMillisecond converts it
        // when read.
        if(data.has(GB_COUNT_START_APP_FOR_SHOW_BANNERS)) countStartAppForShowBanners = data.optInt(GB_COUNT_START_APP_FOR_SHOW_BANNERS);
        if(data.has(GB_TIMEOUT_BANNERS_MINUTE)) timeoutBannersMinute = data.optInt(GB_TIMEOUT_BANNERS_MINUTE);

        if(data.has(GD_BUILDING_HARD_PRICE_AVAILABLE_AT_SOFT_PRICE_MULTIPLIED_BY))
            buildingHardPriceAvailableAtSoftPriceMultipliedBy = data.optDouble(GD_BUILDING_HARD_PRICE_AVAILABLE_AT_SOFT_PRICE_MULTIPLIED_BY);
        if(data.has(GD_BUILDING_HARD_PRICE_CONVERTER_MAX_CAP_BY_BUILDING_PRICE_MULTIPLIER))
            buildingHardPriceConverterMaxCapByBuildingPriceMultiplier = data.optDouble(GD_BUILDING_HARD_PRICE_CONVERTER_MAX_CAP_BY_BUILDING_PRICE_MULTIPLIER);

    }

    /**
     * The language falls back to "en" when the kind has no entry for it. kind must already be a
     * key of socialTexts, because its inner map is fetched without a null check. The result is
     * null if "en" is also missing.
     */
    public String socialTextOfKind(String kind, String language) {

        String targetLanguage = socialTexts.get(kind).containsKey(language) ? language : "en";
        return socialTexts.get(kind).get(targetLanguage);
    }

    /**
     * An unknown kind falls back to the "default" entry, and the result is null when that entry is
     * absent too.
     */
    public String getSocialLink(String kind) {
        String targetKind = socialLinks.containsKey(kind) ? kind : "default";
        return socialLinks.get(targetKind);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getFbUrl() {
        return fbUrl;
    }

    public String getVkUrl() {
        return vkUrl;
    }

    public String getReferalUrl() {
        return referalUrl;
    }

    public String getMoreAppsUrl() {
        return moreAppsUrl;
    }

    public double getHeatMultiplierPerClick() {
        return heatMultiplierPerClick;
    }

    public double getHeatMultiplierMax() {
        return heatMultiplierMax;
    }

    public long getHeatMultiplierCooldownTime() {
        return heatMultiplierCooldownTime;
    }

    public double getBaseBackgroundPPSMultiplier() {
        return baseBackgroundPPSMultiplier;
    }

    public double getBonusX7Multiplier() {
        return bonusX7Multiplier;
    }

    public long getBonusX7Time() {
        return bonusX7Time;
    }

    public double getBonusX7Probability() {
        return bonusX7Probability;
    }

    public double getBonusX3Multiplier() {
        return bonusX3Multiplier;
    }

    public long getBonusX3Time() {
        return bonusX3Time;
    }

    public double getBonusX2Multiplier() {
        return bonusX2Multiplier;
    }

    public long getBonusX2Time() {
        return bonusX2Time;
    }

    public double getBonusX3Probability() {
        return bonusX3Probability;
    }

    public long getRatingFirstAskTime() {
        return ratingFirstAskTime;
    }

    /**
     * Milliseconds, or 0 when the key was missing, as explained where it is parsed.
     */
    public long getUnitBuildingTime() {
        return unitBuildingTime;
    }

    /**
     * Empty when the config's top level has no "version" field.
     */
    public String getServiceAppVersion() {
        return serviceAppVersion;
    }

    /**
     * Null unless league_top_stars was present. The live map is returned, so changes made by
     * callers are visible here.
     */
    public Map<String, Integer> getCrystalLeagueRewards() {
        return crystalLeagueRewards;
    }

    public Map<String, Double> getGoldPlaceRewards() {
        return goldPlaceRewards;
    }

    public int getLeagueUpReward() {
        return leagueUpReward;
    }

    public String getLeagueUpdateTime() {
        return leagueUpdateTime;
    }

    public int getGoldRewardMinimumLeague() {
        return goldRewardMinimumLeague;
    }

    public long getBonusX3Appearance() {
        return bonusX3Appearance;
    }

    public long getBonusX7Appearance() {
        return bonusX7Appearance;
    }

    public long getBonusProAppearance() {
        return bonusProAppearance;
    }


    /**
     * Returns a copy, so callers can modify it freely. The copy constructor needs a non-null map,
     * so this getter depends on buildings_purchase_multipliers having been present.
     */
    public Map<Integer, Double> getBuildingsPurchaseCountMultipliers() {
        return new HashMap<>(buildingsPurchaseCountMultipliers);
    }

    public double getBuildingTimeInCrystals() {
        return buildingTimeInCrystals;
    }

    public int getBuildingMaxStartId() {
        return buildingMaxStartId;
    }

    public String getAppRevision() {
        return appRevision;
    }

    public int getBuildingLuckypercentageFactor() {
        return buildingLuckypercentageFactor;
    }

    public int getShopBuildingShareVkBonus() {
        return shopBuildingShareVkBonus;
    }

    public String getImagesLink() {
        return imagesLink;
    }

    /**
     * Tries the exact key first. On a miss it keeps any "fb_" or "vk_" prefix and swaps the rest
     * for "en". For example, "fb_ru" strips to "ru", and "fb_ru".replace("ru", "en") gives
     * "fb_en", while a plain "ru" becomes "en". The result can still be null.
     */
    public String getSocialPicForLanguage(String language) {
        String pic = socialPics.get(language);
        if(pic == null) {
            String nonSocial = language.replace(language.replace("fb_", "").replace("vk_", ""), "en");
            pic = socialPics.get(nonSocial);
        }
        return pic;
    }

    public long getReturnPushDelay() {
        return returnPushDelay;
    }

    public int getBuildingBordelloMax() {
        return buildingBordelloMax;
    }

    public int getBuildingBordelloMin() {
        return buildingBordelloMin;
    }

    public int getBuildingBordelloSlope() {
        return buildingBordelloSlope;
    }

    public long getMopubTimeInterval() {
        return mopubTimeInterval;
    }

    public double getFortuneWheelPPSMin() {
        return fortuneWheelPPSMin;
    }

    public double getFortuneWheelAvoidStars() {
        return fortuneWheelAvoidStars;
    }

    public int getFortuneWheelRespinStars() {
        return fortuneWheelRespinStars;
    }

    public double getFortuneWheelRespinStartMultiplier() {
        return fortuneWheelRespinStartMultiplier;
    }

    /**
     * Both fortune-wheel getters return the live maps, so changes made by callers alter the stored
     * settings.
     */
    public Map<String, Double> getFortuneWheelTimeDic() {
        return fortuneWheelTimeDic;
    }

    public Map<String, Double> getFortuneWheelProbabilityDic() {
        return fortuneWheelProbabilityDic;
    }

    /**
     * Milliseconds derived from the "base" entry of fortune_wheel_time, or 0 when that key was
     * absent.
     */
    public long getFortuneTimeToShowVideo() {
        return fortuneTimeToShowVideo;
    }

    //minimal PPS for offline mining
    public double getMinimalOfflinePps() {
        return minimalOfflinePps;
    }
    //Minimal offline time (in ms)
    public long getMinimalOfflineTime() {
        return minimalOfflineTime;
    }

    public double getOfflinePower() {
        return offlinePower;
    }

    public int getReferalReward() {
        return referalReward;
    }

    public long getReferalAlertAppearInterval() {
        return referalAlertAppearInterval;
    }

    public double getSatoshiMultiplier() {
        return satoshiMultiplier;
    }

    public long getOfflineMiningLimit() {
        return offlineMiningLimit;
    }

    public long getRatingRemindTime() {
        return ratingRemindTime;
    }

    public String getDeveloperEmail() {
        return developerEmail;
    }

    public long getFortuneVideoSaleTime() {
        return fortuneVideoSaleTime;
    }

    public int getFortuneChargesAmount() {
        return fortuneChargesAmount;
    }

    public long getFortuneChargesRepairTime() {
        return fortuneChargesRepairTime;
    }

    public long getBonusX2Reload() {
        return bonusX2Reload;
    }

    public double getVkMoneyForConnection() {
        return vkMoneyForConnection;
    }

    public double getVkMoneyForInviteFriend() {
        return vkMoneyForInviteFriend;
    }

    public double getVkMoneyForJoinInGroup() {
        return vkMoneyForJoinInGroup;
    }

    public double getVkMoneyForShareOnWell() {
        return vkMoneyForShareOnWell;
    }

    public long getVkIdGameGroup() {
        return vkIdGameGroup;
    }

    /**
     * Returns the stored array itself, not a copy, and it is null unless vk_id_other_groups was
     * present.
     */
    public long[] getVkIdOtherGroups() {
        return vkIdOtherGroups;
    }

    public int getBonusBribePeopleMultiplier() {
        return bonusBribePeopleMultiplier;
    }

    public double getBonusBribeProbability() {
        return bonusBribeProbability;
    }

    /**
     * Any positive configured value counts as enabled, while 0 or a negative value counts as
     * disabled.
     */
    public boolean isBonusBribeFairAdsEnabled() {
       return bonusBribeFairAdsEnabled > 0;
    }

    public int getBonusBribeAppearanceBuilding() {
        return bonusBribeAppearanceBuilding;
    }

    public int getCountStartAppForShowBanners() {
        return countStartAppForShowBanners;
    }

    /**
     * The conversion uses int arithmetic. For example, 5 minutes gives 300000 ms. Values above
     * 35791 minutes exceed Integer.MAX_VALUE and wrap around.
     */
    public int getTimeoutBannersMillisecond(){
        return timeoutBannersMinute * 60 * 1000;
    }

    public int getTerminalFirstBonusArtifactId() {
        return terminalFirstBonusArtifactId;
    }

    public long getTimeToStart() {
        return timeToStart;
    }

    public long getTimeToEnd() {
        return timeToEnd;
    }

    public long getTimeSkipForAd() {
        return timeSkipForAd;
    }

    public long getOfflineTimeToReset() {
        return offlineTimeToReset;
    }

    public int getPaybackPrice() {
        return paybackPrice;
    }


    /**
     * This and the other subscription getters below read through the Subscription object, so they
     * require the subscription key to have been parsed at least once.
     */
    public String getIap() {
        return subscription.getIap();
    }

    public String getPrivacy() {
        return privacyUrl;
    }

    public String getTermsOfUse() {
        return termsUrl;
    }

    public String[] getIncludedCountries() {
        return includedCountries;
    }

    public boolean getGdprRepeatable() {
        return gdprRepeatable;
    }

    public long getGdprInterval() {
        return gdprInterval;
    }

    public Map<PurchaserInfo.Kind, PurchaserConfig> getPurchaserConfiguration() {
        return purchaserConfigMap;
    }

    /**
     * The Float from Subscription is unboxed, so a null multiplier there would throw a
     * NullPointerException here.
     */
    public double getPpcMultiplier() {
        Float ppcMultiplierFloat = subscription.getPpcMultiplier();
        return (double)ppcMultiplierFloat;
    }

    /**
     * The three pro getters go through getFlyBonus(), so the subscription's fly bonus must be
     * present.
     */
    public long getProTime() {
        return subscription.getFlyBonus().getProTime();
    }

    public double getProMultiplier() {
        return subscription.getFlyBonus().getProMultiplier();
    }

    public double getProProbability() {
        return subscription.getFlyBonus().getProProbability();
    }

    public int getSubscriptionTerminalBonusKind() {
        return subscription.getTerminalBonusKind();
    }

    /**
     * Uses the country's entry if it exists, and otherwise the "default" entry, one of which must
     * be an object. Values that are not numbers are skipped after a stack trace, and the rest are
     * narrowed to float. For example, {"a": 0.25, "b": "x"} gives {a=0.25f}. advertisements with
     * rewarded_distribution must have been configured.
     */
    public Map<String, Float> getAdsRewardedDistributionByCountry(String country) {
        JSONObject countryObject;
        if (rewardedDistribution.has(country)) {
            countryObject = rewardedDistribution.optJSONObject(country);
        } else {
            countryObject = rewardedDistribution.optJSONObject("default");
        }

        Iterator<String> iterator = countryObject.keys();
        Map<String, Float> values = new HashMap<>();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                Double value = countryObject.getDouble(key);
                values.put(key, value.floatValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return values;
    }

    /**
     * Follows the same country-or-default lookup and float conversion as the rewarded variant, but
     * over interstitial_distribution.
     */
    public Map<String, Float> getAdsInterstitialDistributionByCountry(String country) {
        JSONObject countryObject;
        if (interstitialDistribution.has(country)) {
            countryObject = interstitialDistribution.optJSONObject(country);
        } else {
            countryObject = interstitialDistribution.optJSONObject("default");
        }

        Iterator<String> iterator = countryObject.keys();
        Map<String, Float> values = new HashMap<>();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                Double value = countryObject.getDouble(key);
                values.put(key, value.floatValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return values;
    }

    public boolean isInterstitialEnabled() {
        return isInterstitialEnabled;
    }

    /**
     * These fields hold seconds, so the conversion to milliseconds happens here instead of during
     * parsing. For example, 60 is returned as 60000.
     */
    public long getTimeToFirstInterstitial() {
        return timeToFirstInterstitial*1000;
    }

    public long getTimeBetweenInterstitial() {
        return timeBetweenInterstitial*1000;
    }

    public double getTerminalBonusDayAmountLimit() {return subscription.getTerminalBonusDayAmountLimit();}

    public double getOfflinePpsMultiplier() {return subscription.getOfflinePpsMultiplier();}

    public double getBuildingHardPriceAvailableAtSoftPriceMultipliedBy() {
        return buildingHardPriceAvailableAtSoftPriceMultipliedBy;
    }

    public double getBuildingHardPriceConverterMaxCapByBuildingPriceMultiplier() {
        return buildingHardPriceConverterMaxCapByBuildingPriceMultiplier;
    }

    /**
     * Both hint timers are returned in milliseconds, since they were converted during parsing.
     */
    public long getHintTimerInit(){
        return hintTimerInit;
    }

    public long getHintTimer(){
        return hintTimer;
    }

    public int getBuildingsToIncreaseHint(){
        return buildingsToIncreaseHint;
    }
}
