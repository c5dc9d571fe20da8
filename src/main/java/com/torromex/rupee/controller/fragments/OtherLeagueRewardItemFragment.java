/*
 * Shows one league row other than the player's, with its title and star reward. The two-argument
 * constructor puts the title and reward into the arguments, and onCreateView reads them back, so a
 * recreated fragment keeps them. A zero reward switches the row to its last-place form.
 */
package com.torromex.rupee.controller.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torromex.rupee.R;

public class OtherLeagueRewardItemFragment extends Fragment {
    private TextView leagueTitle;
    private TextView rewardTextView;

    private String titleText;
    private int rewardValue;

    private ImageView leftLaurel;
    private ImageView rightLaurel;
    private View leagueRewardsPlate;
    private View getLeagueRewardsDesc;
    private View getLeagueRewardsDescLast;

    /**
     * A fragment recreated through this constructor gets its title and reward back from its
     * arguments.
     */
    public OtherLeagueRewardItemFragment () {}

    /**
     * The fields set here are overwritten from the arguments in onCreateView.
     */
    public OtherLeagueRewardItemFragment (String titleText, int rewardValue) {
        this.titleText = titleText;
        this.rewardValue = rewardValue;
        Bundle arguments = new Bundle();
        arguments.putString("title", titleText);
        arguments.putInt("reward", rewardValue);
        setArguments(arguments);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params on the XML root are not applied.
        View view = inflater.inflate(R.layout.league_reward_other_fragment, null);
        if (getArguments() != null) {
            titleText = getArguments().getString("title");
            rewardValue = getArguments().getInt("reward");
        }

        leagueTitle = view.findViewById(R.id.league_title);
        rewardTextView = view.findViewById(R.id.league_stars_reward_value);
        leftLaurel = view.findViewById(R.id.left_laurel);
        rightLaurel = view.findViewById(R.id.right_laurel);
        leagueRewardsPlate = view.findViewById(R.id.league_reward_plate);
        getLeagueRewardsDesc = view.findViewById(R.id.league_reward_desc);
        getLeagueRewardsDescLast = view.findViewById(R.id.league_reward_desc_last);

        leagueTitle.setText(titleText);
        rewardTextView.setText(String.valueOf(rewardValue));
        boolean playerUnderTop = false;
        // A zero reward means no rewarded place. The laurels, plate and reward description are
        // removed with GONE, which frees their space, and the last-place description is shown
        // instead.
        if (rewardValue == 0) {
        	playerUnderTop = true;
		}
        hideMainViews(playerUnderTop);
        return view;
    }

    private void hideMainViews(boolean playerUnderTop) {
        leftLaurel.setVisibility(playerUnderTop ? View.GONE : View.VISIBLE);
        rightLaurel.setVisibility(playerUnderTop ? View.GONE : View.VISIBLE);
        leagueRewardsPlate.setVisibility(playerUnderTop ? View.GONE : View.VISIBLE);
        getLeagueRewardsDesc.setVisibility(playerUnderTop ? View.GONE : View.VISIBLE);
        getLeagueRewardsDescLast.setVisibility(playerUnderTop ? View.VISIBLE : View.GONE);
    }

}
