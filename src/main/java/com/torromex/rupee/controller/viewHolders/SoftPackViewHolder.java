/*
 * Builds one soft-pack row of the shop market, all in the constructor. It asks the game manager
 * for a pack's value, writes it into game state, and formats it with a precision chosen by its
 * size. With showStars it shows pack 1 with its star price and the card icon; otherwise it shows
 * pack 4 with the price text of shop item 80 and hides the icon. A tap on the row goes to the
 * optional listener. Nothing in the holder redraws the row after construction.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.sound.SoundPlayer;

public class SoftPackViewHolder extends RecyclerView.ViewHolder {
    private  ShopItemViewHolderListener listener;

    public void setListener(ShopItemViewHolderListener listener) {
        this.listener = listener;
    }

    /**
     * showStars picks the pack, the price source and the game-state field that receives the
     * computed value. Writing that value back is a side effect of creating the holder.
     */
    public SoftPackViewHolder(View itemView, boolean showStars) {
        super(itemView);

        TextView countNameText = itemView.findViewById(R.id.shop_market_item_count);
        TextView buyButtonText = itemView.findViewById(R.id.shop_market_item_buy_button);

        String format = "00.00000";

        String countText;
        if (showStars) {
            Manager.getGameState().setSoftPriceByStars(Manager.getGameManager().getValueForSoftPack(1));

            People value = Manager.getGameState().getSoftPriceByStars();
            // Larger values get fewer fixed digits. A value of 250 uses "000.0000", 3.5 uses
            // "0.000000", and 1000 or more uses "##0.00".
            if (Manager.getGameState().getSoftPriceByStars().getValue() >= 1000){
                format = "##0.00";
            }else if (Manager.getGameState().getSoftPriceByStars().getValue() >= 100){
                format = "000.0000";
            }else if (Manager.getGameState().getSoftPriceByStars().getValue() >= 10){
                format = "00.00000";
            }else{
                format = "0.000000";
            }

            String shortValue = Common.coolPeopleStringWithFormat(value, format);
            shortValue +=  ClickerCoreApplication.getContext().getString(R.string.bitcoin);

            countText = shortValue;
            // The star price is cast to int, so any fractional part is dropped before it is shown
            // on the button.
            int price = (int) Manager.getEntityManager().softPacksWithId(1).getPrice();
            buyButtonText.setText(String.valueOf(price));
            itemView.findViewById(R.id.card_icon).setVisibility(View.VISIBLE);
        }else{
            Manager.getGameState().setSoftPriceByMoney(Manager.getGameManager().getValueForSoftPack(4));

            People value = Manager.getGameState().getSoftPriceByMoney();

            if (Manager.getGameState().getSoftPriceByMoney().getValue() >= 1000){
                format = "##0.00";
            }else if (Manager.getGameState().getSoftPriceByMoney().getValue() >= 100){
                format = "000.0000";
            }else if (Manager.getGameState().getSoftPriceByMoney().getValue() >= 10){
                format = "00.00000";
            }else{
                format = "0.000000";
            }

            String shortValue = Common.coolPeopleStringWithFormat(value, format);
            shortValue +=  ClickerCoreApplication.getContext().getString(R.string.bitcoin);

            countText = shortValue;
            buyButtonText.setText(Manager.getEntityManager().shopItemWithId(80).getPrice(ClickerCoreApplication.getContext()));
            itemView.findViewById(R.id.card_icon).setVisibility(View.GONE);
        }

        countNameText.setText(countText);
        itemView.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
            // With no listener set, a tap only loads the tap sound.
            if (listener != null)
                listener.onHolderSelected(SoftPackViewHolder.this);
        }
    };

    public interface ShopItemViewHolderListener{
        public void onHolderSelected(SoftPackViewHolder holder);
    }
}
