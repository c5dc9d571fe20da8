package com.torromex.rupee.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.torromex.rupee.R;

/**
 * Tells the player how many stars invited friends brought. The stars are already added by the
 * referral manager; this only shows the "reward" argument.
 */
public class ReferalReward extends DialogFragment {

    public ReferalReward() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int reward = getArguments() != null ? getArguments().getInt("reward") : 0;
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.referal_reward_title)
                .setMessage(getResources().getQuantityString(R.plurals.referal_reward_message, reward, reward))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
