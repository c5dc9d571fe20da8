/*
 * Lists banners for other games from a list supplied through setBannerData and forwards taps on
 * them to a registered listener. Each bound holder gets the shared otherGameViewHolderListener,
 * which passes the holder's banner data on to the outer listener.
 */
package com.torromex.rupee.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewHolders.OtherGameViewHolder;
import com.torromex.rupee.model.otherGames.BannerData;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for others games screen
 */
public class OtherGamesRecyclerAdapter extends RecyclerView.Adapter {

    /* [EVENTS' CALLBACKS] */
    /**
     *  Callback for adapters holder
     */
    public interface OtherGamesRecyclerAdapterListener{
        void onBannerSelected(BannerData bannerData);
    }

    // [listener] - notified when a banner is selected
    private OtherGamesRecyclerAdapterListener listener;
    public OtherGamesRecyclerAdapterListener getListener() {
        return listener;
    }
    public void setListener(OtherGamesRecyclerAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Starts empty, so the list shows no rows until setBannerData is called.
     */
    private List<BannerData> bannerData = new ArrayList<>();

    // holder's events
    private OtherGameViewHolder.OtherGameViewHolderListener otherGameViewHolderListener = new OtherGameViewHolder.OtherGameViewHolderListener() {
        @Override
        public void onHolderSelected(OtherGameViewHolder holder) {
            // Taps are dropped when no listener is set or the holder carries no banner data.
            if (listener == null || holder == null || holder.getData() == null){
                return;
            }
            listener.onBannerSelected(holder.getData());
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_game_item, parent, false);
        return new OtherGameViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        OtherGameViewHolder otherGameViewHolder = (OtherGameViewHolder) holder;
        otherGameViewHolder.setOtherGameData(bannerData.get(position));
        // Set here rather than in onCreateViewHolder, so every holder gets the listener when it is
        // bound.
        otherGameViewHolder.setListener(otherGameViewHolderListener);

    }

    @Override
    public int getItemCount() {
        return bannerData.size();
    }

    public void setBannerData(List<BannerData> bannerData) {
        // The given list is stored as is, not copied, and the whole list is redrawn.
        this.bannerData = bannerData;
        notifyDataSetChanged();
    }
}
