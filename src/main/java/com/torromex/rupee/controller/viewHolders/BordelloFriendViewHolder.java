/*
 * Binds one friend to a ranking row. setFriend redraws the nickname and people-per-second figure
 * only when the Friend reference changes, but reapplies the user highlight and the place on every
 * call. The user flag chooses the row background and which of the two icons is visible. A click
 * anywhere on the row goes to the Listener set through setListener, which can read the bound
 * friend with getPlayer.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.social.Friend;
import com.torromex.rupee.view.misc.PriceView;

public class BordelloFriendViewHolder extends RecyclerView.ViewHolder {

//region Fields
	private Friend player;
	private int place;
	private boolean user;

	private TextView nicknameTextView;
	private PriceView priceView;
	private TextView placeTextView;
	private View toUserCityView;
	private View configUserView;

	private BordelloFriendViewHolder.Listener listener;
//endregion

//region Initialization
	public BordelloFriendViewHolder(View view) {
		super(view);
		// Field initializers run right after super(view), so onClickListener is already assigned
		// when it is attached here.
		view.setOnClickListener(onClickListener);
		placeTextView = view.findViewById(R.id.bordello_friend_place_text);
		nicknameTextView = view.findViewById(R.id.bordello_friend_item_name);
		priceView = view.findViewById(R.id.bordello_friend_item_price_view);
		toUserCityView = view.findViewById(R.id.bordello_friend_item_go_to_user_ico);
		configUserView = view.findViewById(R.id.bordello_friend_item_config_user_ico);

	}
//endregion

//region State
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public Friend getPlayer() {
		return player;
	}

	public void setFriend(Friend player, boolean user, int place) {		
		if (this.player != player) {
			this.player = player;
			updatePlayer();
		}

		// A recycled row can keep the same friend while its role or rank changes, so these two are
		// always reapplied.
		this.user = user;
		updateUser();
		this.place = place;
		updatePlace();
	}
//endregion

//region Stuff
	private void updatePlayer() {
		String nick = (player == null || player.getNick() == null)
				? ""
				: player.getNick();

		nicknameTextView.setText(nick);
		// The city's people-per-second rate is converted by Common.parsePeople into the structure
		// that PriceView displays.
		Common.PeopleStructure structure = Common.parsePeople(player.getCity().getPeoplePerSecond(),
				false);
		priceView.setPeopleStructure(structure);
	}

	private void updateUser(){
		itemView.setBackgroundColor(
			user
			? itemView.getContext().getResources().getColor(R.color.tournament_stats_item_player_bg)
			: itemView.getContext().getResources().getColor(R.color.tournament_stats_item_enemy_bg)
		);

		// INVISIBLE keeps the icon's space in the layout, so switching between user and non-user
		// rows does not shift the other views.
		toUserCityView.setVisibility(
			user
			? View.INVISIBLE
			: View.VISIBLE
		);

		configUserView.setVisibility(
			user
			? View.VISIBLE
			: View.INVISIBLE
		);
	}

	private void updatePlace() {
		placeTextView.setTextColor(
			place <= 2
			? itemView.getContext().getResources().getColor(R.color.text_tournament_stats_place_champs)
			: itemView.getContext().getResources().getColor(R.color.text_tournament_stats_place_non_champs)
		);

		placeTextView.setText(
			itemView.getResources().getString(R.string.stats_tournament_place, place + 1)
		);
	}
//endregion

//region Listener
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks made before setListener is called are silently ignored.
			if (listener != null) {
				listener.onStatsViewHolderClick(BordelloFriendViewHolder.this);
			}
		}
	};

	public interface Listener {
		void onStatsViewHolderClick(BordelloFriendViewHolder holder);
	}
//endregion

}
