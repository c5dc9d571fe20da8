/*
 * Shows the in-game friends for the current network under one title row. The constructor attaches
 * the adapter and starts updateInGameFriends, which asks the meta manager to refresh players. On
 * success it copies the friend list from the meta state, refreshes the last bound title and
 * redraws. Row 0 is always the title and row n shows friend n-1, while taps on friend rows go
 * through bordelloItemsListener to the outer Listener. The onUpdate flag makes an overlapping
 * refresh fail instead of running twice.
 */
package com.torromex.rupee.controller.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewHolders.BordelloFriendViewHolder;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.social.Friend;

import java.util.List;

/**
 * The adapter for bordello friends screen
 */
public class BordelloRecyclerAdapter extends RecyclerView.Adapter{

    /**
     * Number of header rows ahead of the friends; used both to size the list and to turn a row
     * position into a friend index.
     */
    private static final int TITLE_ITEMS_COUNT	=	1;

    private Listener listener;
    public Listener getListener() {
        return listener;
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    /**
     * Receives the friend behind a tapped row; when no listener is set, taps are ignored.
     */
    public interface Listener {
        void onFriendSelected(Friend friend);
    }

    private RecyclerView recyclerView;

    private List<Friend> ingameFriends;

    // [boolean] flag about updating data
    private boolean onUpdate			=	false;

    /**
     * Kept so that a finished refresh can rewrite the header text without a rebind; null until the
     * title row is first bound.
     */
    private TitleViewHolder titleViewHolder; 		// last updated title holder
    
    private static final int ENUM_ITEM_TYPE_TITLE		=	0;
    private static final int ENUM_ITEM_TYPE_ELEMENT		=	1;


    /* HOLDERS' LISTENERS ========================================================================================== */
    // [BordelloFriendViewHolder.Listener] - callback of interaction with bordello item
    private BordelloFriendViewHolder.Listener bordelloItemsListener =	new BordelloFriendViewHolder.Listener() {
        @Override
        public void onStatsViewHolderClick(BordelloFriendViewHolder holder) {
            if (listener == null || holder == null){
                return;
            }
            listener.onFriendSelected(holder.getPlayer());
        }
    };

    /* METHODS ===================================================================================================== */
    public BordelloRecyclerAdapter(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
        this.recyclerView.setAdapter(this);
        // No callback is passed, so the outcome of this first load is not reported anywhere.
        updateInGameFriends(null);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View cellView;
        switch (viewType){

            case ENUM_ITEM_TYPE_TITLE:

                cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bordello_title_item, parent, false);
                viewHolder = new TitleViewHolder(cellView);

                return viewHolder;

            case ENUM_ITEM_TYPE_ELEMENT:

                cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_bordello_friend_item, parent, false);
                BordelloFriendViewHolder holder = new BordelloFriendViewHolder(cellView);
                holder.setListener(bordelloItemsListener);
                return holder;
        }
        
        // Reached only for a view type other than the two that getItemViewType returns.
        return null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);

        switch (itemType){

            case ENUM_ITEM_TYPE_TITLE:
                titleViewHolder = (TitleViewHolder) holder;

                updateTitle(titleViewHolder);
                break;

            case ENUM_ITEM_TYPE_ELEMENT:
                // Subtracting the title rows turns row 1 into friend index 0.
                int ingameFriendsIndex = position - TITLE_ITEMS_COUNT;
                BordelloFriendViewHolder bordelloFriendViewHolder = (BordelloFriendViewHolder) holder;
                Friend friend = ingameFriends.get(ingameFriendsIndex);
                // Marks the row whose friend game id equals the current player's id.
                boolean isOwnerFriend = friend.getGameId().equals(Manager.getGeneralState().getPlayerId());
                bordelloFriendViewHolder.setFriend(friend, isOwnerFriend, ingameFriendsIndex);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 until the first refresh succeeds, so not even the title row shows before data
        // arrives; afterwards the count is one title row plus the friends.
        return (ingameFriends == null) ? 0 : TITLE_ITEMS_COUNT + ingameFriends.size();
    }
    
    public void updateInGameFriends(final Block<Void> callback){
        if (onUpdate){
            if (callback != null){
                // A refresh already in flight makes this call fail at once with a plain Exception
                // rather than queue a second request.
                callback.onFail(new Exception());
            }
            return;
        }

        onUpdate = true;
        String network = Manager.getGeneralState().getCurrentNetwork();
        Manager.getMetaManager().updateIngamePlayers(network, new Block<Void>() {
            @Override
            public void onSuccess(Void object) {
                ingameFriends = Manager.getMetaState().getIngameBordelloFriends();
                onUpdate = false;
                
                // The list is assigned before the title is updated, since updateTitle reads its
                // size.
                updateTitle(titleViewHolder);
                
                notifyDataSetChanged();
                if (callback != null){
                    callback.onSuccess(null);
                }
            }
            @Override
            public void onFail(Exception exception) {
                onUpdate = false;
                if (callback != null){
                    callback.onFail(exception);
                }
            }
        });
    }
    
    private void updateTitle(TitleViewHolder holder){
        if (holder == null){
            return;
        }
        String headerTitle;
        // Fewer than two entries gives the no-friends title; otherwise the shown count is size -
        // 1, e.g. 4 entries display 3 with the matching plural form.
        if (ingameFriends != null && ingameFriends.size() >= 2){
            String friendsStr = recyclerView.getResources().getQuantityString(R.plurals.counted_title_friends, ingameFriends.size() - 1);
            headerTitle = recyclerView.getContext().getString(R.string.friends_title, (ingameFriends.size() - 1), friendsStr);
        }
        else {
            headerTitle = recyclerView.getContext().getString(R.string.friends_no_ingame_title);
        }
        
        holder.headerTextView.setText(headerTitle);
        // The message line is the same in both cases.
        holder.messageTextView.setText(R.string.friends_no_ingame_desc);
    }
    
    /* TYPE */
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a title, since TITLE_ITEMS_COUNT is 1.
        if (position < TITLE_ITEMS_COUNT){
            return ENUM_ITEM_TYPE_TITLE;
        }
        return ENUM_ITEM_TYPE_ELEMENT;
    }
    
    private class TitleViewHolder extends RecyclerView.ViewHolder{

        TextView headerTextView;
        TextView messageTextView;
        
        TitleViewHolder(View view){
            super(view);

            headerTextView = view.findViewById(R.id.bordello_title_item_header);
            messageTextView = view.findViewById(R.id.bordello_title_item_message);
        }
    }
}
