/*
 * Binds one building to a shop list row and runs its purchase flows: buying levels with people,
 * with stars (crystals) or by watching an ad, plus a toggle that cycles how many levels one
 * purchase buys. setBuilding and the controller notifications (onSecondTick, onPeopleTotalUpdated,
 * onBuildingDone) all lead into updateView, which redraws the image, texts, stat bars and buy
 * controls from the building and the shared game state. A people purchase plays through the
 * autoprogress view. The click records a buy state, and the animation's start-of-hiding callback
 * reads that state to make the actual purchase. A failed people purchase can chain through alerts
 * into a star purchase that reuses the same animation. The multiplier, readiness flag and resolved
 * resource ids persist in the holder between calls, and setBuilding clears them through reset
 * after each bind.
 */
package com.torromex.rupee.controller.viewHolders;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.BuildingShopRecyclerAdapter;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.viewControllers.ImprovedAutoProgressViewController;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameManager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.view.misc.PriceView;
import com.torromex.sound.SoundPlayer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BuildingShopViewHolder extends RecyclerView.ViewHolder {

    // ToDo move buyState and buildingId to Presenter, keep instances there
    //------------------
    private static final int ENUM_BUY_STATE_NOT_IN_BUY = 0;
    private static final int ENUM_BUY_STATE_BUY_PEOPLE = 1;
    private static final int ENUM_BUY_STATE_BUY_CRYSTAL = 2;


    /**
     * Names the purchase onStartHiding must perform when the overlay starts hiding. startUpgrading
     * or processBuyForCrystal sets it, and onStartHiding always returns it to NOT_IN_BUY when it
     * finishes.
     */
    private int buyState = ENUM_BUY_STATE_NOT_IN_BUY;

    /**
     * Identifier of the building whose button was last clicked; onStartHiding sets it back to 0
     * when the overlay starts hiding.
     */
    private int buildingId;

    //------------------


    private DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

    /**
     * State, manager and defaults are fetched once from Manager when the holder is built and are
     * used by the ad readiness checks. Other methods still call Manager at each use.
     */
    private GameState state = Manager.getGameState();

    private GameManager manager = Manager.getGameManager();

    private GameDefaults defaults = Manager.getGameDefaults();

    /**
     * Bound building. It is null until the first setBuilding, which is why onSecondTick and
     * onBuildingDone test for null.
     */
    private Building building;

    private View view;

    /**
     * Owning adapter; the click listener drops every click while the adapter reports a purchase in
     * progress.
     */
    private BuildingShopRecyclerAdapter parent;

    private View buyPeopleButton;

    private View buyCoinsButton;

    private View buyAdsButton;

    private Space space;

    private TextView basePPSTitle;

    private TextView levelViewController;

    private TextView buildingNameTextView;

    private TextView buildingDescriptionTextView;

    /**
     * Looked up with the same id as buyPeopleButton, so it is the same view, used through its
     * PriceView API to print the people price and the shortfall.
     */
    private PriceView buyPeoplePriceView;

    private PriceView ppsBasePriceView;

    private PriceView ppsDisplayingPriceView;

    private TextView coinsPriceTextView;

    private ImageView buildingImageView;

    /**
     * Progress overlay for the people purchase. Its listener hides and restores the people button
     * and triggers the deferred purchase.
     */
    private ImprovedAutoProgressViewController buyAutoprogress;

    private Animation buttonsShowAnimation;

    private Animation buttonsHideAnimation;

    private TextView saleTextView;

    private View saleContainer;

    private View multiplierCoefficientContainer;

    private TextView multiplierCoefficientTextView;

    private View multiplierButton;

    /**
     * Whether the people total covered the people price at the last drawBuyPeopleButton, which
     * decides whether startUpgrading plays the overlay. It keeps its old value when the building
     * is upgrading, unavailable or free.
     */
    private boolean isReady;

    /**
     * Star price saved by tryBuyBuildingForStars and charged later in onStartHiding's crystal
     * branch.
     */
    private int price;

    /**
     * Drawable id of the large building image (day or blank variant) resolved in drawBuilding and
     * passed to the not-enough-people alert. It is 0 when no such drawable exists.
     */
    private int imageId;

    /**
     * String id of the building name from writeBuildingName, also passed to that alert; it is 0
     * when the name resource is missing.
     */
    private int textId;

    /**
     * How many levels one purchase buys. A value of 0 or less means none is chosen yet, and the
     * next updateView fills it from the building's upgrade count.
     */
    private int buildingCountMultiplier;

    /**
     * Allowed multiplier values in ascending order, rebuilt on every updateView. It is null before
     * the first updateView, so the multiplier click depends on setBuilding having run.
     */
    private List<Integer> buildingCountMultipliers;

    /**
     * Looks up every row view once and routes the people, coins, ad and multiplier buttons to one
     * shared listener. The autoprogress listener is attached here so that its callbacks drive the
     * purchase flow.
     */
    public BuildingShopViewHolder(View view, BuildingShopRecyclerAdapter parent) {
        super(view);

        this.view = view;
        this.parent = parent;

        buyPeopleButton = this.view.findViewById(R.id.layout_shop_building_item_simple_buy_people_button);
        buyCoinsButton = this.view.findViewById(R.id.layout_shop_building_item_simple_buy_coins_button);

        buyPeopleButton.setOnClickListener(buttonsClickListener);
        buyCoinsButton.setOnClickListener(buttonsClickListener);

        buyAdsButton = this.view.findViewById(R.id.ads_button);
        buyAdsButton.setOnClickListener(buttonsClickListener);

        space = this.view.findViewById(R.id.space);

        basePPSTitle = this.view.findViewById(R.id.base_pps_title);

        levelViewController = this.view.findViewById(R.id.shop_building_level_view_controller_text);

        buildingNameTextView = this.view.findViewById(R.id.layout_shop_building_item_simple_name_text);
        buildingDescriptionTextView = this.view.findViewById(R.id.layout_shop_building_item_simple_description_text);

        buyPeoplePriceView = this.view.findViewById(R.id.layout_shop_building_item_simple_buy_people_button);
        ppsBasePriceView = this.view.findViewById(R.id.layout_shop_building_item_simple_pps_base_price_view);
        ppsDisplayingPriceView = this.view.findViewById(R.id.layout_shop_building_item_simple_pps_displaying_price_view);

        coinsPriceTextView = this.view.findViewById(R.id.layout_shop_building_item_simple_coins_price_text);

        buildingImageView = this.view.findViewById(R.id.layout_shop_building_item_simple_building_image);

        buyAutoprogress = this.view.findViewById(R.id.shop_building_autoprogress);

        buyAutoprogress.setAnimateListener(autoprogressListener);

        // Fade animations for the people button, played when the overlay starts showing or hiding.
        buttonsShowAnimation = AnimationUtils.loadAnimation(this.view.getContext(), R.anim.fade_in);
        buttonsHideAnimation = AnimationUtils.loadAnimation(this.view.getContext(), R.anim.fade_out);

        saleTextView = this.view.findViewById(R.id.layout_shop_building_sale_item_count);
        saleContainer = this.view.findViewById(R.id.layout_shop_building_item_simple_sale_crystal_container);

        multiplierCoefficientContainer = this.view
                .findViewById(R.id.layout_shop_building_item_simple_multiplier_coefficient_container);
        multiplierCoefficientTextView = this.view
                .findViewById(R.id.layout_shop_building_item_simple_multiplier_coefficient_text);
        multiplierButton = this.view
                .findViewById(R.id.layout_shop_building_item_simple_multiplier_coefficient_button);
        multiplierButton.setOnClickListener(buttonsClickListener);

        // Replaces the locale's grouping separator with a space so that a star price such as 12345
        // shows as 12 345, while the rest of the locale's number format is kept.
        DecimalFormatSymbols formaterSymbols = decimalFormater.getDecimalFormatSymbols();
        formaterSymbols.setGroupingSeparator(' ');
        decimalFormater.setDecimalFormatSymbols(formaterSymbols);
    }

    public void setBuilding(Building newBuilding) {
        // Compares by identity. Image, level, name and description are redrawn only when a
        // different Building object is bound; rebinding the same object refreshes only the stats
        // and buy controls.
        boolean recreateBuildingInfo = this.building != newBuilding;
        this.building = newBuilding;
        updateView(recreateBuildingInfo);
        // reset runs after the redraw, so it zeroes the multiplier that updateView has just
        // derived, and the next updateView derives it again from the building's upgrade count.
        reset();
    }

    public Building getBuilding() {
        return building;
    }

    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (parent.isInProgress()) {
                return;
            }

            // Recorded before any branch runs, so it also holds for ad and multiplier clicks, not
            // only for purchases.
            buildingId = building.getIdentifier();

            if (view == buyPeopleButton) {
                SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
                startUpgrading();
            } else if (view == buyAdsButton) {
                buildForAds();

                // Redraws as soon as the ad request is made, without waiting for its callback.
                updateView(false);
            } else if (view == multiplierButton) {
                // Advances to the next allowed multiplier and wraps around. With the list [1, 10,
                // 100] and current value 10, the index goes 1 → 2 and the value becomes 100; from
                // 100 the index goes 2 → 3 % 3 = 0, giving 1.
                int newIndex = 0;
                int currentIndex = -1;
                for (int i = 0; i < buildingCountMultipliers.size(); i++) {
                    if (buildingCountMultipliers.get(i).equals(buildingCountMultiplier)) {
                        currentIndex = i;
                        break;
                    }
                }
                // currentIndex stays -1 when the current value is not in the list, so the
                // increment restarts the cycle at index 0.
                currentIndex++;

                newIndex = currentIndex % buildingCountMultipliers.size();
                buildingCountMultiplier = buildingCountMultipliers.get(newIndex);

                // Only the buy controls depend on the multiplier, so only they are redrawn here.
                drawBuyElements();

            }
        }
    };

    private ImprovedAutoProgressViewController.AutoProgressAnimateListener autoprogressListener = new ImprovedAutoProgressViewController.AutoProgressAnimateListener() {
        @Override
        public void onShowed() {
        }

        @Override
        public void onHided() {
        }

        // Fired as the overlay begins to appear. The people button fades out and is made
        // invisible, so it receives no taps during the animation.
        @Override
        public void onStartShowing() {

            buyPeopleButton.clearAnimation();
            buyPeopleButton.startAnimation(buttonsHideAnimation);
            buyPeopleButton.setVisibility(View.INVISIBLE);
        }

        // Completes whichever purchase buyState names, then returns to idle. startUpgrading also
        // calls this directly when the price is not affordable, so the people purchase is tried at
        // once and its failure path raises the alert.
        @Override
        public void onStartHiding() {
            SoundPlayer.getPlayer().playSound(R.raw.effect_artifact);

            buyPeopleButton.clearAnimation();
            buyPeopleButton.startAnimation(buttonsShowAnimation);
            buyPeopleButton.setVisibility(View.VISIBLE);

            buildingId = 0;

            // TODO remove these shit!!!!
            switch (buyState) {
                case ENUM_BUY_STATE_NOT_IN_BUY:
                default:
                    break;
                case ENUM_BUY_STATE_BUY_PEOPLE:
                    buyUpgradeForBuilding();
                    break;
                case ENUM_BUY_STATE_BUY_CRYSTAL:
                    // For a star purchase, the people total is first replaced by its product with
                    // zero. Then the saved star price and the current multiplier are charged.
                    Manager.getGameState().setPeopleTotal(Manager.getGameState().getPeopleTotal().multiply(0));
                    Manager.getGameManager().buyUpgradeForBuildingByStars(building,
                            price, buildingCountMultiplier);
                    break;
            }

            buyState = BuildingShopViewHolder.ENUM_BUY_STATE_NOT_IN_BUY;

        }
    };

    public boolean isInProgress() {
        // Running means the overlay has not been canceled.
        return !buyAutoprogress.isCanceled();
    }

    /**
     * When the price is affordable, the overlay plays first and the purchase happens as it starts
     * hiding. Otherwise the purchase is attempted immediately.
     */
    private void startUpgrading() {
        buyState = BuildingShopViewHolder.ENUM_BUY_STATE_BUY_PEOPLE;
        if (isReady) {
            buyAutoprogress.showAutoProgress();
        } else {
            autoprogressListener.onStartHiding();
        }
    }

    /**
     * Buys one level through a rewarded ad. It stamps the timers that gate the ad button and
     * reports to analytics whether the building was new or already owned.
     */
    private void buildForAds() {
        Runnable timers = null;

        // The next building to unlock stamps both its bought and watch times; the last available
        // building stamps only its current-watch time; any other building stamps nothing.
        // isReadyNextForAd and checkTimerForPlusOne compare against these timestamps.
        if (building.getSortIndex() == manager.getNextAvailableBuildingIndex()) {
            timers = () -> {
                Manager.getGameState().setLastNextBuildingBought(System.currentTimeMillis());
                Manager.getGameState().setLastNextBuildingWatch(System.currentTimeMillis());
            };

        } else if (building == Manager.getGameState().getLastAvailableBuilding()) {
            timers = () -> Manager.getGameState().setLastCurrentBuildingWatch(System.currentTimeMillis());
        } else {
            timers = () -> {

            };
        }

        // Copied into a final local because timers is reassigned, and the anonymous Block can only
        // capture effectively final variables.
        final Runnable buildingTimers = timers;

        Manager.getGameManager().buyUpgradeForBuildingByAds(building, 1, new Block<Void>() {
            @Override
            public void onSuccess(Void value) {
                // The timer stamps run whether the ad purchase succeeds or fails, so both outcomes
                // start the cooldown.
                buildingTimers.run();
                // A level above 1 after the purchase is reported as an ad view on an existing
                // building, and level 1 or below as one on a new building.
                if (building.getLevel() > 1) {
                    Manager.getAnalyticsManager().sendAdsViewFromOldBuilding();
                } else {
                    Manager.getAnalyticsManager().sendAdsViewFromNewBuilding();
                }
            }

            @Override
            public void onFail(Exception exception) {
                buildingTimers.run();
            }
        });

    }

    /**
     * Buys buildingCountMultiplier levels with people. On failure it offers the same purchase for
     * stars through the not-enough-people alert.
     */
    private void buyUpgradeForBuilding() {
        // The bought stamp is written before the purchase request, so it is recorded even if the
        // purchase then fails.
        if (building.getSortIndex() == manager.getNextAvailableBuildingIndex()) {
            Manager.getGameState().setLastNextBuildingBought(System.currentTimeMillis());
        }

        Manager.getGameManager().buyUpgradeForBuilding(building, buildingCountMultiplier, new Block<Void>() {
            @Override
            public void onSuccess(Void value) {
                // Level 1 after success means this purchase unlocked the building.
                if (building.getLevel() == 1) {
                    Manager.getAnalyticsManager().sendBuyNewBuilding(building.getIdentifier());
                }
            }

            @Override
            public void onFail(Exception exception) {
                Activity currentActivity = (Activity) view.getContext();
                checkAvailability();
                int price = 0;
                // Locked buildings (level 0 or below) quote the full star price and unlocked ones
                // the base star price, both for the current multiplier.
                if (building.getLevel() <= 0) {
                    price = building.getStarsPrice(buildingCountMultiplier);
                } else {
                    price = building.getBaseStarsPrice(buildingCountMultiplier);
                }

                int finalPrice = price;

                if (!currentActivity.isFinishing()) {
                    // Shortfall in people: a price of 1500 with a total of 400 gives an increase
                    // of 1100.
                    double increase = building.getUpgradePrice(buildingCountMultiplier).getValue()
                            - Manager.getGameState().getPeopleTotal().getValue();
                    Manager.getAlertsManager()
                            .showNotEnoughPeopleAlert(
                                    currentActivity.getFragmentManager(),
                                    imageId,
                                    textId,
                                    increase,
                                    price,
                                    building.getSortIndex(),
                                    checkAvailability(),
                                    new Block<Void>() {
                                        @Override
                                        public void onSuccess(Void value) {
                                            // Accepting the alert continues with the star price
                                            // captured in finalPrice.
                                            tryBuyBuildingForStars(finalPrice);
                                        }

                                        @Override
                                        public void onFail(Exception exception) {
                                        }
                                    });
                }


            }
        });

    }

    /**
     * True for any unlocked building. For a locked one it is true only when the price is less than
     * twice the people total: a price of 150 against a total of 100 gives 1.5, which is true, and
     * 250 gives 2.5, which is false.
     */
    private boolean checkAvailability() {
        return building.getLevel() != 0 ||
                building.getUpgradePrice().getValue() / Manager.getGameState().getPeopleTotal().getValue() < 2;
    }

    /**
     * Stores the price for onStartHiding. If stars fall short, it opens the star shop for the
     * difference and continues only when that alert reports success; otherwise it continues at
     * once.
     */
    private void tryBuyBuildingForStars(int price) {
        this.price = price;
        if (Manager.getGameState().getStars() < building.getStarsPrice(buildingCountMultiplier)) {
            Manager.getAlertsManager().showStarShopAlertWithStarsNeeded(
                    price - Manager.getGameState().getStars(),
                    new Block<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            processBuyForCrystal();
                        }

                        @Override
                        public void onFail(Exception exception) {

                        }
                    });
        } else {
            processBuyForCrystal();
        }
    }

    /**
     * Only arms the crystal state and starts the overlay. The star purchase itself runs in
     * onStartHiding once the overlay starts hiding.
     */
    private void processBuyForCrystal() {
        buyState = BuildingShopViewHolder.ENUM_BUY_STATE_BUY_CRYSTAL;
        buyAutoprogress.showAutoProgress();

        if (building.getLevel() == 1) {
            Manager.getAnalyticsManager().sendBuyNewBuilding(building.getIdentifier());
        }
    }


    /**
     * Static details are redrawn only on request. Stat bars, the multiplier and the buy controls
     * are redrawn on every call.
     */
    private void updateView(boolean recreateBuildingInfo) {
        if (recreateBuildingInfo) {
            drawBuilding();
            drawLevel();

            writeBuildingName();
            writeBuildingDescription();
        }

        drawStatBars();

        // The multiplier must be resolved before drawBuyElements, which reads it for prices, the
        // toggle and the ad check.
        resetBuildingCountMultiplier();
        drawBuyElements();

    }

    /**
     * The image is cleared first so no previous building's picture remains if the lookup fails.
     * For a visual name Farm at level 2, imageId is resolved from farm_day and farm_icon is shown;
     * at level 0 they are farm_blank and the common locked icon.
     */
    private void drawBuilding() {
        buildingImageView.setImageDrawable(null);
        String resourceName;
        String resourceDefaultName;
        if (building.getLevel() > 0) {
            resourceName = String.format("%s%s", building.getVisualName(), "_DAY").toLowerCase(Locale.ENGLISH);
            resourceDefaultName = String.format("%s%s", building.getVisualName(), "_ICON").toLowerCase(Locale.ENGLISH);
        } else {
            resourceName = String.format("%s%s", building.getVisualName(), "_BLANK").toLowerCase(Locale.ENGLISH);
            resourceDefaultName = "building_common_locked_icon";
        }

        // getIdentifier returns 0 when no resource has that name, so imageId can be 0.
        imageId = view.getContext().getResources().getIdentifier(resourceName, "drawable",
                view.getContext().getPackageName());
        buildingImageView.setImageResource(view.getContext().getResources().getIdentifier(resourceDefaultName,
                "drawable", view.getContext().getPackageName()));

    }

    private void drawLevel() {
        levelViewController.setText(String.valueOf(building.getLevel()));
    }

    private void writeBuildingName() {
        String resourceName = building.getVisualName().toLowerCase(Locale.ENGLISH);
        int resourceId = view.getContext().getResources().getIdentifier(resourceName, "string",
                view.getContext().getPackageName());

        // A missing string resource falls back to showing the lowercased lookup key itself.
        if (resourceId == 0) {
            buildingNameTextView.setText(resourceName);
        } else {
            buildingNameTextView.setText(resourceId);
        }

        textId = resourceId;
    }

    private void writeBuildingDescription() {
        // The description key is the lowercased visual name plus _desc, with the same fallback to
        // the raw key.
        String resourceName = String.format("%s_desc", building.getVisualName().toLowerCase(Locale.ENGLISH));
        int resourceId = view.getContext().getResources().getIdentifier(resourceName, "string",
                view.getContext().getPackageName());

        if (resourceId == 0) {
            buildingDescriptionTextView.setText(resourceName);
        } else {
            buildingDescriptionTextView.setText(resourceId);
        }
    }


    /**
     * Splits milliseconds into clock parts. For 3725000 ms, hours is 1, total minutes 62, seconds
     * 3725 − 3720 = 5 and minutes 62 − 60 = 2, giving 01:02:05. For 125000 ms, hours is 0, so the
     * result is 02:05.
     */
    private String generateTimerText(long timeInMillis) {
        long hours = timeInMillis / (1000L * 60 * 60);
        long minutes = timeInMillis / (1000L * 60);
        long seconds = (timeInMillis / 1000) - (minutes * 60);
        minutes = minutes - (hours * 60);

        if (hours == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    private void drawStatBars() {
        drawBaseCps();
        drawPowerupCps();

    }

    /**
     * A locked building shows the output it would have once bought, under the next title; an
     * unlocked one shows its current output under the base title.
     */
    private void drawBaseCps() {
        Common.PeopleStructure people = null;
        if (building.getLevel() == 0) {
            people = Common.parsePeople(building.getNextBasePPS(), false);
            basePPSTitle.setText(view.getContext().getText(R.string.buildings_next_pps));
        } else {
            people = Common.parsePeople(building.getPeoplePerSecond(), false);
            basePPSTitle.setText(view.getContext().getText(R.string.buildings_base_pps));
        }

        ppsBasePriceView.setPeopleStructure(people);

    }

    private void drawPowerupCps() {
        Common.PeopleStructure people = Common.parsePeople(building.getDisplayingPPS(), false);

        // The boosted output is hidden entirely (GONE) for buildings that are not unlocked.
        if (building.getLevel() <= 0) {
            ppsDisplayingPriceView.setVisibility(View.GONE);
        } else {
            ppsDisplayingPriceView.setVisibility(View.VISIBLE);
            ppsDisplayingPriceView.setPeopleStructure(people);

        }
    }

    /**
     * The toggle is drawn before the buttons. All three buy buttons read the same availability
     * value.
     */
    private void drawBuyElements() {

        boolean availability = building.isAvailable();

        updateBuildingsCountMultiplier(availability);

        drawBuyAdsButton();
        drawBuyPeopleButton(availability);
        drawBuyCoinsButton(availability);
    }

    /**
     * The ad button and its spacer appear together when either the last-building or the
     * next-building ad condition holds.
     */
    private void drawBuyAdsButton() {
        if (isReadyLastForAd() || isReadyNextForAd()) {
            space.setVisibility(View.VISIBLE);
            buyAdsButton.setVisibility(View.VISIBLE);
        } else {
            space.setVisibility(View.GONE);
            buyAdsButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the last rewarded watch, the last next-building purchase and the last
     * current-building watch are all older than the plus-one interval.
     */
    private boolean checkTimerForPlusOne() {
        if (System.currentTimeMillis() - Manager.getGameState().getLastRewardedlWatch() >
                Manager.getGameDefaults().getPlusOneBuildingAdsInterval()) {
            if (System.currentTimeMillis() - Manager.getGameState().getLastNextBuildingBought() >
                    Manager.getGameDefaults().getPlusOneBuildingAdsInterval()) {
                if (System.currentTimeMillis() - Manager.getGameState().getLastCurrentBuildingWatch() >
                        Manager.getGameDefaults().getPlusOneBuildingAdsInterval()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the people price for the current multiplier and sets isReady. Unavailable buildings
     * get an invisible button and keep their previous isReady.
     */
    private void drawBuyPeopleButton(boolean availability) {
        if (availability) {
            buyPeopleButton.setVisibility(View.VISIBLE);

            Common.PeopleStructure people;
            people = Common.parsePeople(building.getUpgradePrice(buildingCountMultiplier), false);

            buyPeoplePriceView.setPeopleStructure(people);

            // A parsed price with zero value and zero multiplier hides the button without touching
            // isReady.
            if (people.getValue() == 0 && people.getMultiplier() == 0) {
                buyPeopleButton.setVisibility(View.INVISIBLE);
            } else {
                // TODO this is totaly in bounds of location rules. Use State machine instead!
                //TODO case BUILDING_UPGRADING
                if (building.isUpgrading()) {
                    // While upgrading, it returns before restyling, so colors, background and
                    // isReady keep their previous values.
                    return;
                }

                // When short, the price view prints both the price and the missing amount, and the
                // button switches to the not-ready background.
                if (Common.parsePeople(Manager.getGameState().getPeopleTotal(), false).compareTo(people) < 0) {
                    buyPeoplePriceView.printExtraSum(building.getUpgradePrice(buildingCountMultiplier).getValue(),
                            building.getUpgradePrice(buildingCountMultiplier).getValue() - Manager.getGameState().getPeopleTotal().getValue());

                    buyPeopleButton.setBackgroundResource(R.drawable.button_buy_not_yet_ready);
                    buyPeoplePriceView.getValueTextView().setTextColor(view.getResources().getColor(R.color.gray_text_under_online));
                    buyPeoplePriceView.getValueTextView().setBackgroundResource(0);

                    isReady = false;
                } else {
                    buyPeopleButton.setBackgroundResource(R.drawable.button_buy_ready);
                    buyPeoplePriceView.getValueTextView().setTextColor(view.getResources().getColor(R.color.text_default));
                    buyPeoplePriceView.getValueTextView().setBackgroundResource(0);

                    isReady = true;
                }

            }
        } else {
            buyPeopleButton.setVisibility(View.INVISIBLE);
        }

    }

    public boolean isReadyForBuyPeople() {
        return isReady;
    }

    /**
     * Y position of the people button in window coordinates, taken from the second slot that
     * getLocationInWindow fills.
     */
    public int getButtonCoordinateY() {
        int coordinate[] = new int[2];
        buyPeopleButton.getLocationInWindow(coordinate);
        return coordinate[1];
    }

    /**
     * True only for the next building to unlock, at multiplier 1, with both ad cooldowns elapsed,
     * positive income, and a shortfall larger than income times the sum bound. A price of 10000
     * against a total of 1000 at 10 per second with bound 60 gives 9000 > 600, which is true.
     */
    private boolean isReadyNextForAd() {
        if (System.currentTimeMillis() - state.getLastRewardedlWatch() > defaults.getNextBuildingAdsInterval()) {
            if (System.currentTimeMillis() - state.getLastNextBuildingWatch() > defaults.getNextBuildingSelfInterval()) {
                if (buildingCountMultiplier == 1) {
                    if (building.getSortIndex() == manager.getNextAvailableBuildingIndex()) {
                        if (building.getUpgradePrice(buildingCountMultiplier).getValue() - state.getPeopleTotal().getValue() >
                                state.getPeoplePerSecond().getValue() * defaults.getNextBuildingAdsSumBound() &&
                                Manager.getGameState().getPeoplePerSecond().getValue() > 0) {
                            return true;
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * True only for the last available building once it is unlocked and every plus-one timer has
     * elapsed.
     */
    private boolean isReadyLastForAd() {
        if (building == Manager.getGameState().getLastAvailableBuilding()) {
            if (building.getLevel() >= 1) {
                if (checkTimerForPlusOne()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A star price of 0 removes the coins button (GONE). Unavailable buildings keep its space but
     * hide it.
     */
    private void drawBuyCoinsButton(boolean availability) {
        if (availability) {

            buyCoinsButton.setVisibility(View.VISIBLE);

            int price = building.getStarsPrice(buildingCountMultiplier);

            if (price == 0) {
                buyCoinsButton.setVisibility(View.GONE);
                saleContainer.setVisibility(View.INVISIBLE);

            } else {
                int priceWithoutSale = building.getStarsPriceWithoutSale(buildingCountMultiplier);
                // A sale is shown only when the current star price is below the undiscounted one
                // and the building is not upgrading; the undiscounted price appears in the sale
                // badge.
                if (price < priceWithoutSale && !building.isUpgrading()) {
                    saleContainer.setVisibility(View.VISIBLE);
                    saleTextView.setText(String.valueOf(priceWithoutSale));
                } else {
                    saleContainer.setVisibility(View.INVISIBLE);
                }

                coinsPriceTextView.setText(decimalFormater.format(price));
                buyCoinsButton.setVisibility(View.VISIBLE);
            }
        } else {
            buyCoinsButton.setVisibility(View.INVISIBLE);
            saleContainer.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Fills an unset multiplier from the building's upgrade count and rebuilds the allowed list
     * from the keys of the defaults' multiplier map.
     */
    private void resetBuildingCountMultiplier() {
        if (buildingCountMultiplier <= 0) {
            buildingCountMultiplier = building.getBuildingUpgradesCount();
        }

        Set<Integer> keys = Manager.getGameDefaults().getBuildingsPurchaseCountMultipliers().keySet();

        List<Integer> keysList = new ArrayList<>(keys);

        // THIS SHOULD BE ALWAYS IN ASC ORDER!!!
        Collections.sort(keysList);

        // The sorted order matters because the multiplier click cycles through it and
        // updateBuildingsCountMultiplier treats index 0 as the idle default.
        buildingCountMultipliers = keysList;
    }

    /**
     * Uses the idle background when the current multiplier equals the smallest allowed value and
     * the active one otherwise, then sets the shown number.
     */
    private void updateBuildingsCountMultiplier(boolean isAvailable) {
        // TODO add caching
        if (buildingCountMultipliers.get(0).equals(buildingCountMultiplier)) {
            multiplierCoefficientContainer.setBackground(ClickerCoreApplication.getContext().getResources().getDrawable(R.drawable.button_multiply_buildings_idle));
        } else {
            multiplierCoefficientContainer.setBackground(ClickerCoreApplication.getContext().getResources().getDrawable(R.drawable.button_multiply_buildings_active));
        }

        multiplierCoefficientTextView.setText(String.valueOf(buildingCountMultiplier));

        // While upgrading, the toggle is locked but the current value stays visible. Unavailable
        // or locked buildings hide both; otherwise both are shown.
        if (building.isUpgrading()) {
            multiplierButton.setVisibility(View.INVISIBLE);
            multiplierCoefficientContainer.setVisibility(View.VISIBLE);
        } else if (building.isUpgrading() || !isAvailable || building.getLevel() == 0) {
            multiplierButton.setVisibility(View.INVISIBLE);
            multiplierCoefficientContainer.setVisibility(View.INVISIBLE);
        } else {
            multiplierButton.setVisibility(View.VISIBLE);
            multiplierCoefficientContainer.setVisibility(View.VISIBLE);
        }

    }


    //--------------<Notifications From Controller>---------------

    public void onSecondTick() {
        // Periodic refresh; it skips unbound rows and buildings that are upgrading.
        if (building != null && !building.isUpgrading()) {
            updateView(false);
        }
    }

    public void onPeopleTotalUpdated() {
        // Has no null check, so it needs setBuilding to have run first.
        if (!building.isUpgrading()) {
            updateView(false);
        }
    }

    /**
     * Stops the overlay and restores the idle look. The multiplier is zeroed so that the next
     * updateView derives it again.
     */
    public void reset() {
        buyAutoprogress.reset();
        buyPeopleButton.clearAnimation();
        buyPeopleButton.setVisibility(View.VISIBLE);
        saleContainer.setVisibility(View.INVISIBLE);

        buildingCountMultiplier = 0;
    }

    /**
     * Only the row showing the finished building reacts; it shows the toggle again and fully
     * redraws, including the image and level.
     */
    public void onBuildingDone(int identifier) {
        if (building != null && building.getIdentifier() == identifier) {
            multiplierButton.setVisibility(View.VISIBLE);
            updateView(true);
        }
    }


}
