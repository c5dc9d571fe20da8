/*
 * Shows the building shop as a vertical list whose rows come from BuildingShopRecyclerAdapter, and
 * lets a row share its building through the hosting SocialActivity. onCreateView inflates the
 * layout and grows the top canopy by the safe-area inset. onStart builds the list and adapter,
 * points the city info panel at the local city, schedules a scroll to startPosition and subscribes
 * the receiver to the "ui_second_tick" and "building_done" intents. onStop pauses the panel and
 * unsubscribes, so the two callbacks work as a pair and the receiver runs only while the fragment
 * is started.
 */
package com.torromex.rupee.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.BuildingShopRecyclerAdapter;
import com.torromex.rupee.controller.core.SocialActivity;
import com.torromex.rupee.controller.viewControllers.CityGeneralInfo;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.socialCore.Callback;
import com.torromex.rupee.view.toasts.MicroAlertSocialShare;
import com.torromex.sound.SoundPlayer;

public class ShopBuildingFragment extends BaseShopFragment
{
    private static final String LOG_TAG = ShopBuildingFragment.class.getSimpleName();

    // ==========================================================
    // Fields
    // ==========================================================

    private RecyclerView recyclerView;
    private BuildingShopRecyclerAdapter adapter;
    private CityGeneralInfo cityGeneralInfo;

    /**
     * Read by the delayed scroll posted in onStart, so setStartPosition has to be called before
     * the fragment starts to affect that start.
     */
    private int startPosition = 0;

    /**
     * Called by the adapter for a row's share action; it ignores a null building and a host
     * activity that is not a SocialActivity, otherwise posts the building and reacts to the
     * result.
     */
    private BuildingShopRecyclerAdapter.BuildingsShopAdapterListener adapterListener = (Building building) ->
    {
        if (building == null)
        {
            return;
        }

        FragmentActivity activity = ShopBuildingFragment.this.getActivity();
        if (!(activity instanceof SocialActivity))
        {
            return;
        }

        SocialActivity socialActivity = (SocialActivity) activity;
        socialActivity.postBuildingToVk(building, null, new Callback()
        {
            @Override
            public void onSuccess()
            {
                // Stays 0 when the building already carries the flag, so the alert then reports
                // success with no bonus.
                int scores = 0;
                // the bonus is granted only for the first VK share of this building
                if ((building.getSharedKind() & Building.ENUM_BUILDING_SHARED_KIND_VKONTAKTE) == 0)
                {
                    // Example: with a configured bonus of 10, the player gains 10 stars, the alert
                    // shows 10, and the flag set below makes a later share yield 0.
                    scores = Manager.getGameDefaults().getShopBuildingShareVkBonus();
                    Manager.getGameManager().addStars(scores);
                    building.setSharedKind(Building.ENUM_BUILDING_SHARED_KIND_VKONTAKTE);
                }

                // The callback can arrive after the fragment is detached, when getContext returns
                // null; the alert is skipped then, but the stars have already been granted.
                if (ShopBuildingFragment.this.getContext() != null)
                {
                   new MicroAlertSocialShare(ShopBuildingFragment.this.getContext(), true, scores).generateMicroAlert().show();
                }
            }

            @Override
            public void onFail(Exception e)
            {
                // Same detachment guard as on success; the error is logged in either case.
                if (ShopBuildingFragment.this.getContext() != null)
                {
                    new MicroAlertSocialShare(ShopBuildingFragment.this.getContext(), false, 0).generateMicroAlert().show();
                }

                Log.e(LOG_TAG, "Something wrong", e);
            }
        });
    };

    // ==========================================================
    // Fragment life cycle methods
    // ==========================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_shop_building, container, false);

        this.cityGeneralInfo = (CityGeneralInfo) view.findViewById(R.id.city_general_info);

        // add padding to the canopy
        View canopyView = view.findViewById(R.id.fragment_shop_market_canopy);
        // The padding moves content below the top inset while the height grows by the same amount,
        // so the visible canopy keeps its size.
        canopyView.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        canopyView.getLayoutParams().height += SafeArea.getSafeAreaTop();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);

        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_shop_building_view_pager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The listener is set before the adapter is attached, so share actions from bound rows
        // reach adapterListener; the adapter also keeps a reference to this fragment.
        adapter = new BuildingShopRecyclerAdapter(recyclerView, getContext());
        adapter.setListener(adapterListener);
        adapter.setShopBuildingFragment(this);
        recyclerView.setAdapter(adapter);

        cityGeneralInfo.setCity(Manager.getGameState().getLocalCity());
        cityGeneralInfo.resumeUpdates();

        // Runs 100 ms later, giving the list time to lay out; startPosition is read when the delay
        // ends, not when it is posted.
        recyclerView.postDelayed(() -> {
            // a negative start position scrolls the list down to the end
            ShopBuildingFragment.this.recyclerView.smoothScrollToPosition(startPosition < 0 ? adapter.getItemCount() : startPosition);
        }, 100);

        // Both subscriptions are removed in onStop, so broadcasts reach the adapter only between
        // onStart and onStop.
        Common.subscribeToIntent("ui_second_tick", mBroadcastReciever);
        Common.subscribeToIntent("building_done", mBroadcastReciever);
    }

    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        cityGeneralInfo.stopUpdates();

        Common.unsubcribeFromIntent(mBroadcastReciever);
    }

    // ==========================================================
    // Getters and setters
    // ==========================================================

    public int getLastAvailBtnY() {
        // Returns 0 until onStart has created the adapter.
        if (this.adapter != null) {
            return this.adapter.getLastAvailBtnY();
        }
        return 0;
    }

    @Override
    public int getShopKind()
    {
        // Tells BaseShopFragment callers which shop this fragment shows.
        return ENUM_SHOP_KIND_BUILDINGS_SHOP;
    }

    // ==========================================================
    // Broadcast receiver
    // ==========================================================

    private BroadcastReceiver mBroadcastReciever = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "ui_second_tick":
                    // Each tick broadcast is forwarded to the adapter unchanged.
                    adapter.onSecondTick();
                    break;

                case "building_done":
                    // The int extra under Building.INTENT_KEY identifies the finished building,
                    // with 0 when the extra is missing.
                    adapter.onBuildingDone(intent.getIntExtra(Building.INTENT_KEY, 0));
                    break;
            }
        }
    };
}
