package com.torromex.rupee.controller.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.fragments.ShopBuildingFragment;
import com.torromex.rupee.controller.viewHolders.BuildingShopViewHolder;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for buildings screen.
 */
public class BuildingShopRecyclerAdapter extends RecyclerView.Adapter{

    /* [EVENTS' CALLBACKS] */
    /**
     * Callback for adapter & her holders.
     */
    public interface BuildingsShopAdapterListener{
        void onShareBuildingByVK(Building building);
    }

    private Context context;

    /**
     * The row count equals the next available building index, so rows cover buildings 0 to
     * count-1. An index of 5 shows positions 0–4.
     */
    private int count;

    // [listener] - listener of events calling by holder
    private BuildingsShopAdapterListener listener;
    public BuildingsShopAdapterListener getListener() {
        return listener;
    }
    public void setListener(BuildingsShopAdapterListener listener) {
        this.listener = listener;
    }
    
    // list of current holders, which attached to their views
    private List<BuildingShopViewHolder> attachedHolders = new ArrayList<>();
    
    private RecyclerView recyclerView;
    private ShopBuildingFragment shopBuildingFragment;

    /* METHODS ===================================================================================================== */
    public BuildingShopRecyclerAdapter(RecyclerView recyclerView, Context context){
        this.context = context;
        this.recyclerView = recyclerView;
        initCount();
    }
    public void setShopBuildingFragment(ShopBuildingFragment shopBuildingFragment) {
        this.shopBuildingFragment = shopBuildingFragment;
    }
    private void initCount(){
        count = Manager.getGameManager().getNextAvailableBuildingIndex();
    }
    /**
     * This method broadcast event by second tick to all attached holders.
     */
    public void onSecondTick(){
        for (BuildingShopViewHolder holder : attachedHolders){
            holder.onSecondTick();
        }
    }
    /**
     * This method broadcast event that total value of people of all city was updated.
     */
    public void onPeopleTotalUpdated(){
        for (BuildingShopViewHolder holder : attachedHolders){
            holder.onPeopleTotalUpdated();
        }
    }
    /**
     * This method returns Y coordinate of next build button at recyclerView,
     * or the screen height if no matching holder is attached
     */
    public int getLastAvailBtnY(){
        // The fallback value is the height of the default display.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int screenHeight = p.y;
        int yPos = screenHeight;
        for (BuildingShopViewHolder holder : attachedHolders){
            // When the next building is ready, the first attached holder with the next index
            // returns at once. Otherwise the holder matching the last available building is used.
            if (Manager.getGameManager().isReadyNextBuilding()) {
                if (holder.getBuilding().getSortIndex() == Manager.getGameManager().getNextAvailableBuildingIndex()) {
                    return holder.getButtonCoordinateY();
                }
            }else{
                if (Manager.getGameManager().isReadyLastBuilding
                        ()) {
                    if (holder.getBuilding().getSortIndex() == Manager.getGameState().getLastAvailableBuilding().getSortIndex()) {
                        yPos = holder.getButtonCoordinateY();
                        break;
                    }
                }
            }
        }
        return yPos;
    }
    public boolean isInProgress(){
        boolean isInProgress = false;
        for (BuildingShopViewHolder holder : attachedHolders){
            if (holder.isInProgress()){
                isInProgress = true;
                break;
            }
        }
        return isInProgress;
    }
    
    /**
     * Calling when building is done
     */
    public void onBuildingDone(int buildingIndex) {
        // The count is recomputed before notifying, so the rebind uses the new row total.
        initCount();

        notifyDataSetChanged();
        // Attached holders also get the event directly.
        for (BuildingShopViewHolder holder : attachedHolders) {
            holder.onBuildingDone(buildingIndex);
        }
    }
    
    private int getPageType(int index){
        return Manager.getGameState().getBuildings().get(index).getKind();
    }
    
    /* OVERRIDE */
    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_building_simple_item, parent, false);
        return new BuildingShopViewHolder(cellView, this);
    }
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    
        ((BuildingShopViewHolder) holder).setBuilding(Manager.getGameState().getBuildings().get(position));

    }

    // track holder on view attach
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        attachedHolders.add((BuildingShopViewHolder) holder);
    }

    // call holder's reset() and stop tracking it on view detach
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        BuildingShopViewHolder buildingShopViewHolder = (BuildingShopViewHolder) holder;
        // The holder is reset and dropped from tracking, so it receives no further ticks or
        // updates.
        buildingShopViewHolder.reset();
        attachedHolders.remove(buildingShopViewHolder);
    }

    @Override
    public int getItemCount() {
        return count;
    }
    
}
