/*
 * Shows the artifacts that the game state lists as available, and swaps in an empty view when
 * there are none. Holders are tracked while attached to the window, so peopleTotalUpdated can
 * refresh each visible row and isInProgress can query them. updateList reloads the list and
 * rechecks the empty view.
 */
package com.torromex.rupee.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewHolders.ShopArtifactViewHolder;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for artifacts screen.
 */
public class ShopArtifactsRecyclerAdapter extends RecyclerView.Adapter{
    /**
     * Filled in place by initArtifactsList, so the adapter keeps one list object for its lifetime.
     */
    private List<Artifact> artifacts = new ArrayList<>();

    // list of current holders, which attached to their views
    private List<ShopArtifactViewHolder> attachedHolders = new ArrayList<>();

    private RecyclerView recyclerView;
    private View emptyView;

    public ShopArtifactsRecyclerAdapter(RecyclerView recyclerView, View emptyView){
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;

        // The list is filled before checkEmptyView, which reads the item count.
        initArtifactsList();
        checkEmptyView();
    }

    private void initArtifactsList(){
        // Clearing first keeps repeated calls from duplicating entries.
        artifacts.clear();
        artifacts.addAll(Manager.getGameState().getAvailableArtifacts());
    }

    /**
     * True as soon as one attached holder reports progress; holders off screen are not asked, and
     * with none attached the result is false.
     */
    public boolean isInProgress(){
        boolean isInProgress = false;
        for (ShopArtifactViewHolder holder : attachedHolders){
            if (holder.isInProgress()){
                isInProgress = true;
                break;
            }
        }
        return isInProgress;
    }

    /* OVERRIDE */
    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_shop_artifact_item, parent, false);
        return new ShopArtifactViewHolder(cellView, this);
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((ShopArtifactViewHolder) holder).setArtifact(artifacts.get(position));

    }

    // track holder on view attach
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // From here until detach, the holder receives peopleTotalUpdated broadcasts and is queried
        // by isInProgress.
        attachedHolders.add((ShopArtifactViewHolder) holder);
    }

    // call holder's reset() and stop tracking it on view detach
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ShopArtifactViewHolder artifactHolder = (ShopArtifactViewHolder) holder;
        // The holder is reset as it leaves the window, then stops receiving broadcasts from
        // peopleTotalUpdated.
        artifactHolder.reset();
        attachedHolders.remove(artifactHolder);
    }

    @Override
    public int getItemCount() {
        return artifacts.size();
    }

    public void peopleTotalUpdated(){
        for (ShopArtifactViewHolder holder : attachedHolders){
            // Only attached holders are refreshed.
            holder.updateView();
        }
    }

    public void updateList(){
        notifyDataSetChanged();
        initArtifactsList();
        checkEmptyView();
    }

    private void checkEmptyView(){
        // show or hide emptyView
        if (getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }
}
