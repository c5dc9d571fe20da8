/*
 * Header row of the tournament stats list. It shows the league title, a paged carousel of leagues
 * with arrow buttons that step left and right, and the players table header. The constructor
 * builds the pager adapter from the given FragmentManager, opens it at the adapter's current index
 * and pads the pager so neighbouring pages peek in at the sides. setLeague stores the league and
 * refreshes the label, the header visibility and the adapter. The page listener hides the arrows
 * while dragging and at either end of the carousel.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.LeaguesFragmentPagerAdapter;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.helpers.DimensionHelper;
import com.torromex.rupee.model.Manager;

public class TournamentStatsTitleViewHolder extends RecyclerView.ViewHolder{
    private int league;

    private TextView leagueLabelTextView;
    private View leftTriangle;
    private View rightTriangle;
    private View tableHeader;

    private ViewPager leagueViewPager;
    private LeaguesFragmentPagerAdapter leaguesFragmentPagerAdapter;


    public TournamentStatsTitleViewHolder(FragmentManager manager, View itemView) {
        super(itemView);
        leagueLabelTextView = itemView.findViewById(R.id.tournament_stats_bonus_league_place_label_text_view);
        leftTriangle = itemView.findViewById(R.id.left_triangle);
        rightTriangle = itemView.findViewById(R.id.right_triangle);
        tableHeader = itemView.findViewById(R.id.tournament_players_table_head);
        leagueViewPager = itemView.findViewById(R.id.league_view_pager);

        leaguesFragmentPagerAdapter = new LeaguesFragmentPagerAdapter(manager);
        leaguesFragmentPagerAdapter.notifyDataSetChanged();

        leagueViewPager.setAdapter(leaguesFragmentPagerAdapter);

        // Without this, neighbouring pages lying in the side padding would be clipped instead of
        // peeking in.
        leagueViewPager.setClipToPadding(false);

        leagueViewPager.addOnPageChangeListener(viewPageListener);
        leagueViewPager.setScrollBarDefaultDelayBeforeFade(10);

        // Each arrow moves the pager by one page from its current item.
        leftTriangle.setOnClickListener((view) -> leagueViewPager.setCurrentItem(leagueViewPager.getCurrentItem()-1));
        rightTriangle.setOnClickListener((view) ->leagueViewPager.setCurrentItem(leagueViewPager.getCurrentItem()+1));
        leagueViewPager.setCurrentItem(leaguesFragmentPagerAdapter.getCurrentIndex());

        // The margin of 42 and padding of 75 are converted to pixels through DimensionHelper
        // before they are applied to the pager.
        int pageMargin = DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 42F);
        int pagePadding = DimensionHelper.getDimensionPixelSize(ClickerCoreApplication.getContext(), 75F);

        leagueViewPager.setPageMargin(pageMargin);
        leagueViewPager.setPadding(pagePadding, 0, pagePadding, 0);
    }

    public void setLeague(int league) {
        this.league = league;
        update();
    }

    private void update() {
        // League 0 stands for an undefined league and gets its own label; any other value is
        // formatted into the title.
        if (league != 0) {
            leagueLabelTextView.setText(itemView.getResources().getString(R.string.stats_tournament_title, league));
        } else {
            leagueLabelTextView.setText(R.string.stats_tournament_undefined_league);
        }

        // The table header is hidden only for leagues above the gold reward minimum. With a
        // minimum of 5, league 6 hides it and league 5 shows it.
        tableHeader.setVisibility(league > Manager.getGameDefaults().getGoldRewardMinimumLeague() ? View.GONE : View.VISIBLE);

        updateCrystalsReward();
    }

    private void updateCrystalsReward() {
        // Only notifies the adapter, so the league pages redraw from current data.
        leaguesFragmentPagerAdapter.notifyDataSetChanged();
    }

    private ViewPager.OnPageChangeListener viewPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // The first page hides the left arrow and the last hides the right one. With 4 pages,
            // selecting page 3 hides the right arrow.
            leftTriangle.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            rightTriangle.setVisibility(i == leaguesFragmentPagerAdapter.getCount()-1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Both arrows disappear while the user drags. When scrolling settles, each is restored
            // from the current item by the same end-of-range rule.
            if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                leftTriangle.setVisibility(View.GONE);
                rightTriangle.setVisibility(View.GONE);
            }
            if (i == ViewPager.SCROLL_STATE_IDLE) {
                leftTriangle.setVisibility(leagueViewPager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
                rightTriangle.setVisibility(leagueViewPager.getCurrentItem() == leaguesFragmentPagerAdapter.getCount()-1 ? View.GONE : View.VISIBLE);
            }
        }
    };

}
