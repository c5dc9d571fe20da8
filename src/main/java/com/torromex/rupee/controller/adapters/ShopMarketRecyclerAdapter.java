/*
 * Feeds a grid RecyclerView with a shop screen: a fixed header of subscription, soft-pack and
 * divider rows, then the non-hidden shop items sorted by identifier, with a referral cell and an
 * active-subscription cell at fixed positions inside the item grid. Whether an offer is active is
 * read from the shop manager on each call, and when it is, an offer row and a divider are
 * prepended and every later slot moves down by two. getItemViewType maps positions to types, the
 * span lookup turns types into twelfths of a row, and onBindViewHolder sets margins and collapses
 * rows by subscription state. Attached item and offer holders are tracked so onSecondTick can
 * refresh them.
 */
package com.torromex.rupee.controller.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.viewHolders.EmptyViewHolder;
import com.torromex.rupee.controller.viewHolders.MarketItemViewHolder;
import com.torromex.rupee.controller.viewHolders.OfferViewHolder;
import com.torromex.rupee.controller.viewHolders.SoftPackViewHolder;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.shop.ShopItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopMarketRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Row width in spans; the grid manager must be built with this count, through getSpanCount,
     * for the span sizes below to fill each row exactly.
     */
    private static final int SPAN_COUNT = 12;

    private static final String LOG_TAG = "BuyTeleportItem";

    /**
     * View type ids produced by getItemViewType and handled in onCreateViewHolder,
     * onBindViewHolder and the span lookup; a new type needs a case in onCreateViewHolder or it
     * throws there.
     */
    private static final int ENUM_ITEM_TYPE_SHOP_ITEM = 1;
    private static final int ENUM_ITEM_DIVIDER = 2;
    private static final int ENUM_ITEM_TYPE_REFERAL = 3;
    private static final int ENUM_ITEM_TYPE_SUBSCRIPTION = 4;
    private static final int ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS = 5;
    private static final int ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY = 6;
    private static final int ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION = 7;
    private static final int ENUM_ITEM_TYPE_OFFER = 8;

    /**
     * Filled once in the constructor and not refreshed here, so items added or unhidden later only
     * show up in a new adapter.
     */
    private List<ShopItem> shopItems = null;

    /**
     * Widths out of 12 spans: shop items and the referral take 4, so three share a row; each soft
     * pack takes 6, so the two fill one row; dividers, subscription rows and the offer take the
     * whole row.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            switch (getItemViewType(position)) {
                case ENUM_ITEM_TYPE_SHOP_ITEM: return 4;
                case ENUM_ITEM_DIVIDER: return 12;
                case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS: return 6;
                case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY: return 6;
                case ENUM_ITEM_TYPE_REFERAL: return 4;
                case ENUM_ITEM_TYPE_SUBSCRIPTION: return 12;
                case ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION: return 12;
                case ENUM_ITEM_TYPE_OFFER: return 12;
                default: return 1;
            }
        }
    };

    /**
     * Last offer holder attached to the window, ticked by onSecondTick; it is set only on attach,
     * not by prepareOffer, whose local variable of the same name shadows it.
     */
    private OfferViewHolder offerViewHolder;
    /**
     * Forwards a tapped item cell to the outer listener, dropping the tap when no listener is set
     * or the holder has no item bound.
     */
    private MarketItemViewHolder.ShopItemViewHolderListener shopItemViewHolderListener = new MarketItemViewHolder.ShopItemViewHolderListener() {
        @Override
        public void onHolderSelected(MarketItemViewHolder holder) {
            if(listener != null && holder != null && holder.getShopItem() != null) {
                listener.onShopItemSelected(holder.getShopItem());
            }
        }

    };
    /**
     * Market item holders currently attached, kept in step by the attach and detach callbacks so
     * onSecondTick only reaches on-screen cells.
     */
    private List<MarketItemViewHolder> marketItemViewHolders = new ArrayList<>();
    /**
     * Original layout params of views collapsed to 0x0, keyed by view instance so a recycled view
     * gets its size back when bound to a row that must show.
     */
    private final Map<View, ViewGroup.LayoutParams> collapsedLayoutParams = new HashMap<>();

    public interface ShopMarketRecyclerAdapterListener {
        void onShopItemSelected(ShopItem item);
    }

    /**
     * Receives shop item taps; may be null, in which case taps are ignored.
     */
    private ShopMarketRecyclerAdapterListener listener;

    public ShopMarketRecyclerAdapterListener getListener() {
        return listener;
    }

    public void setListener(ShopMarketRecyclerAdapterListener listener) {
        this.listener = listener;
    }

    public ShopMarketRecyclerAdapter() {
        this(0);
    }

    /**
     * Copies every non-hidden item from the entity manager and sorts ascending by identifier, e.g.
     * identifiers 12, 3, 7 become 3, 7, 12; shop item positions index into this order.
     */
    public ShopMarketRecyclerAdapter(int row) {
        shopItems = new ArrayList<>();

        for(ShopItem item : Manager.getEntityManager().getAllShopItems()) {
            if(!item.isHidden()) {
                shopItems.add(item);
            }
        }

        if(shopItems == null) {
            return;
        }

        Collections.sort(shopItems, (o1, o2) -> o1.getIdentifier() - o2.getIdentifier());
    }

    /**
     * Builds the holder for a type from getItemViewType; content that does not depend on position,
     * such as prices, labels and tap actions, is fixed here once per holder rather than on bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeValue) {
        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        RecyclerView.ViewHolder view = null;
        switch (typeValue) {
            case ENUM_ITEM_TYPE_SHOP_ITEM: {
                view = prepareShopItem(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_DIVIDER: {
                view = new EmptyViewHolder(inflater.inflate(R.layout.layout_shop_market_offset,
                        viewGroup, false));
                break;
            }

            case ENUM_ITEM_TYPE_REFERAL: {
                view = prepareReferalView(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_TYPE_SUBSCRIPTION: {
                view = prepareSubscriptionView(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS: {
                view = prepareSoftPackStars(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY: {
                view = prepareSoftPackMoney(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION: {
                view = prepareActiveSubscriptionView(inflater, viewGroup);
                break;
            }

            case ENUM_ITEM_TYPE_OFFER: {
                view = prepareOffer(inflater, viewGroup);
                break;
            }

            // Reached only for a type id with no case here.
            default: throw new RuntimeException("In switch we should process all type of view");
        }

        return view;
    }

    private MarketItemViewHolder prepareShopItem(LayoutInflater inflater, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.layout_shop_market_item,
                viewGroup, false);
        MarketItemViewHolder shopItemViewHolder = new MarketItemViewHolder(v);
        shopItemViewHolder.setListener(shopItemViewHolderListener);
        return shopItemViewHolder;
    }

    /**
     * Referral cell showing the reward from game defaults with a leading plus, e.g. a reward of 50
     * shows "+50"; tapping sends the ui_show_referal_link intent through Common.
     */
    private RecyclerView.ViewHolder prepareReferalView(LayoutInflater inflater, ViewGroup viewGroup) {
        View referalView = inflater.inflate(R.layout.layout_shop_market_referal,
                viewGroup, false);
        TextView price = (TextView) referalView.findViewById(R.id.shop_market_referal_count);
        price.setText(String.format("+%s",
                String.valueOf(Manager.getGameDefaults().getReferalReward())));
        referalView.setOnClickListener(view -> Common.sendIntent("ui_show_referal_link"));
        return new EmptyViewHolder(referalView);
    }

    /**
     * The multiplier is truncated to int before formatting, so 2.5 shows as 2. The item is looked
     * up by the IAP id from game defaults; when it is missing, the price keeps its layout text and
     * taps do nothing.
     */
    private RecyclerView.ViewHolder prepareSubscriptionView(LayoutInflater inflater, ViewGroup viewGroup) {
        View subPpsView = inflater.inflate(R.layout.layout_shop_market_subscription,
                viewGroup, false);
        TextView price = (TextView) subPpsView.findViewById(R.id.price);
        TextView sppsMultiplier = (TextView) subPpsView.findViewById(R.id.sub_pps_multiplier);
        int subBonus = (int) Manager.getGameDefaults().getPpcMultiplier();
        sppsMultiplier.setText(ClickerCoreApplication.getContext().getString(R.string.subscription_bonus_tap, subBonus));
        final ShopItem shopItem = Manager.getEntityManager().getShopItem(Manager.getGameDefaults().getIap());
        if (shopItem != null) {
            price.setText(ClickerCoreApplication.getContext().getString(R.string.subscription_price, shopItem.getPrice(ClickerCoreApplication.getContext())));
        }

        TextView description = (TextView) subPpsView.findViewById(R.id.description);

        // Makes links in the description respond to taps; without a movement method, link spans
        // render but cannot be clicked.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        subPpsView.setOnClickListener(view -> {
            if (shopItem != null) {
                Manager.getShopManager().buyShopItem(shopItem, null);
            }
        });

        return new EmptyViewHolder(subPpsView);
    }

    /**
     * Same bonus text as the subscription cell, with no price and no tap action.
     */
    private RecyclerView.ViewHolder prepareActiveSubscriptionView(LayoutInflater inflater, ViewGroup viewGroup) {
        View subPpsView = inflater.inflate(R.layout.layout_shop_market_active_subscription,
                viewGroup, false);
        TextView sppsMultiplier = (TextView) subPpsView.findViewById(R.id.sub_pps_multiplier);
        int subBonus = (int) Manager.getGameDefaults().getPpcMultiplier();
        sppsMultiplier.setText(ClickerCoreApplication.getContext().getString(R.string.subscription_bonus_tap, subBonus));

        return new EmptyViewHolder(subPpsView);
    }

    /**
     * Tapping spends stars equal to the price of soft pack 1, cast to int; on success the
     * star-priced soft amount from game state is added to the people total, and on failure only a
     * log line is written, leaving state unchanged.
     */
    private SoftPackViewHolder prepareSoftPackStars(LayoutInflater inflater, ViewGroup viewGroup) {
        View mockView = inflater.inflate(R.layout.layout_shop_market_bitcoins,
                viewGroup, false);
        SoftPackViewHolder softPackViewHolder = new SoftPackViewHolder(mockView, true);
        softPackViewHolder.setListener((SoftPackViewHolder source) ->
                Manager.getGameManager().buyForStars(
                    (int) Manager.getEntityManager().softPacksWithId(1).getPrice(),
                    new Block<Void>() {
                        @Override
                        public void onSuccess(Void empty) {
                            Manager.getGameState().setPeopleTotal(
                                    Manager.getGameState().getPeopleTotal().sum(
                                            Manager.getGameState().getSoftPriceByStars()));
                        }

                        @Override
                        public void onFail(Exception error) {
                            Log.i(LOG_TAG, "Purchase failed");
                        }
            })
        );

        return softPackViewHolder;
    }

    /**
     * Tapping is meant to buy shop item 80 through the shop manager, with no completion callback.
     */
    private RecyclerView.ViewHolder prepareSoftPackMoney(LayoutInflater inflater, ViewGroup viewGroup) {
        View mockView = inflater.inflate(R.layout.layout_shop_market_bitcoins,
                viewGroup, false);
        SoftPackViewHolder softPackViewHolder = new SoftPackViewHolder(mockView, false);
        softPackViewHolder.setListener((SoftPackViewHolder source) ->
                Manager.getShopManager().buyShopItem(
                        Manager.getEntityManager().shopItemWithId(80)));

        return new EmptyViewHolder(mockView);
    }

    /**
     * The offer item is resolved at tap time, so the purchase follows whichever offer is current
     * then, not the one on screen when the holder was made.
     */
    private OfferViewHolder prepareOffer(LayoutInflater inflater, ViewGroup viewGroup) {
        View offer = inflater.inflate(R.layout.layout_shop_market_offer,
                viewGroup, false);

        OfferViewHolder offerViewHolder = new OfferViewHolder(offer);
        offerViewHolder.setListener((OfferViewHolder source) ->
                Manager.getShopManager().buyShopItem(
                        Manager.getShopManager().getActualOffer().getShopItem()));

        return offerViewHolder;
    }

    /**
     * Applies position-dependent layout: margins for grid cells and collapsing of
     * subscription-related rows. Params are changed in place and set back on the view so the
     * parent lays it out again.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();

        switch(type) {
            case ENUM_ITEM_TYPE_SHOP_ITEM: {
                // Shop items start at position 7 with an offer, so the item index is position
                // minus 7. With three cells per row, positions 7 to 9 form one row and 10, 11 and
                // the referral at 12 the next, so 7 and 10 get a wide left margin, 9 a wide right
                // one, and the others 7.5 on both sides.
                if(Manager.getShopManager().hasActiveOffer()) {
                    if(position == 7 || position == 10) {
                        layoutParams.setMargins(scaleSize(14), layoutParams.topMargin, scaleSize(4.5f), layoutParams.bottomMargin);
                    } else if(position == 9) {
                        layoutParams.setMargins(scaleSize(4.5f), layoutParams.topMargin, scaleSize(14), layoutParams.bottomMargin);
                    } else {
                        layoutParams.setMargins(scaleSize(7.5f), layoutParams.topMargin, scaleSize(7.5f), layoutParams.bottomMargin);
                    }
                    holder.itemView.setLayoutParams(layoutParams);
                    ((MarketItemViewHolder)holder).setShopItem(shopItems.get(position - 7));
                } else {
                    // Same scheme shifted by two: items start at 5, positions 5 and 8 open rows, 7
                    // closes one, and the referral at 10 closes the row with 8 and 9.
                    if(position == 5 || position == 8) {
                        layoutParams.setMargins(scaleSize(14), layoutParams.topMargin, scaleSize(4.5f), layoutParams.bottomMargin);
                    } else if(position == 7) {
                        layoutParams.setMargins(scaleSize(4.5f), layoutParams.topMargin, scaleSize(14), layoutParams.bottomMargin);
                    } else {
                        layoutParams.setMargins(scaleSize(7.5f), layoutParams.topMargin, scaleSize(7.5f), layoutParams.bottomMargin);
                    }
                    holder.itemView.setLayoutParams(layoutParams);
                    ((MarketItemViewHolder)holder).setShopItem(shopItems.get(position - 5));
                }
                break;
            }

            case ENUM_ITEM_DIVIDER: {
                // With an active subscription the divider at position 1 is hidden and sized 0x0 so
                // it takes no space; any other divider binding restores its view, which matters
                // because a collapsed holder can be recycled into another divider slot.
                if (Manager.getGameState().isActiveSubscriptionIap() && position == 1) {
                    saveRowLayout(holder.itemView);
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(0,0));
                } else {
                    restoreRow(holder.itemView);
                }
                break;
            }

            case ENUM_ITEM_TYPE_REFERAL: {
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, scaleSize(14), layoutParams.bottomMargin);
                holder.itemView.setLayoutParams(layoutParams);
                break;
            }

            case ENUM_ITEM_TYPE_SUBSCRIPTION: {
                // Hidden once the subscription is active; otherwise restored, and the params are
                // read again because restoreRow may have swapped in the saved object. With an
                // offer above it, it gets wide side margins and a top gap.
                if (Manager.getGameState().isActiveSubscriptionIap()) {
                    saveRowLayout(holder.itemView);
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(0,0));
                } else {
                    restoreRow(holder.itemView);
                    layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                    if(Manager.getShopManager().hasActiveOffer()) {
                        layoutParams.setMargins(scaleSize(14), scaleSize(9), scaleSize(14), layoutParams.bottomMargin);
                        holder.itemView.setLayoutParams(layoutParams);
                    }
                }
                break;
            }

            case ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION: {
                // The inverse of the subscription row: shown only while the subscription is
                // active.
                if (!Manager.getGameState().isActiveSubscriptionIap()) {
                    saveRowLayout(holder.itemView);
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(0,0));
                } else {
                    restoreRow(holder.itemView);
                }
                break;
            }

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY: {
                // The money pack is the right half of its row, so only its right margin is
                // widened; it shares its layout with the stars pack and is told apart by
                // background.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, scaleSize(14), layoutParams.bottomMargin);
                holder.itemView.setLayoutParams(layoutParams);
                holder.itemView.setBackgroundResource(R.drawable.bitcoin_item_2_bg);
                break;
            }

            case ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS: {
                // Left half of the soft-pack row, so only the left margin is widened.
                layoutParams.setMargins(scaleSize(14.0f), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
                holder.itemView.setLayoutParams(layoutParams);
                holder.itemView.setBackgroundResource(R.drawable.bitcoin_item_1_bg);
                break;
            }

            // Nothing to bind by position; its purchase action is set when the holder is created.
            case ENUM_ITEM_TYPE_OFFER: {
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Tracks holders that need a per-second refresh: the offer holder goes into its own field,
     * market item holders into the list, and all others are ignored.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if(holder instanceof OfferViewHolder) {
            offerViewHolder = (OfferViewHolder)holder;
            return;
        }

        if(!(holder instanceof MarketItemViewHolder)) {
            return;
        }

        marketItemViewHolders.add(((MarketItemViewHolder)holder));
    }


    /**
     * List removal of a holder that is not in the list changes nothing, so every holder type can
     * pass through here.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        marketItemViewHolders.remove(holder);
    }

    /**
     * The offer case is checked first because it moves every later slot down by two. Unlisted
     * positions are shop items, so the referral and active-subscription cells sit inside the item
     * grid.
     */
    @Override
    public int getItemViewType(int position) {
        if(Manager.getShopManager().hasActiveOffer()) {
            switch (position) {
                case 0: return ENUM_ITEM_TYPE_OFFER;
                case 1: return ENUM_ITEM_DIVIDER;
                case 2: return ENUM_ITEM_TYPE_SUBSCRIPTION;
                case 3: return ENUM_ITEM_DIVIDER;
                case 4: return ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS;
                case 5: return ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY;
                case 6: return ENUM_ITEM_DIVIDER;
                case 12: return ENUM_ITEM_TYPE_REFERAL;
                case 13: return ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION;
                default: return ENUM_ITEM_TYPE_SHOP_ITEM;
            }
        }

        switch (position) {
            case 0: return ENUM_ITEM_TYPE_SUBSCRIPTION;
            case 1: return ENUM_ITEM_DIVIDER;
            case 2: return ENUM_ITEM_TYPE_SOFT_PACK_BY_STARS;
            case 3: return ENUM_ITEM_TYPE_SOFT_PACK_BY_MONEY;
            case 4: return ENUM_ITEM_DIVIDER;
            case 10: return ENUM_ITEM_TYPE_REFERAL;
            case 11: return ENUM_ITEM_TYPE_ACTIVE_SUBSCRIPTION;
            default: return ENUM_ITEM_TYPE_SHOP_ITEM;
        }
    }

    /**
     * Shop item count plus 5, or plus 7 with an active offer; e.g. 20 items give 25 positions, or
     * 27 with an offer, and with no items the count is 5 or 7.
     */
    @Override
    public int getItemCount() {
        int count = 0;

        if(shopItems != null) {
            count = shopItems.size() + 5;
            if(Manager.getShopManager().hasActiveOffer()) {
                count += 2;
            }
        }

        return count;
    }

    /**
     * Meant to be set on the GridLayoutManager together with getSpanCount.
     */
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public int getSpanCount() {
        return SPAN_COUNT;
    }

    /**
     * Forwards a tick to the last attached offer holder and to each attached item holder; it keeps
     * no timer, so the caller sets the rate.
     */
    public void onSecondTick() {
        if(offerViewHolder != null) {
            offerViewHolder.onSecondTick();
        }

        for(MarketItemViewHolder viewHolder : marketItemViewHolders) {
            viewHolder.onSecondTick();
        }
    }

    /**
     * Stores params only on the first collapse, so collapsing the same view again does not
     * overwrite the original with the 0x0 params set right after.
     */
    private void saveRowLayout(View itemView) {
        if (!collapsedLayoutParams.containsKey(itemView)) {
            collapsedLayoutParams.put(itemView, itemView.getLayoutParams());
        }
    }

    /**
     * Makes the view visible and, if it was collapsed, puts back its original params and drops the
     * entry; for a view never collapsed only visibility changes.
     */
    private void restoreRow(View itemView) {
        itemView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams saved = collapsedLayoutParams.remove(itemView);
        if (saved != null) {
            itemView.setLayoutParams(saved);
        }
    }

    /**
     * Turns a size value into whole pixels via DimensionHelper with the application context; every
     * margin set here goes through it.
     */
    private int scaleSize(float value) {
        return DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), value);
    }
}
