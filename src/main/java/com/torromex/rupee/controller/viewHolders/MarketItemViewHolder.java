/*
 * Binds one shop item to a row of a RecyclerView shop list, showing its price and star count and,
 * while a sale runs, the boosted count, the base count and a red plate with a live countdown.
 * setShopItem stores the item and redraws through updateView, and onSecondTick, called from
 * outside, refreshes the countdown. updateView hides the info plate for items without a sale, so
 * setProfitablePlate or setPopularPlate must be called after binding for their plate to stay
 * visible.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.sound.SoundPlayer;
import com.torromex.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class MarketItemViewHolder
        extends RecyclerView.ViewHolder {

    /**
     * Set on every tick while a sale is active, so the first tick after the sale ends redraws the
     * row once through updateView; it is cleared before that call, so later ticks do nothing.
     */
    private boolean wasSale = false;

    public interface ShopItemViewHolderListener {
        void onHolderSelected(MarketItemViewHolder holder);
    }

    /**
     * Star counts use the device locale's number format, but the static block swaps its grouping
     * separator for a space, so with grouping on 1234567 prints as "1 234 567".
     */
    private static final DecimalFormat DECIMAL_FORMAT = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

    static {
        DecimalFormatSymbols unusualSymbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
        unusualSymbols.setGroupingSeparator(' ');
        DECIMAL_FORMAT.setDecimalFormatSymbols(unusualSymbols);
    }

    private ShopItem shopItem;

    private TextView countTextView;
    private TextView buyButton;
    private View infoPlateContainer;
    private View saleContainer;
    private TextView saleCountTextView;
    private TextView infoPlateText;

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
                listener.onHolderSelected(MarketItemViewHolder.this);
            }
        }
    };

    public void setListener(ShopItemViewHolderListener listener) {
        this.listener = listener;
    }

    public ShopItem getShopItem() {
        return shopItem;
    }

    public MarketItemViewHolder(View itemView) {
        super(itemView);

        countTextView = (TextView) itemView.findViewById(R.id.shop_market_item_count);
        buyButton = (TextView) itemView.findViewById(R.id.shop_market_item_buy_button);
        infoPlateContainer = itemView.findViewById(R.id.shop_info_container);
        saleContainer = itemView.findViewById(R.id.shop_sale_container);
        saleCountTextView = (TextView) itemView.findViewById(R.id.shop_sale_count);
        infoPlateText = (TextView) itemView.findViewById(R.id.info_text);

        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
        itemView.setOnClickListener(onClickListener);

    }

    public void setShopItem(ShopItem shopItem) {
        this.shopItem = shopItem;
        updateView();
    }

    public void updateView() {
        if (shopItem == null) {
            countTextView.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            infoPlateContainer.setVisibility(View.GONE);
            saleContainer.setVisibility(View.GONE);
            return;
        }

        countTextView.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
        buyButton.setText(shopItem.getPrice(itemView.getContext()));

        // Without a sale only the plain count shows. If a sale is active but getSale returns null,
        // neither branch runs and the count, plate and sale views keep what an earlier binding
        // left.
        if (!shopItem.isSaleActive()) {
            countTextView.setText(DECIMAL_FORMAT.format(shopItem.getStars()));
            infoPlateContainer.setVisibility(View.GONE);
            saleContainer.setVisibility(View.GONE);
        } else if (shopItem.getSale() != null) {
            // The bonus is the base times the sale power, cut to an int: 1000 stars at power 0.5
            // show 1500 with 1000 as the old count, and 100 stars at 0.333 show 133.
            int defStars = shopItem.getStars() * 1;
            int bonusStars = (int) (defStars * shopItem.getSale().getPower());
            countTextView.setText(DECIMAL_FORMAT.format(defStars + bonusStars));
            saleCountTextView.setText(DECIMAL_FORMAT.format(defStars));

            infoPlateContainer.setVisibility(View.VISIBLE);
            infoPlateContainer.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.info_plate_rounded_red));
            infoPlateText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            saleContainer.setVisibility(View.VISIBLE);

            infoPlateText.getWidth();
            onSecondTick();
        }
    }

    /**
     * During a sale the next tick overwrites this fixed text with the countdown.
     */
    public void setProfitablePlate() {
        infoPlateContainer.setVisibility(View.VISIBLE);
        infoPlateContainer.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.info_plate_rounded_red));
        infoPlateText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
        infoPlateText.setText(R.string.shop_item_plate_profitable);
    }

    public void setPopularPlate() {
        infoPlateContainer.setVisibility(View.VISIBLE);
        infoPlateContainer.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.info_plate_rounded_yellow));
        infoPlateText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.farm_works));
        infoPlateText.setText(R.string.shop_item_plate_popular);
    }

    /**
     * Takes a color resource id, not a color value, since it is resolved through
     * ContextCompat.getColor.
     */
    public void setBackgroundColor(int color) {
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), color));
        saleCountTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), color));
    }

    private Date dateDiff = new Date();
    private long difference;

    public void onSecondTick() {
        if (shopItem != null && shopItem.isSaleActive()) {
            // Remaining time is the sale end minus the anti-cheat timer's current time; one hour
            // left gives 3,600,000 ms, written into the reused dateDiff and formatted with the
            // DateUtils standard format.
            difference = shopItem.getSale().getEndDate().getTime() -
                    Manager.getAntiCheatManager().getAppTimer().getActualTime();

            dateDiff.setTime(difference);

            infoPlateText.setText(DateUtils.getInstance().getStandart().format(dateDiff));
            wasSale = true;
        } else if (wasSale) {
            wasSale = false;
            updateView();
        }
    }
}
