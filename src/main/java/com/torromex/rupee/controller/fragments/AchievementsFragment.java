/*
 * Achievements screen: inflates its layout, gives the recycler a vertical linear layout manager,
 * and passes the recycler and the empty view to a new AchievementsRecyclerAdapter without keeping
 * a reference to it.
 */
package com.torromex.rupee.controller.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.AchievementsRecyclerAdapter;

public class AchievementsFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_achievements, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recycler = view.findViewById(R.id.fragment_achievements_recycler_view);
        // The layout manager is set before the adapter is created, since a RecyclerView lays out
        // nothing without one.
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        View emptyView = view.findViewById(R.id.fragment_achievements_empty_view);

        // the adapter binds itself to the recycler and the empty view
        new AchievementsRecyclerAdapter(recycler, emptyView);
    }

}
