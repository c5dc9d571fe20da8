/*
 * Shows the market shop as a grid built by ShopMarketRecyclerAdapter, which also supplies the
 * column count and the per-item span sizes. onViewCreated sets up the canopy and the grid. onStart
 * subscribes to the tick, price and subscription broadcasts and resumes the city info panel, and
 * onStop undoes both. Tapping an item that has an IAP name sends it to the shop manager for
 * purchase, and a successful purchase sets isIapBought.
 */
package com.torromex.rupee.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.ShopMarketRecyclerAdapter;
import com.torromex.rupee.controller.viewControllers.CityGeneralInfo;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.shop.ShopItem;

public class ShopMarketFragment extends BaseShopFragment
{

    private CityGeneralInfo cityGeneralInfo;
    private ShopMarketRecyclerAdapter shopAdapter;

    // Whether an iap was bought in this shop session
    private boolean isIapBought = false;

    /**
     * Items whose getIapName is null are ignored, so only purchasable items start a buy.
     */
    private ShopMarketRecyclerAdapter.ShopMarketRecyclerAdapterListener adapterListener = (ShopItem item) -> {

        if (item == null || item.getIapName() == null)
        {
            return;
        }

        buyRequest(item);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_shop_market, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        cityGeneralInfo = (CityGeneralInfo) view.findViewById(R.id.city_general_info);

        // add padding to the canopy
        View canopyView = view.findViewById(R.id.fragment_shop_market_canopy);
        // The padding moves content below the top inset while the height grows by the same amount,
        // so the visible canopy keeps its size.
        canopyView.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        canopyView.getLayoutParams().height += SafeArea.getSafeAreaTop();

        RecyclerView shopRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_shop_recycler_view);

        shopAdapter = new ShopMarketRecyclerAdapter();
        shopAdapter.setListener(adapterListener);

        // Column count and span sizes both come from the adapter, so the grid shape follows the
        // adapter's items rather than this fragment.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), shopAdapter.getSpanCount());
        manager.setSpanSizeLookup(shopAdapter.getSpanSizeLookup());
        shopRecyclerView.setLayoutManager(manager);
        shopRecyclerView.setAdapter(shopAdapter);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registered here and removed in onStop, so broadcasts reach the adapter only while the
        // fragment is started.
        Common.subscribeToIntent("ui_every_tick", broadcastReceiver);
        Common.subscribeToIntent("prices_updated", broadcastReceiver);
        Common.subscribeToIntent("ui_subscription_changed", broadcastReceiver);

        cityGeneralInfo.setCity(Manager.getGameState().getLocalCity());
        cityGeneralInfo.resumeUpdates();
    }

    @Override
    public void onStop()
    {
        // Unsubscribing before super.onStop stops updates reaching the adapter as the fragment
        // stops; cityGeneralInfo is null-checked in case the view was never created.
        Common.unsubcribeFromIntent(broadcastReceiver);

        if (cityGeneralInfo != null)
        {
            cityGeneralInfo.stopUpdates();
        }

        super.onStop();
    }

    private void buyRequest(ShopItem currentItem) {
        // Only success changes state, by setting isIapBought; failure and cancel leave the
        // fragment as it was.
        Manager.getShopManager().buyShopItem(currentItem, new CancelableBlock<Void>()
        {
            @Override
            public void onSuccess(Void param)
            {
                ShopMarketFragment.this.isIapBought = true;
            }

            @Override
            public void onFail(Exception ex)
            {

            }

            @Override
            public void onCancel()
            {

            }
        });
    }

    @Override
    public int getShopKind()
    {
        // Tells BaseShopFragment callers which shop this fragment shows.
        return ENUM_SHOP_KIND_MARKET_SHOP;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or action is dropped before the switch, since switching on a null
            // string would throw.
            if (intent == null || intent.getAction() == null)
            {
                return;
            }

            switch (intent.getAction())
            {
                case "ui_every_tick":
                    shopAdapter.onSecondTick();
                    break;

                case "prices_updated":
                // Price and subscription changes can alter what every item shows, so the whole
                // grid is rebound instead of single items.
                case "ui_subscription_changed":
                    shopAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
