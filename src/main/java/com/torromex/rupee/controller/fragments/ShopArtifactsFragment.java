/*
 * Shop tab that lists artifacts in a vertical RecyclerView, with an empty view and a city info
 * header. While started, it keeps the header updating for the local city and listens for two
 * broadcasts. It refreshes the adapter's list when available artifacts change and notifies the
 * adapter when the people total changes, and onStop undoes both.
 */
package com.torromex.rupee.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.ShopArtifactsRecyclerAdapter;
import com.torromex.rupee.controller.viewControllers.CityGeneralInfo;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;

public class ShopArtifactsFragment extends BaseShopFragment {
    private ShopArtifactsRecyclerAdapter adapter;
    private CityGeneralInfo generalInfo;

    public ShopArtifactsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_artifact, container, false);

        RecyclerView artifactsRecyclerView = rootView.findViewById(R.id.fragment_shop_artifact_recycler_view);
        artifactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        generalInfo = rootView.findViewById(R.id.city_general_info);

        // The canopy gets top padding equal to the safe-area inset and grows by the same amount,
        // so its content keeps its original height below the inset.
        View canopy = rootView.findViewById(R.id.fragment_shop_market_canopy);
        canopy.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        canopy.getLayoutParams().height += SafeArea.getSafeAreaTop();

        adapter = new ShopArtifactsRecyclerAdapter(artifactsRecyclerView, rootView.findViewById(R.id.fragment_shop_artifact_empty_view));
        artifactsRecyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        generalInfo.setCity(Manager.getGameState().getLocalCity());
        generalInfo.resumeUpdates();

        Common.subscribeToIntent("ui_available_artifacts_changed", broadcastReceiver);
        Common.subscribeToIntent("ui_people_total_updated", broadcastReceiver);
    }

    @Override
    public void onStop() {
        // Stops the header updates and both broadcast subscriptions that onStart began.
        if (generalInfo != null) {
            generalInfo.stopUpdates();
        }

        Common.unsubcribeFromIntent(broadcastReceiver);
        super.onStop();
    }

    @Override
    public int getShopKind() {
        return ENUM_SHOP_KIND_POWERUPS_SHOP;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both actions; any other action matches no case and does nothing.
            switch (intent.getAction()) {
                case "ui_available_artifacts_changed":
                    adapter.updateList();
                    break;
                case "ui_people_total_updated":
                    adapter.peopleTotalUpdated();
                    break;
            }
        }
    };
}
