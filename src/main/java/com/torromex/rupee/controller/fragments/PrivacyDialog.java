/*
 * Full-screen privacy notice whose text embeds the terms-of-use and privacy values from the game
 * defaults as HTML with tappable links. The agree button sends the agreement, with the player id
 * and country code, through SqbaHelper. On success the privacy flag is set and the main activity
 * is asked to show; on error a broadcast asks for the notice again. The dialog is dismissed only
 * once one of these replies arrives.
 */
package com.torromex.rupee.controller.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.model.Manager;

public class PrivacyDialog extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "PrivacyDialog";

    public PrivacyDialog() {
        // Empty constructor is required for DialogFragment
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        super.onCreateView(inflater, container, savedInstanceState);
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy, container, false);

        View button = view.findViewById(R.id.privacy_button);
        button.setOnClickListener(this);
        TextView privacyDescriptionView = view.findViewById(R.id.privacy_description);

        // The string resource takes the two values as format arguments; the result is parsed as
        // HTML, and LinkMovementMethod makes its links respond to taps.
        privacyDescriptionView.setText(Html.fromHtml(getString(R.string.privacy_description,
                Manager.getGameDefaults().getTermsOfUse(),
                Manager.getGameDefaults().getPrivacy())));
        privacyDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each click sends a new request, and the dialog stays open until one of the callbacks
        // runs.
        String playerId = Manager.getGeneralState().getPlayerId();
        SqbaHelper.getInstanse().sendPrivacyAgreement(
                playerId,
                Manager.getGameState().getCountryCode(),
                () -> {
                    Manager.getGameState().setPrivacyShowed();
                    Common.sendIntent("ui_show_main_activity");
                    this.dismiss();
                },
                errorCode -> {
                    // The error code is not used; the broadcast lets another part of the app show
                    // the notice again.
                    Common.sendIntent("ui_show_privacy_again");
                    this.dismiss();
                });
    }
}
