/*
 * Provides one reward page per league range and marks the page whose range contains the player's
 * league as current. Reward amounts come from a map keyed by range strings, read once in the
 * constructor. getItem builds each page's title and reward and picks the fragment class.
 * getCurrentIndex gives the caller the page to select, using the same ranges.
 */
package com.torromex.rupee.controller.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.fragments.CurrentLeagueRewardItemFragment;
import com.torromex.rupee.controller.fragments.OtherLeagueRewardItemFragment;
import com.torromex.rupee.model.Manager;

import java.util.Map;

/**
 * Pager adapter providing a fragment for each league reward range
 */
public class LeaguesFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Map<String, Integer> rewards;

    public LeaguesFragmentPagerAdapter(FragmentManager fm) {
        // Only the visible page's fragment is moved to the resumed state; the others stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        rewards = Manager.getGameDefaults().getCrystalLeagueRewards();
    }

    @Override
    public Fragment getItem(int i) {
        String period = "";
        int reward = 0;
        boolean isCurrentFragment = false;
        // Each range test below uses the league value.
        int position = Manager.getMetaState().getPlayerLeague();
        switch (i) {
            case 0:
                period = "1-100";
                // Each case looks up the reward by the same string used as the page's range label.
                reward = rewards.get(period);
                isCurrentFragment = (1 <= position && position <= 100);
                break;
            case 1:
                period = "101-500";
                reward = rewards.get(period);
                isCurrentFragment = (101 <= position && position <= 500);
                break;
            case 2:
                period = "501-1000";
                reward = rewards.get(period);
                isCurrentFragment = (501 <= position && position <= 1000);
                break;
            case 3:
                period = "1001-5000";
                reward = rewards.get(period);
                isCurrentFragment = (1001 <= position && position <= 5000);
                break;
            case 4:
                period = "5001-15000";
                reward = rewards.get(period);
                isCurrentFragment = (5001 <= position && position <= 15000);
                break;
            default:
                // Any index past 4 is the open-ended range, which has no map entry and shows a
                // reward of 0.
                period = ">15000";
                reward = 0;
                isCurrentFragment = (position > 15000);
                break;
        }

        // Both fragment types get the same formatted title, e.g. the range "101-500" inserted into
        // the title pattern, and the same reward; only the class differs.
        return (isCurrentFragment) ? (new CurrentLeagueRewardItemFragment(String.format(ClickerCoreApplication.getContext().getString(R.string.stats_tournament_reward_stars_title_pattern), period), reward)) : (new OtherLeagueRewardItemFragment(String.format(ClickerCoreApplication.getContext().getString(R.string.stats_tournament_reward_stars_title_pattern), period), reward));
    }

    public int getCurrentIndex() {
        int position = Manager.getMetaState().getPlayerLeague();
        // The ranges match those in getItem; a league value below 1 falls through to index 5 like
        // values above 15000, and e.g. 250 returns 1.
        if (1 <= position && position <= 100) {
            return 0;
        } else if (101 <= position && position <= 500) {
            return 1;
        } else if (501 <= position && position <= 1000) {
            return 2;
        } else if (1001 <= position && position <= 5000) {
            return 3;
        } else if (5001 <= position && position <= 15000) {
            return 4;
        } else {
            return 5;
        }
    }

    @Override
    public int getCount() {
        // One page per reward entry plus the open-ended page; with five entries that makes six
        // pages, indices 0 to 5.
        return rewards.size() + 1;
    }
}
