/*
 * Builds the achievements list shown by a RecyclerView. loadData copies the active and completed
 * achievements from the game state, drops any that are hidden or have a console id, and then
 * toggles the empty view. Rows list the not-completed achievements first and the completed ones
 * after them. onBindViewHolder maps each position into whichever of the two lists it falls in.
 */
package com.torromex.rupee.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewHolders.AchievementViewHolder;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for achievements screen
 */
public class AchievementsRecyclerAdapter extends RecyclerView.Adapter {
    
    // [lists of achievements] by state
    private List<Achievement> completedAchievements;
    /**
     * Both lists are replaced on every loadData call, and together they give the item count.
     */
    private List<Achievement> notCompletedAchievements;

    // [recyclerView] the view of the adapter
    private RecyclerView recyclerView;
    private View emptyView;
    
    /**
     * Stores both views, attaches itself, then fills the lists at once; getItemCount reads both
     * lists, so they have to be set before any layout pass asks for the count.
     */
    public AchievementsRecyclerAdapter(RecyclerView recyclerView, View emptyView){
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;

        // attach underlying recyclerView & call loadData
        recyclerView.setAdapter(this);
        loadData();
    }
    
    public void loadData() {
        // prepare lists
        notCompletedAchievements = new ArrayList<>(Manager.getGameState().getActiveAchievements());
        
        // remove hidden achievements & achievements with a console id
        for (int i = 0; i < notCompletedAchievements.size() ; i++) {
            Achievement achievement = notCompletedAchievements.get(i);
            if (achievement.isHidden()) {
                notCompletedAchievements.remove(i);
                // Stepping i back after a removal keeps the element that shifted into slot i from
                // being skipped: with [hidden A, B], A is removed at i=0, i becomes -1, and the
                // loop's increment revisits index 0, which now holds B.
                i--;
            }
            else if (!achievement.getIdInConsole().isEmpty()) {
                notCompletedAchievements.remove(i);
                i--;
            }
        }
        
        // Completed achievements come from the values of a map, so their order is whatever that
        // map's values() yields.
        completedAchievements = new ArrayList<>(Manager.getGameState().getCompletedAchievements().values());
        
        // remove hidden achievements & achievements with a console id
        for (int i = 0; i < completedAchievements.size(); i++) {
            Achievement achievement = completedAchievements.get(i);
            if (achievement.isHidden()) {
                completedAchievements.remove(i);
                i--;
            }
            else if (!achievement.getIdInConsole().isEmpty()) {
                completedAchievements.remove(i);
                i--;
            }
        }
        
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
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AchievementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_achievement_item, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AchievementViewHolder achievementHolder = (AchievementViewHolder) holder;
        boolean isNotCompleted = position < notCompletedAchievements.size();
        // Positions below the not-completed count index that list; later positions are shifted
        // into the completed list, e.g. with 3 not-completed and 2 completed, position 4 maps to
        // completed index 1.
        Achievement achievement = ((isNotCompleted) ? (notCompletedAchievements.get(position)) : (completedAchievements.get(position - notCompletedAchievements.size())));
        
        // set data to holder
        achievementHolder.setAchievementInfo(achievement, isNotCompleted);
    }

    @Override
    public int getItemCount() {
        return (notCompletedAchievements.size() + completedAchievements.size());
    }
}
