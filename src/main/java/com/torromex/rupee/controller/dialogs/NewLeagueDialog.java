/*
 * Announces the player's new league: prepareDialog inflates the layout, wires both buttons to
 * dismiss, and fills the title from the league held in the meta state.
 */
package com.torromex.rupee.controller.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;

public class NewLeagueDialog extends GameAlertDialog {
    public NewLeagueDialog(Context context) {
        super(context);
    }

    private TextView leagueTitle;
    private View closeButtonTop;
    private View okButton;

    @Override
    public boolean prepareDialog() {
        View view = View.inflate(getContext(), R.layout.layout_dialog_new_league, null);
        setContentView(view);
        closeButtonTop = view.findViewById(R.id.close_button);
        // No animated view or hide button is set, so these buttons close the dialog without the
        // base class's hide animation.
        closeButtonTop.setOnClickListener(v -> dismiss());
        okButton = view.findViewById(R.id.league_close_button);
        okButton.setOnClickListener(v -> dismiss());
        leagueTitle = view.findViewById(R.id.league_title);
        // The title is filled and the league is recorded during preparation, not on show, so a
        // prepared dialog counts as seen even if show is never called.
        leagueTitle.setText(String.format(getContext().getString(R.string.stats_tournament_new_league_subtitle), Manager.getMetaState().getPlayerLeague()));
        // при этом записываем в мету что показали миграцию в лигу
        Manager.getMetaState().setAlertShowedLeague(Manager.getMetaState().getPlayerLeague());
        return true;
    }


}
