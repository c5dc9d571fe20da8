/*
 * Shows the player's league standings in a swipe-to-refresh list backed by
 * TournamentStatsRecyclerAdapter, and routes taps on that list. When the view is created it
 * compares the player's current league with the league last alerted in meta state, and opens the
 * new-league dialog when they differ. Pull-to-refresh asks the meta manager for the player's
 * league and, on success, makes the adapter reload. Tapping your own entry opens a nickname
 * dialog. Tapping another friend refreshes that friend behind a loader, stores it as the selected
 * friend in game state and opens FriendCityActivity.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.NotificatorViewController;
import com.torromex.rupee.controller.adapters.TournamentStatsRecyclerAdapter;
import com.torromex.rupee.controller.core.FriendCityActivity;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.social.Friend;
import com.torromex.rupee.view.LoaderView;

public class TournamentStatsFragment extends BaseFragment {

    private LoaderView loaderView;
    private SwipeRefreshLayout refreshLayout;
    private TournamentStatsRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tournament_stats, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_tournament_stats_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = rootView.findViewById(R.id.fragment_tournament_stats_refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        loaderView = rootView.findViewById(R.id.fragment_tournament_stats_loader_view);

        View emptyStateImageView = rootView.findViewById(R.id.fragment_tournament_stats_empty_state);

        // The recycler view, the empty-state view and the activity's support fragment manager are
        // all handed to the adapter, and the listener is attached right after so taps on rows come
        // back to this fragment.
        adapter = new TournamentStatsRecyclerAdapter(recyclerView, emptyStateImageView, getActivity().getSupportFragmentManager());
        adapter.setListener(adapterListener);

        // A stored alert league of 0 or less means no alert was recorded yet. With alert 0 and
        // player league 3, the else branch just records 3 and no dialog appears. With alert 2 and
        // player league 3, the new-league dialog opens and this method leaves the stored value
        // unchanged.
        if (Manager.getMetaState().getPlayerLeague() != Manager.getMetaState().getAlertShowedLeague() &&
                Manager.getMetaState().getAlertShowedLeague() > 0) {
            showNewLeague();
        } else {
            Manager.getMetaState().setAlertShowedLeague(Manager.getMetaState().getPlayerLeague());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //region Handlers

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadLeague(new Block<Void>() {
                @Override
                public void onSuccess(Void arg) {
                    // The spinner is stopped before the detached check, so it stops even when no
                    // reload follows.
                    refreshLayout.setRefreshing(false);

                    if (isDetached()) return;

                    adapter.loadData();
                }

                @Override
                public void onFail(Exception e) {
                    // On failure only the spinner stops and the list keeps its current data.
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    };

    private TournamentStatsRecyclerAdapter.Listener adapterListener = new TournamentStatsRecyclerAdapter.Listener() {
        @Override
        public void onFriendSelected(Friend friend) {
            Activity activity = getActivity();

            // Each guard returns silently: a detached fragment, a null row or a row without a game
            // id leads to nothing.
            if (activity == null) return;
            if (friend == null) return;
            if (friend.getGameId() == null) return;

            // A row whose game id equals the local player id is the player's own entry, so it
            // offers a rename instead of a city visit.
            if (friend.getGameId().equals(Manager.getGeneralState().getPlayerId())) {
                showChangeNickDialog();
            } else {
                // The loader stays visible until one of the friendUpdate callbacks below hides it.
                loaderView.setLoaderState(LoaderView.LOADER_STATE_SHOWED);

                Friend.friendUpdate(friend, new Block<Friend>() {
                    @Override
                    public void onSuccess(Friend value) {
                        Activity activity = getActivity();

                        if (activity == null) return;

                        // The refreshed friend is put into game state before startActivity, so it
                        // is already in place when the new activity launches.
                        Manager.getGameState().setSelectedFriend(value);
                        activity.startActivity(new Intent(activity, FriendCityActivity.class));

                        loaderView.setLoaderState(LoaderView.LOADER_STATE_HIDED);
                    }

                    @Override
                    public void onFail(Exception e) {
                        Activity activity = getActivity();

                        if (activity == null) return;

                        // The second argument marks the notification as an error-style message,
                        // the same as the invalid-nickname notice.
                        NotificatorViewController.getInstance().showNotification(activity.getString(R.string.note_no_friend_cyti), true);
                        loaderView.setLoaderState(LoaderView.LOADER_STATE_HIDED);
                    }
                });
            }
        }

        @Override
        public void onPlaceAlertTakeRequest() {
            showPlaceRequest();
        }
    };

    //endregion

    private void showChangeNickDialog() {

        // The dialog's text field is captured as final so the confirm lambda can read it when the
        // button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View alertView = View.inflate(getContext(), R.layout.layout_edit_text_dialog, null);
        final EditText textField = alertView.findViewById(R.id.layout_alert_edit_text);

        builder.setTitle(R.string.actionsheet_textfield_title)
                .setMessage(R.string.actionsheet_textfield_desc)
                .setView(alertView)
                .setPositiveButton(R.string.actionsheet_textfield_confirm, (di, i) -> {
                    String nick = textField.getText().toString();

                    // Accepted lengths are 2 to 15 characters inclusive. "A" (1) and a
                    // 16-character nick are rejected, while 15 characters pass. On rejection
                    // AlertDialog still closes the dialog after the click, so the player has to
                    // reopen it.
                    if (nick.length() > 15 || nick.length() < 2) {
                        NotificatorViewController.getInstance().showNotification(getString(R.string.actionsheet_note_wrong_name), true);
                        return;
                    }

                    // The nick is saved locally first, then pushed to the server, then the in-game
                    // friend entries are refreshed, and finally the list reloads to show the new
                    // name.
                    Manager.getGeneralManager().changeNick(nick);
                    Manager.saveState();
                    Manager.getGeneralManager().saveToServer();
                    Manager.getMetaManager().updateLocalPlayerIngameBordelloFriends();
                    adapter.loadData();
                }).setNegativeButton(R.string.actionsheet_textfield_cancel, (d, i) -> d.cancel());

        builder.create().show();
    }

    /**
     * If getFragmentManager() returns null while the fragment is not attached, the resulting
     * NullPointerException is caught and logged rather than crashing. showNewLeague uses the same
     * pattern.
     */
    private void showPlaceRequest() {

        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            TakeLeaguePlaceRewardFragment takeLeaguePlaceRewardFragment = new TakeLeaguePlaceRewardFragment();

            takeLeaguePlaceRewardFragment.show(fragmentTransaction, "League place reward");
        } catch (NullPointerException e) {
            Log.e("TournamentStatsFragment", e.getLocalizedMessage());
        }
    }

    private void showNewLeague() {

        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            NewLeagueFragment fragment = new NewLeagueFragment();

            fragment.show(fragmentTransaction, "New league");
        } catch (NullPointerException e) {
            Log.e("TournamentStatsFragment", e.getLocalizedMessage());
        }
    }

    /**
     * Thin wrapper over requestPlayerLeague that passes success or failure on to the callback. A
     * null callback is allowed and simply ignored.
     */
    private void reloadLeague(final Block<Void> callback) {
        Manager.getMetaManager().requestPlayerLeague(new Block<Void>() {
            @Override
            public void onSuccess(Void arg) {
                if (callback != null) callback.onSuccess(arg);
            }

            @Override
            public void onFail(Exception e) {
                if (callback != null) callback.onFail(e);
            }
        });
    }
}
