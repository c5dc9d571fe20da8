/*
 * Shows a dialog with the player's referral link and the referral reward from the game defaults,
 * and lets the player copy the link to the clipboard or send it with an ACTION_SEND intent. The
 * static show method adds a new instance under TAG. onCreateDialog inflates the layout, makes this
 * instance the click listener of both buttons and fills the text views. onClick tells the buttons
 * apart by comparing the clicked view with the ones stored during creation.
 */
package com.torromex.rupee.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;

public class ReferralDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ReferralDialog.class.getSimpleName();

    private View copy;

    private View share;

    private TextView refLinkView;

    public static void show(FragmentManager manager) {
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, so a call at that point does not throw.
        manager.beginTransaction().add(new ReferralDialog(), TAG).commitAllowingStateLoss();
    }

    public ReferralDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        View view = View.inflate(getActivity(),R.layout.referal_dialog,null);
        copy = view.findViewById(R.id.copyRefLink);
        copy.setOnClickListener(this);
        share = view.findViewById(R.id.shareRefLink);
        share.setOnClickListener(this);
        refLinkView = view.findViewById(R.id.refLinkView);
        String refLink = Manager.getGameState().getReflink();
        refLinkView.setText(refLink);
        TextView textReward = view.findViewById(R.id.shop_market_item_count);
        // The reward goes through String.valueOf, so it appears as plain numeric text with no
        // grouping or currency.
        textReward.setText(String.valueOf(Manager.getGameDefaults().getReferalReward()));
        builder.setView(view);
        return builder.create();

    }

    @Override
    public void onClick(View v) {
        // This is a reference comparison with views captured in onCreateDialog, so a click from
        // any other view passes both checks and does nothing.
        if (v == share) {
            String refLink = Manager.getGameState().getReflink();
            String referalSharedText = ClickerCoreApplication.getContext().getString(R.string.referal_share_text, refLink);
            Intent sendIntent;
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, referalSharedText);
            sendIntent.setType("text/plain");

            startActivity(sendIntent, sendIntent.getExtras());
        }
        if (v == copy) {
            ClipboardManager mClipboardManager = (ClipboardManager) ClickerCoreApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip copies the link as it is shown in the view, not a fresh read of the game
            // state.
            ClipData mClipData = ClipData.newPlainText("", refLinkView.getText().toString());
            mClipboardManager.setPrimaryClip(mClipData);
        }
    }


}
