/*
 * One player row of the tournament standings. setFriend refreshes the name and cups only when a
 * different Friend object arrives, then always restyles the row for the current player or others
 * and recomputes the shown place and gold reward. A row tap is forwarded to the listener with the
 * holder. A tap on the gold view asks the listener to take the reward, but only on the current
 * player's row and only when meta state allows it.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.social.Friend;
import com.torromex.rupee.view.TournamentGoldView;

public class TournamentStatsViewHolder extends RecyclerView.ViewHolder {
    private Listener listener;
    private Friend player;

    private boolean isCurrent;
    private int place;

    private TextView nicknameTextView;
    private TextView cupsTextView;
    private TextView placeTextView;
    private View divider;
    private ImageView iconCupView;
    private TournamentGoldView tournamentGoldView;
    private View toUserCityView;
    private View configUserView;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Friend getPlayer() {
        return player;
    }

    public TournamentStatsViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(onItemClickListener);
        placeTextView = itemView.findViewById(R.id.tournament_stats_place_text);
        divider = itemView.findViewById(R.id.tournament_stats_divider);
        iconCupView = itemView.findViewById(R.id.icon_cup);
        tournamentGoldView = itemView.findViewById(R.id.tournament_gold_view);
        tournamentGoldView.setOnClickListener(onTakeGoldClickListener);
        nicknameTextView = itemView.findViewById(R.id.tournament_stats_item_name);
        cupsTextView = itemView.findViewById(R.id.tournament_stats_item_cups_count_text);
        toUserCityView = itemView.findViewById(R.id.tournament_stats_item_go_to_user_ico);
        configUserView = itemView.findViewById(R.id.tournament_stats_item_config_user_ico);
    }

    /**
     * The player is compared by reference, so passing the same object again after its score
     * changed does not refresh the name or cups.
     */
    public void setFriend(Friend friend, boolean isCurrent, int place) {
        if (player != friend) {
            player = friend;
            updatePlayer();
        }
        this.isCurrent = isCurrent;
        updateUser();

        this.place = place;

        updatePlace();
    }

    private void updatePlayer() {
        String name = "";
        if (player != null && player.getNick() != null) {
            name = player.getNick();
        }

        // A null player shows an empty name and "0" cups.
        String cups = player == null ? "0" : Integer.toString(player.getScore());

        nicknameTextView.setText(name);
        cupsTextView.setText(cups);
    }

    /**
     * Sets the colours, icons and visibility for the current player's row or an opponent's: the
     * config icon appears only on the current row, and the go-to-city icon and divider appear only
     * on others. This needs a non-null player, because it reads the player's league to decide
     * whether the gold view is shown.
     */
    private void updateUser() {
        itemView.setBackgroundColor(isCurrent
                ? itemView.getContext().getResources().getColor(R.color.tournament_stats_item_player_bg)
                : itemView.getContext().getResources().getColor(R.color.tournament_stats_item_enemy_bg));

        toUserCityView.setVisibility(isCurrent ? View.INVISIBLE : View.VISIBLE);
        configUserView.setVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);

        divider.setVisibility(!isCurrent ? View.VISIBLE : View.INVISIBLE);

        placeTextView.setTextColor(isCurrent
                ? itemView.getContext().getResources().getColor(R.color.tournament_stats_player_place)
                : itemView.getContext().getResources().getColor(R.color.tournament_stats_other_place));

        cupsTextView.setTextColor(isCurrent
                ? itemView.getContext().getResources().getColor(R.color.white)
                : itemView.getContext().getResources().getColor(R.color.text_battle_cup_win));


        iconCupView.setImageDrawable(isCurrent
                ? itemView.getContext().getResources().getDrawable(R.drawable.icon_cup_current)
                : itemView.getContext().getResources().getDrawable(R.drawable.icon_cup_other));

        nicknameTextView.setTextColor(isCurrent
                ? itemView.getContext().getResources().getColor(R.color.tournament_stats_player_nick)
                : itemView.getContext().getResources().getColor(R.color.tournament_stats_other_nick));

        tournamentGoldView.setVisibility(player.getLeague() > Manager.getGameDefaults().getGoldRewardMinimumLeague() ? View.GONE : View.VISIBLE);
        // The current player's gold view shows its button and hides its divider; other rows are
        // the reverse.
        tournamentGoldView.hideDivider(isCurrent);
        tournamentGoldView.hideButton(!isCurrent);
        tournamentGoldView.paintValue(isCurrent);
    }

    private void updatePlace() {
        // place is zero-based and is shown and looked up one-based, so place 0 shows "1".
        placeTextView.setText(String.valueOf(place + 1));
        // The reward is people per second times the place multiplier, divided by the current boost
        // multiplier. For example, 1000 with a multiplier of 3 and a boost of 2 gives 1500.
        tournamentGoldView.setValue(new People(Manager.getGameState().getPeoplePerSecond().getValue()
                * Manager.getMetaManager().getGoldRewardMultiplierForPlace(place + 1) / Manager.getGameState().currentPpsBoostMultiplier()));
    }

    private View.OnClickListener onItemClickListener = view -> {
        if (listener != null) {
            listener.onStatsViewHolderClick(TournamentStatsViewHolder.this);
        }
    };

    /**
     * Both checks must pass: meta state must allow the reward, and the row must belong to the
     * current player with a listener set.
     */
    private View.OnClickListener onTakeGoldClickListener = view -> {
        if (Manager.getMetaState().isCanTakeGoldReward()) {
            if (listener != null && isCurrent) {
                listener.onTakeGoldRewardClick();
            }
        }
    };


    public interface Listener {
        void onTakeGoldRewardClick();

        void onStatsViewHolderClick(TournamentStatsViewHolder holder);
    }

}
