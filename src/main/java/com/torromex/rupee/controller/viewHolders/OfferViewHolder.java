/*
 * Fills the seasonal offer card with the offer the shop manager currently reports: title, people
 * and star rewards, an optional building reward, the profit percent, the price before and after
 * the offer, and a countdown. The offer is read from Manager rather than passed in, so the
 * constructor needs the manager to have one. updateOffer redraws all offer fields and updateTimer
 * only the countdown; onSecondTick, called from outside, reruns updateOffer when the manager's
 * active offer is a different object and then always runs updateTimer.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.helpers.PriceUtils;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.antiCheat.module.IAppTimer;
import com.torromex.rupee.model.seasonalOffer.Offer;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.sound.SoundPlayer;
import com.torromex.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class OfferViewHolder
        extends RecyclerView.ViewHolder {

    public interface ShopItemViewHolderListener {
        void onHolderSelected(OfferViewHolder holder);
    }

    private static final DecimalFormat DECIMAL_FORMAT = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

    static {
        DecimalFormatSymbols unusualSymbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
        unusualSymbols.setGroupingSeparator(' ');
        DECIMAL_FORMAT.setDecimalFormatSymbols(unusualSymbols);
    }

    private Offer offer;
    private TextView offerTimer;
    private TextView offerTitle;
    private TextView offerGoldRewardAmount;
    private TextView offerStarsRewardAmount;
    private ImageView offerBuildingsRewardIcon;
    private TextView offerBuildingsRewardName;
    private TextView offerBuildingsRewardAmount;
    private View offerBuildingsRewardContainer;
    private View offerGoldRewardContainer;
    private View offerStarsRewardContainer;
    private TextView offerPercent;
    private TextView offerOldPrice;
    private TextView offerActualPrice;
    private LinearLayout offerRewardLayout;

    private View leftPlus;
    private View rightPlus;

    private ShopItemViewHolderListener listener;

    /**
     * A click calls loadSounds with the tap effect, then passes this holder to the listener if one
     * is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);

            if (listener != null) {
                listener.onHolderSelected(OfferViewHolder.this);
            }
        }
    };

    public void setListener(ShopItemViewHolderListener listener) {
        this.listener = listener;
    }

    public OfferViewHolder(View itemView) {
        super(itemView);

        offerTimer = (TextView) itemView.findViewById(R.id.offer_timer);
        offerTitle = (TextView) itemView.findViewById(R.id.offer_title);
        offerGoldRewardAmount = (TextView) itemView.findViewById(R.id.offer_gold_reward_amount);
        offerStarsRewardAmount = (TextView) itemView.findViewById(R.id.offer_stars_reward_amount);
        offerBuildingsRewardIcon = (ImageView) itemView.findViewById(R.id.offer_buildings_reward_icon);
        offerBuildingsRewardName = (TextView) itemView.findViewById(R.id.offer_buildings_reward_name);
        offerBuildingsRewardAmount = (TextView) itemView.findViewById(R.id.offer_buildings_reward_amount);
        offerBuildingsRewardContainer = itemView.findViewById(R.id.offer_buildings_reward);
        offerGoldRewardContainer = itemView.findViewById(R.id.offer_gold_reward);
        offerStarsRewardContainer = itemView.findViewById(R.id.offer_stars_reward);
        offerPercent = (TextView) itemView.findViewById(R.id.offer_profit_percent);
        offerOldPrice = (TextView) itemView.findViewById(R.id.offer_old_price_value);
        offerActualPrice = (TextView) itemView.findViewById(R.id.offer_price_main);
        offerRewardLayout = (LinearLayout) itemView.findViewById(R.id.offer_reward_layout);
        leftPlus = itemView.findViewById(R.id.left_plus);
        rightPlus = itemView.findViewById(R.id.right_plus);

        // updateOffer has to run before updateTimer, which reads the offer's end date.
        updateOffer();

        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
        itemView.setOnClickListener(onClickListener);

        updateTimer();
    }

    private void updateOffer() {
        offer = Manager.getShopManager().getActualOffer();
        offerTitle.setText(offer.getTitle());
        offerGoldRewardAmount.setText(Common.coolPeopleStringWithoutFormat(offer.getPeopleReward()));
        offerStarsRewardAmount.setText(String.valueOf(offer.getStars()));

        // With no building reward the row keeps two weighted columns, hides the building column
        // and its plus sign, and pads 25 on each side through DimensionHelper; otherwise it uses
        // three columns with no padding.
        if (offer.getBuildingsAmount() == 0) {
            offerRewardLayout.setWeightSum(2f);
            offerBuildingsRewardContainer.setVisibility(View.GONE);
            rightPlus.setVisibility(View.GONE);
            offerRewardLayout.setPadding(DimensionHelper.getDimensionPixelSize(itemView.getContext(), 25), 0,
                    DimensionHelper.getDimensionPixelSize(itemView.getContext(), 25), 0);
        } else {
            offerRewardLayout.setWeightSum(3f);
            offerBuildingsRewardContainer.setVisibility(View.VISIBLE);
            rightPlus.setVisibility(View.VISIBLE);
            offerRewardLayout.setPadding(0, 0, 0, 0);
            // Picks the rewarded building: the last available building's identifier plus the
            // offer's delta, clamped between the identifiers of the building at position 3 and of
            // the last building, then minus 2 to serve as a list position. Example: identifier 10
            // with delta 3 gives 13; with bounds 5 and 20 it stays 13 and position 11 is used.
            int actualBuilding = Manager.getGameState().getLastAvailableBuilding().getIdentifier() + offer.getBuildingsDelta();
            int firstBuilding = Manager.getGameState().getBuildings().get(3).getIdentifier();
            int lastBuilding = Manager.getGameState().getBuildings().get(Manager.getGameState().getBuildings().size() - 1).getIdentifier();

            int toPurchase = (actualBuilding < firstBuilding) ? firstBuilding : actualBuilding;
            toPurchase = (toPurchase > lastBuilding) ? lastBuilding : toPurchase;

            toPurchase -= 2;

            // The icon is looked up by name as a drawable in the app package, so visual name
            // "Farm" needs "farm_icon"; getIdentifier returns 0 when no such drawable exists, and
            // getDrawable then throws.
            offerBuildingsRewardIcon.setImageDrawable(itemView.getResources()
                    .getDrawable(itemView.getResources()
                            .getIdentifier(String.format("%s_icon",
                                    Manager.getGameState().getBuildings().get(toPurchase).getVisualName().toLowerCase()),
                                    "drawable", itemView.getContext().getPackageName())));
            String buildingName = Manager.getGameState().getBuildings().get(toPurchase).getName(ClickerCoreApplication.getContext());

            // Each word of the building name goes on its own line.
            if (buildingName.contains(" ")) {
                buildingName = buildingName.replace(" ", "\n");
            }
            offerBuildingsRewardName.setText(buildingName);
            // Shows "+", then the building's base PPS times the offer's building count, then the
            // literal separator character and the pps string.
            offerBuildingsRewardAmount.setText(String.format("+%s¤%s",
                    Common.coolPeopleStringWithoutFormat(
                            Manager.getGameState().getBuildings().get(toPurchase).getBasePPS().multiply(offer.getBuildingsAmount())),
                    itemView.getContext().getString(R.string.pps)));
        }

        ShopItem shopItem = offer.getShopItem();

        // Profit as a whole percent, truncated: 0.75 shows "75%", 0.999 shows "99%".
        offerPercent.setText(String.format("%s%%", (int) (shopItem.getProfit() * 100)));
        // The reference price is the number parsed from the real price string times profit, handed
        // to PriceUtils.replacePrice with that string: 4.99 at profit 2 gives 9.98.
        offerOldPrice.setText(PriceUtils.replacePrice(shopItem.getPrice(itemView.getContext()),
                PriceUtils.getValueFromPriceString(shopItem.getPrice(itemView.getContext())) * (float) shopItem.getProfit()));
        offerActualPrice.setText(shopItem.getPrice(itemView.getContext()));
    }

    /**
     * The offer is compared by reference; when no offer is active the card keeps the old one and
     * its countdown.
     */
    public void onSecondTick() {
        if (Manager.getShopManager().hasActiveOffer() && Manager.getShopManager().getActualOffer() != offer) {
            updateOffer();
        }

        updateTimer();
    }

    private void updateTimer() {
        IAppTimer appTimer = Manager.getAntiCheatManager().getAppTimer();
        long currentTime = appTimer.getActualTime();

        long dateEnd = offer.getDateEnd();
        // Countdown runs from the anti-cheat timer's current time to the offer's end.
        DateUtils.DateDiff dateDiff = DateUtils.diffFromTo(currentTime, dateEnd);

        // With a positive totalDays it shows totalDays plus one with the plural days string, so a
        // totalDays of 1 reads as 2 days. Otherwise it shows hours, minutes and seconds, with the
        // selected state on when the diff's minutes field is below 1, for state-dependent
        // drawables or colors.
        if (dateDiff.totalDays > 0) {
            offerTimer.setText(String.format(Locale.ENGLISH, "%s %s", dateDiff.totalDays + 1,
                    ClickerCoreApplication.getContext().getResources().getQuantityString(R.plurals.counted_days, (int) dateDiff.totalDays + 1)));
        } else {
            offerTimer.setText(dateDiff.toHMSString());
            offerTimer.setSelected(dateDiff.minutes < 1);
        }
    }
}
