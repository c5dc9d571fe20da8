/*
 * Binds one achievement to a list row. The constructor caches the icon, name and description
 * views. setAchievementInfo stores the achievement and its locked flag, and redraws all three
 * views only when either one differs from what is shown.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.game.entities.achievement.Achievement;

public class AchievementViewHolder extends RecyclerView.ViewHolder {

//region Fields
	private Achievement achievement;
	private boolean locked;


    private ImageView iconImageView;
	private TextView nameTextView;
	private TextView descriptionTextView;
//endregion

//region Initialization
	public AchievementViewHolder(View itemView) {
		super(itemView);

		iconImageView = itemView.findViewById(R.id.achievement_item_icon);
        nameTextView = itemView.findViewById(R.id.achievement_item_name_text);
		descriptionTextView = itemView.findViewById(R.id.achievement_item_description_text);
	}
//endregion

//region State
	public void setAchievementInfo(Achievement achievement, boolean locked) {
		// Achievements are compared by reference, so a changed field inside the same Achievement
		// object is not redrawn unless the locked flag also flips.
		if(this.achievement != achievement || this.locked != locked){
			this.achievement = achievement;
			this.locked = locked;
			updateAll();
		}
	}
//endregion

//region Stuff
	private void updateAll(){
		updateIcon();
		updateName();
		updateDescription();
	}

	private void updateIcon() {
		if(locked){
			iconImageView.setImageResource(R.drawable.achievement_locked);
		} else {

			int iconId = achievement.getAchievementIconId(itemView.getContext());
			// A resource id of 0 means no icon was found, so the default drawable is shown instead
			// of clearing the image.
			if(iconId != 0) {
				iconImageView.setImageResource(iconId);
			} else {
				iconImageView.setImageResource(R.drawable.achievement_default);
			}
		}
	}

	private void updateName(){
		// Name and description are shown even when the row is locked; only the icon changes.
		nameTextView.setText(achievement.getCaption(itemView.getContext()));
	}

	private void updateDescription(){
		descriptionTextView.setText(achievement.getDescription(itemView.getContext()));
	}

//endregion
}
