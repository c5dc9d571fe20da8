/*
 * League place reward dialog. Both close buttons just dismiss. The take button broadcasts the
 * take_gold_place_league_reward intent through Common and then dismisses, leaving the reward
 * itself to whatever subscribes to that intent.
 */
package com.torromex.rupee.controller.dialogs;

import android.content.Context;
import android.view.View;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;

public class TakeLeaguePlaceRewardDialog extends GameAlertDialog {
    public TakeLeaguePlaceRewardDialog(Context context) {
        super(context);
    }
    private View closeButtonTop;
    private View closeButton;
    private View takeButton;

    @Override
    public boolean prepareDialog() {
        View view = View.inflate(getContext(), R.layout.layout_dialog_league_take_place_reward, null);
        setContentView(view);
        closeButtonTop = view.findViewById(R.id.close_button);
        // The views are used without null checks, so the layout must contain all three ids.
        closeButtonTop.setOnClickListener(v -> dismiss());
        closeButton = view.findViewById(R.id.league_place_close_button);
        closeButton.setOnClickListener(v -> dismiss());
        takeButton = view.findViewById(R.id.league_place_take_button);
        takeButton.setOnClickListener( v -> {
            Common.sendIntent("take_gold_place_league_reward");
            dismiss();

        });
        return true;
    }

}
