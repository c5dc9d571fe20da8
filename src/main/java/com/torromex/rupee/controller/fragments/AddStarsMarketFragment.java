/*
 * Shop screen that displays a star count supplied by the caller. The same count goes to the mini
 * shop adapter, which is laid out in a grid whose span count and span sizes come from the adapter.
 * Between onStart and onStop the screen listens for UI ticks and price updates and keeps the city
 * info panel refreshing. Selecting an item starts a purchase through the shop manager. On success
 * the caller's callback runs and the fragment pops itself off the back stack. A detach listener,
 * if set, is told when the fragment detaches.
 */
package com.torromex.rupee.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.torromex.rupee.controller.adapters.ShopMarketRecyclerAdapterMini;
import com.torromex.rupee.controller.viewControllers.CityGeneralInfo;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.DetachListener;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.rupee.view.MiniShop;

/**
 * Фрагмент, который показывается, когда у пользователя не хватает звезд
 */
public class AddStarsMarketFragment extends BaseShopFragment {
    private int stars;
    private boolean isIapBought = false;
    private Block<Void> callback;
    /**
     * A fragment created through this constructor, as the system does when rebuilding fragments,
     * has stars at 0 and no callback.
     */
    public AddStarsMarketFragment() {}
    public AddStarsMarketFragment(int stars, Block<Void> callback) {
        this.stars = stars;
        this.callback = callback;
    }

    /**
     * Called from onDetach before the superclass runs, whether the fragment closed after a
     * purchase or in any other way.
     */
    private DetachListener detachListener;

    public void setDetachListener(DetachListener detachListener) {
        this.detachListener = detachListener;
    }

    @Override
    public int getShopKind() {
        // Identifies this fragment as shop kind 5 among the BaseShopFragment constants.
        return ENUM_SHOP_KIND_ADD_STARS_SHOP;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private ShopMarketRecyclerAdapterMini shopAdapter;

    private RecyclerView recyclerView;

    private CityGeneralInfo cityGeneralInfo;

    private TextView lackValue;
    private MiniShop miniShop;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_add_stars, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.fragment_shop_recycler_view);

        // The second argument is always true here, while AfterSpinDialog passes true only for a
        // star outcome.
        shopAdapter = new ShopMarketRecyclerAdapterMini(stars,true);
        shopAdapter.setListener(adapterListener);

        final GridLayoutManager gridLayoutManager =
                new GridLayoutManager(getActivity(), shopAdapter.getSpanCount());
        gridLayoutManager.setSpanSizeLookup(shopAdapter.getSpanSizeLookup());

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(shopAdapter);

        cityGeneralInfo = view.findViewById(R.id.city_general_info);

        View canopyView = view.findViewById(R.id.fragment_shop_market_canopy);
        // Pads the canopy down by the top safe-area inset and grows its height by the same amount
        // so its content keeps its size; with a 24 px inset, a 100 px canopy becomes 124 px tall
        // with 24 px of top padding.
        canopyView.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        canopyView.getLayoutParams().height += SafeArea.getSafeAreaTop();

        lackValue = view.findViewById(R.id.lack_value);
        lackValue.setText(String.valueOf(stars));
        miniShop = view.findViewById(R.id.buy_items);
        miniShop.setTitle(getContext().getString(R.string.lack_mini_shop));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Subscription happens in onStart, after onViewCreated has created shopAdapter, so the
            // adapter exists when these actions arrive; any other action is ignored.
            switch (intent.getAction()) {
                case "ui_every_tick":
                    shopAdapter.onSecondTick();
                    break;
                case "prices_updated":
                    shopAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // regular updates
        Common.subscribeToIntent("ui_every_tick", broadcastReceiver);
        Common.subscribeToIntent("prices_updated", broadcastReceiver);
        // Points the panel at the current local city on every start, so it reflects changes made
        // while the fragment was stopped.
        cityGeneralInfo.setCity(Manager.getGameState().getLocalCity());
        cityGeneralInfo.resumeUpdates();
    }

    @Override
    public void onStop() {
        // Pairs with the subscriptions in onStart, so no tick or price broadcasts reach the
        // adapter while the fragment is stopped.
        Common.unsubcribeFromIntent(broadcastReceiver);
        if (cityGeneralInfo != null) {
            cityGeneralInfo.stopUpdates();
        }
        super.onStop();
    }

    ShopMarketRecyclerAdapterMini.ShopMarketRecyclerAdapterListener adapterListener = new ShopMarketRecyclerAdapterMini.ShopMarketRecyclerAdapterListener() {
        @Override
        public void onShopItemSelected(ShopItem shopItem) {
            if (shopItem == null) {
                return;
            }
            // Cancel and failure leave the screen open so another item can be chosen.
            Manager.getShopManager().buyShopItem(shopItem, new CancelableBlock<Void>() {
                @Override
                public void onSuccess(Void object) {
                    isIapBought = true;
                    if (callback != null) {
                        // The callback runs before closing, while the fragment is still attached.
                        callback.onSuccess(null);
                    }
                    close();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Exception e) {
                }
            });
        }
    };

    private void close() {
         // A detached fragment has no activity, so closing is skipped rather than failing.
         if (getActivity() == null) {
             return;
         }
         getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDetach() {
        if (detachListener != null) {
            detachListener.onDetach();
        }
        super.onDetach();
    }
}
