/*
 * Lists shop items and two currency packs in a grid, and forwards shop item taps to a listener.
 * The constructor loads and sorts the shop items, and `starsMode` decides through
 * `getItemViewType` whether every cell is a shop item or the first two cells are soft packs.
 * `onCreateViewHolder` builds each soft pack cell with its text and purchase click already set,
 * and `onBindViewHolder` only changes margins, backgrounds and the bound shop item. Shop item
 * holders that are attached to the window are tracked, so that `onSecondTick` can pass a tick to
 * each one on screen.
 */
package com.torromex.rupee.controller.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.viewHolders.EmptyViewHolder;
import com.torromex.rupee.controller.viewHolders.MarketItemViewHolder;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.utils.ThrottleClickListenerKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter for recycler view with shop items and soft packs
 */
public class ShopMarketRecyclerAdapterMini extends RecyclerView.Adapter {

    /**
     * Grid width in spans; with `spanSizeLookup`, a shop item (4 spans) fills a third of a row and
     * a soft pack (6 spans) fills half.
     */
    private static final int SPAN_COUNT = 12;

    private static final String LOG_TAG = "BuyTeleportItem";


    /**
     * These are the only values `getItemViewType` returns, and the span lookup,
     * `onCreateViewHolder` and `onBindViewHolder` each switch on them.
     */
    private static final int ENUM_ITEM_TYPE_SHOP_ITEM = 1;
    private static final int ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS = 5;
    private static final int ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY = 6;

    /**
     * Sorted by identifier in the constructor and indexed directly by adapter position when a shop
     * item is bound; if it is null, `getItemCount` reports 0.
     */
    private List<ShopItem> shopItems = null;     //shop items list

    /**
     * True makes every position a shop item; false makes position 0 the stars pack and position 1
     * the money pack.
     */
    private boolean starsMode;
    private ShopMarketRecyclerAdapterListener listener;

    public ShopMarketRecyclerAdapterListener getListener() {
        return listener;
    }

    public void setListener(ShopMarketRecyclerAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Interface for adapter callbacks
     */
    public interface ShopMarketRecyclerAdapterListener {
        //Shop item was selected
        void onShopItemSelected(ShopItem item);
    }

    /**
     * Has effect only when installed on a GridLayoutManager built with `getSpanCount()` spans, so
     * that 4 + 4 + 4 or 6 + 6 fill exactly 12.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case ENUM_ITEM_TYPE_SHOP_ITEM:
                    return 4;
                case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS:
                case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY:
                    return 6;
                default:
                    return 1;
            }
        }
    };

    private MarketItemViewHolder.ShopItemViewHolderListener shopItemViewHolderListener = new MarketItemViewHolder.ShopItemViewHolderListener() {
        @Override
        public void onHolderSelected(MarketItemViewHolder holder) {
            // Ignores taps before a listener is set and taps on holders that have no item bound
            // yet.
            if (listener == null || holder == null || holder.getShopItem() == null) { return; }
            listener.onShopItemSelected(holder.getShopItem());
        }
    };

    //Shop item view holders currently attached to the window
    private List<MarketItemViewHolder> marketItemViewHolders = new ArrayList<>();

    /**
     * `level` is not read here; only `starsMode` and the shop item list shape the adapter.
     */
    public ShopMarketRecyclerAdapterMini(int level, boolean starsMode) {
        super();

        this.starsMode = starsMode;

        //Get all shop items sorted by identifier
        shopItems = Manager.getEntityManager().getAllShopItems();

        if(shopItems == null) {
            return;
        }

        // Subtracting identifiers sorts ascending, for example 7 and 3 give 4, so 3 comes first.
        Collections.sort(shopItems, (o1, o2) -> o1.getIdentifier() - o2.getIdentifier());
    }

    /**
     * With no arguments the adapter is in stars mode, showing three shop items.
     */
    public ShopMarketRecyclerAdapterMini() {
        this(0, true);
    }

    /**
     * Create view holder for selected viewType
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return new view holder
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        //Get view for view holder

        switch (viewType) {
            case ENUM_ITEM_TYPE_SHOP_ITEM:
                return prepareShopItem(layoutInflater, parent);

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS:
                return prepareSoftPackStars(layoutInflater, parent);

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY:
                return prepareSoftPackMoney(layoutInflater, parent);

            default:
                // `getItemViewType` only returns the three handled types, so this line is reached
                // only if a new type is added without a case here.
                throw new RuntimeException("In switch we should process all type of view");
        }
    }

    private MarketItemViewHolder prepareShopItem(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.layout_shop_market_item, parent, false);

        MarketItemViewHolder result = new MarketItemViewHolder(view);

        // Shop item selection is wired once, when the holder is created, so reused holders keep
        // forwarding to the current `listener`.
        result.setListener(shopItemViewHolderListener);

        return result;
    }

    /**
     * Everything shown in this cell is set at creation, not at bind, so the amount and price
     * reflect game state at the moment the holder was inflated.
     */
    private RecyclerView.ViewHolder prepareSoftPackStars(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(
                R.layout.layout_shop_market_bitcoins, parent, false);
        // Side effect: stores the soft pack 1 amount in game state, and the purchase callback
        // below reads it back from there.
        Manager.getGameState().setSoftPriceByStars(Manager.getGameManager().getValueForSoftPack(1));

        TextView amount = view.findViewById(R.id.shop_market_item_count);
        TextView price = view.findViewById(R.id.shop_market_item_buy_button);
        // The amount's format pattern depends on its size: a value of 250 takes "000.0000", 12
        // takes "00.00000" and 0.5 takes "0.000000"; the bitcoin suffix is then appended.
        amount.setText(Common.coolPeopleStringWithFormat(Manager.getGameState().getSoftPriceByStars(), Manager.getGameState().getSoftPriceByStars().getValue() >= 1000 ? "##0.00" : Manager.getGameState().getSoftPriceByStars().getValue() >= 100 ? "000.0000" : Manager.getGameState().getSoftPriceByStars().getValue() >= 10 ? "00.00000" : "0.000000").concat(ClickerCoreApplication.getContext().getString(R.string.bitcoin)));

        // The soft pack's price is truncated to an int, and the same truncated value is charged on
        // click.
        price.setText(String.valueOf((int)Manager.getEntityManager().softPacksWithId(1).getPrice()));

        View stars = view.findViewById(R.id.card_icon);
        stars.setVisibility(View.VISIBLE);

        view.setOnClickListener(v -> Manager.getGameManager().buyForStars((int) Manager.getEntityManager().softPacksWithId(1).getPrice(), new Block<Void>() {
            @Override
            public void onSuccess(@Nullable Void obj) {
                // Credits the amount stored in game state when the purchase succeeds, which is the
                // value the latest stars-pack holder creation wrote.
                Manager.getGameState().setPeopleTotal(Manager.getGameState().getPeopleTotal().sum(Manager.getGameState().getSoftPriceByStars()));
            }

            @Override
            public void onFail(@Nullable Exception error) {
                // A failed purchase is only logged; the cell and the totals are left unchanged.
                Log.i(LOG_TAG, "Purchase failed");
            }
        }));

        return new EmptyViewHolder(view);
    }

    private RecyclerView.ViewHolder prepareSoftPackMoney(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.layout_shop_market_bitcoins, parent, false);
        // Stores the soft pack 4 amount in game state, in the same way as the stars pack stores
        // pack 1.
        Manager.getGameState().setSoftPriceByMoney(Manager.getGameManager().getValueForSoftPack(4));

        TextView amount = view.findViewById(R.id.shop_market_item_count);
        TextView price = view.findViewById(R.id.shop_market_item_buy_button);

        amount.setText(Common.coolPeopleStringWithFormat(Manager.getGameState().getSoftPriceByMoney(), Manager.getGameState().getSoftPriceByMoney().getValue() >= 1000 ? "##0.00" : Manager.getGameState().getSoftPriceByMoney().getValue() >= 100 ? "000.0000" : Manager.getGameState().getSoftPriceByMoney().getValue() >= 10 ? "00.00000" : "0.000000").concat(ClickerCoreApplication.getContext().getString(R.string.bitcoin)));

        // The displayed price is the text that shop item 80 formats with a Context, not a number.
        price.setText(Manager.getEntityManager().shopItemWithId(80).getPrice(ClickerCoreApplication.getContext()));

        View stars = view.findViewById(R.id.card_icon);
        // The stars icon is hidden, which marks this cell as paid for with money.
        stars.setVisibility(View.GONE);

        // The throttle ignores further taps for 2 seconds, which stops repeated taps from starting
        // several purchases of shop item 80.
        ThrottleClickListenerKt.setThrottleClickListener(view, 2L, TimeUnit.SECONDS, v -> Manager.getShopManager().buyShopItem(Manager.getEntityManager().shopItemWithId(80)));

        return new EmptyViewHolder(view);
    }

    /**
     * Bind selected data to view holder
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *        item at the given position in the data set.
     * @param position position of item in adapter
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = this.getItemViewType(position);

        // Only the left and right margins are changed below; the existing top and bottom margins
        // are passed back unchanged.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();

        switch (viewType) {
            case ENUM_ITEM_TYPE_SHOP_ITEM:
                // Horizontal margins depend on the position: 5 and 8 get a wide left and narrow
                // right margin, 7 gets the reverse, and every other position gets 7.5 on both
                // sides.
                if (position == 5 || position == 8)
                    lp.setMargins(DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 14f), lp.topMargin, DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 4.5f), lp.bottomMargin);
                else if (position == 7)
                    lp.setMargins(DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 4.5f), lp.topMargin, DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 14f), lp.bottomMargin);
                else
                    lp.setMargins(DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 7.5f), lp.topMargin, DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 7.5f), lp.bottomMargin);

                // The params are set back so the new margins take effect, and then the item at the
                // same index of the sorted list is bound.
                holder.itemView.setLayoutParams(lp);

                ((MarketItemViewHolder)holder).setShopItem(shopItems.get(position));
                break;

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS:
                // The stars pack, at the left of its row, gets a wide left margin; the money pack
                // below gets a wide right margin, which frames the two-cell row.
                lp.setMargins(DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 14f), lp.topMargin, lp.rightMargin, lp.bottomMargin);
                holder.itemView.setLayoutParams(lp);
                holder.itemView.setBackgroundResource(R.drawable.bitcoin_item_1_bg);
                break;

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY:
                lp.setMargins(lp.leftMargin, lp.topMargin, DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 14f), lp.bottomMargin);
                holder.itemView.setLayoutParams(lp);
                holder.itemView.setBackgroundResource(R.drawable.bitcoin_item_2_bg);
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (!(holder instanceof MarketItemViewHolder)) {
            return;
        }

        // Only shop item holders need second ticks, so soft pack holders are not tracked.
        marketItemViewHolders.add((MarketItemViewHolder)holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // No type check is needed here: removing a holder that was never added leaves the list
        // unchanged.
        marketItemViewHolders.remove(holder);
    }

    /**
     * Return actual item type for selected position
     * @param position position of item in adapter
     *
     * @return number of item type
     */
    @Override
    public int getItemViewType(int position) {
        if (starsMode) {
            return ENUM_ITEM_TYPE_SHOP_ITEM;
        }

        // Outside stars mode, the positions are fixed: 0 is the stars pack and 1 is the money
        // pack.
        if (position == 0) {
            return ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS;
        } else if (position == 1) {
            return ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY;
        }

        return ENUM_ITEM_TYPE_SHOP_ITEM;
    }

    /**
     * Return number of elements
     * @return number of elements
     */
    @Override
    public int getItemCount() {
        // Only three shop items are shown in stars mode and only the two packs otherwise, whatever
        // the list size; no list means no cells.
        return this.shopItems == null ? 0 : (starsMode ? 3 : 2);
    }

    /**
     * Meant to be installed together with `getSpanCount()` on the same GridLayoutManager.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return this.spanSizeLookup;
    }

    /**
     * Internal UI tick, called every second
     */
    public void onSecondTick() {
        //Tick elements
        for(MarketItemViewHolder holder : marketItemViewHolders) {
            // Only holders currently attached to the window are ticked, because holders leave the
            // list when they are detached.
            holder.onSecondTick();
        }
    }

    public int getSpanCount() {
        return SPAN_COUNT;
    }
}
