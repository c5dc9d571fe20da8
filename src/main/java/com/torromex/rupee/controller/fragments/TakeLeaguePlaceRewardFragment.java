/*
 * Shows a full-screen league-place reward dialog that hides the main button while open. Take
 * broadcasts the reward request and then closes the dialog, while the two close buttons and the
 * back key only close it. Each of these routes goes through the overridden `dismiss`, which
 * broadcasts that the main button should be shown again.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.SafeArea;

public class TakeLeaguePlaceRewardFragment extends DialogFragment {

    private View closeButtonTop;
    private View closeButton;
    private View takeButton;

    private static final String LOG_TAG = TakeLeaguePlaceRewardFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyleNotFits);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {

            // Fills the screen and hides the status and navigation bars in sticky immersive mode.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        Common.sendIntent("ui_hide_main_button");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is routed to the overridden `dismiss` so the main button is shown again.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                TakeLeaguePlaceRewardFragment.this.dismiss();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_league_take_place_reward, container, false);

        closeButtonTop = view.findViewById(R.id.button_close);
        closeButtonTop.setOnClickListener(v -> dismiss());

        closeButton = view.findViewById(R.id.league_place_close_button);
        closeButton.setOnClickListener(v -> dismiss());

        takeButton = view.findViewById(R.id.league_place_take_button);
        takeButton.setOnClickListener(v -> {
            Common.sendIntent("take_gold_place_league_reward");
            dismiss();
        });

        // Moves the top close button down by the top safe-area inset.
        closeButtonTop.setY(closeButtonTop.getY() + SafeArea.getSafeAreaTop());

        return view;
    }

    @Override
    public void dismiss() {
        // Restores the main button that `onStart` hid.
        Common.sendIntent("ui_show_main_button");
        super.dismiss();
    }
}
