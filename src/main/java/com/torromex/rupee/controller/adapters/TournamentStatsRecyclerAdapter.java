/*
 * Shows a league leaderboard as one title row followed by one row per player, and toggles between
 * the list and an empty view. The constructor attaches the adapter to its RecyclerView and then
 * calls `loadData`. `loadData` refreshes the local player's league entry, reads the players and
 * the local player id, and notifies the view. Row taps and gold reward requests from the holders
 * are forwarded to `Listener`.
 */
package com.torromex.rupee.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewHolders.TournamentStatsTitleViewHolder;
import com.torromex.rupee.controller.viewHolders.TournamentStatsViewHolder;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.social.Friend;

public class TournamentStatsRecyclerAdapter  extends RecyclerView.Adapter {
    /**
     * Position 0 is the title row, so player rows sit at positions offset by this count.
     */
    private static final int TITLE_ITEMS_COUNT = 1;

    //Item types
    private static final int ENUM_ITEM_TYPE_TITLE = 0;
    private static final int ENUM_ITEM_TYPE_ELEMENT = 1;

    //Players in the league
    private Friend[] players;
    /**
     * Holds the most recently created title holder.
     */
    private TournamentStatsTitleViewHolder titleViewHolder;

    //Player id
    private String playerId;
    private RecyclerView recyclerView;
    private View emptyView;
    private Listener listener;


    private FragmentManager fragmentManager;

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        //Tournament stats view holder was clicked
        void onFriendSelected(Friend player);

        void onPlaceAlertTakeRequest();
    }

    //Adapter for recycler view
    public TournamentStatsRecyclerAdapter(RecyclerView recyclerView, View emptyView, FragmentManager fragmentManager) {
        this.recyclerView = recyclerView;
        // The adapter is attached before any data is loaded; while `players` is still null,
        // `getItemCount` returns 0.
        this.recyclerView.setAdapter(this);

        this.emptyView = emptyView;
        this.emptyView.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);

        this.fragmentManager = fragmentManager;

        loadData();
    }

    public void loadData() {
        // The local player's league entry is refreshed first, so the list read next includes their
        // current standing.
        Manager.getMetaManager().updateLocalPlayerInLeague();
        players = Manager.getMetaState().getPlayersInLeague();
        playerId = Manager.getGeneralState().getPlayerId();

        // An empty league shows the empty view instead of a list that would contain only the title
        // row.
        if (players.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        notifyDataSetChanged();
    }

    //Create view holder for view type
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case ENUM_ITEM_TYPE_TITLE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.layout_tournament_stats_title_item, parent, false);
                // The FragmentManager is passed only to the title holder.
                this.titleViewHolder = new TournamentStatsTitleViewHolder(fragmentManager, itemView);

                return this.titleViewHolder;

            case ENUM_ITEM_TYPE_ELEMENT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.layout_tournament_stats_item, parent, false);

                return new TournamentStatsViewHolder(itemView);

            default:
                // `getItemViewType` only returns the title or element type, so this branch is not
                // reached.
                return null;
        }
    }

    /**
     * Click forwarding that every element holder receives when it is bound.
     */
    private TournamentStatsViewHolder.Listener tournamentStatsListener = new TournamentStatsViewHolder.Listener() {
        @Override
        public void onStatsViewHolderClick(TournamentStatsViewHolder holder) {
            // Does nothing if no listener is set yet.
            if (listener == null || holder == null) return;

            listener.onFriendSelected(holder.getPlayer());
        }

        @Override
        public void onTakeGoldRewardClick() {
            if (listener != null)
                listener.onPlaceAlertTakeRequest();
        }
    };

    //Initialize view holder with player data
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int itemType = this.getItemViewType(position);

        switch (itemType) {
            case ENUM_ITEM_TYPE_TITLE:
                ((TournamentStatsTitleViewHolder)holder).setLeague(Manager.getMetaState().getPlayerLeague());
                break;

            case ENUM_ITEM_TYPE_ELEMENT:
                TournamentStatsViewHolder turnamentStatsHolder = ((TournamentStatsViewHolder)holder);

                turnamentStatsHolder.setListener(tournamentStatsListener);
                // Position 3 binds `players[2]` with index 2; the flag is true when that player's
                // game id matches the local player id.
                turnamentStatsHolder.setFriend(players[position - TITLE_ITEMS_COUNT],
                        players[position - TITLE_ITEMS_COUNT].getGameId().equals(playerId),
                        position - TITLE_ITEMS_COUNT);
                break;

            default:
                break;
        }
    }

    //Total number of cells in recycler view
    @Override
    public int getItemCount() {
        // Adds one row for the title.
        return this.players == null ? 0 : TITLE_ITEMS_COUNT + players.length;
    }

    //Check item type by position
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is less than `TITLE_ITEMS_COUNT`, so it is the only title row.
        if (position < TITLE_ITEMS_COUNT) {
            return ENUM_ITEM_TYPE_TITLE;
        }

        return ENUM_ITEM_TYPE_ELEMENT;
    }

}
