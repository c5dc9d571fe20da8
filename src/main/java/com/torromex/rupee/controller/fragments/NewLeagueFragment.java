/*
 * Full-screen notice that the player has reached a new league, titled with the league from the
 * meta state. Starting it broadcasts that the main button should hide. The back key, the top close
 * button and OK all go through dismiss, which broadcasts that the main button should show again.
 * Building the view records this league as already announced.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;

public class NewLeagueFragment extends DialogFragment {
    private static final String LOG_TAG = "NewLeagueFragment";
    private View closeButtonTop;
    private View okButton;
    private TextView leagueTitle;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNotFits);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // Sent on each start, including a return from the background, and matched by the show
        // broadcast in dismiss.
        Common.sendIntent("ui_hide_main_button");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The back key is routed to dismiss so the main button comes back.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                NewLeagueFragment.this.dismiss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_new_league, container, false);

        closeButtonTop = view.findViewById(R.id.close_button);
        closeButtonTop.setOnClickListener(view1 -> dismiss());

        okButton = view.findViewById(R.id.league_close_button);
        okButton.setOnClickListener(view15 -> dismiss());

        leagueTitle = view.findViewById(R.id.league_title);
        // The subtitle is a format string with one argument, the player's league; the same league
        // is then stored as the one already alerted.
        leagueTitle.setText(String.format(getContext().getString(R.string.stats_tournament_new_league_subtitle), Manager.getMetaState().getPlayerLeague()));
        Manager.getMetaState().setAlertShowedLeague(Manager.getMetaState().getPlayerLeague());
        // Moves the top close button down by the safe-area top inset.
        closeButtonTop.setY(closeButtonTop.getY() + SafeArea.getSafeAreaTop());

        return view;
    }

    @Override
    public void dismiss() {
        Common.sendIntent("ui_show_main_button");
        super.dismiss();
    }
}
