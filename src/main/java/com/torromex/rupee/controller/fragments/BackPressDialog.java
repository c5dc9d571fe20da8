/*
 * Builds the leave-game alert: addCallback stores a Block, and the quit button's click listener
 * reads it when pressed, so the callback can be set any time before that click.
 */
package com.torromex.rupee.controller.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.torromex.rupee.R;
import com.torromex.rupee.model.Block;

/**
 * Asks whether to leave the game. Only the quit answer calls the callback; staying or cancelling
 * just closes the dialog.
 */
public class BackPressDialog extends DialogFragment {
    /**
     * Null until addCallback runs; a quit press then only closes the dialog.
     */
    private Block<Void> callback;

    /**
     * The framework needs this no-argument constructor to recreate the fragment, and a recreated
     * instance starts with no callback.
     */
    public BackPressDialog() {
    }

    public void addCallback(Block<Void> callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.back_press_title)
                .setMessage(R.string.back_press_message)
                .setPositiveButton(R.string.back_press_quit, (dialog, which) -> {
                    if (callback != null) {
                        // Quit carries no result, so the Void block receives null.
                        callback.onSuccess(null);
                    }
                })
                .setNegativeButton(R.string.back_press_stay, null)
                .create();
    }
}
