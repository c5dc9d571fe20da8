/*
 * Dialog fragment offering three teleport items bought with stars. onCreateView fills the three
 * labels and prices from the entity manager's items with ids 1, 2 and 3, and wires all three
 * buttons to one listener. A tap starts a star purchase through the game manager and closes the
 * dialog at once; a successful purchase later broadcasts the teleport bonus duration in seconds.
 * The dialog is shown full screen in immersive mode and is dismissed whenever the fragment pauses.
 */
package com.torromex.rupee.view;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.TeleportItems;

import java.util.concurrent.TimeUnit;

public class BuyTeleportItem extends DialogFragment {

    private static final String LOG_TAG = BuyTeleportItem.class.getSimpleName();

    private View shortTeleportBtn;
    private View middleTeleportBtn;
    private View longTeleportBtn;

    /**
     * Identifies the button by reference and buys the item at list position 0, 1 or 2 of
     * getTeleportItems(); a click on any other view buys nothing. Dismissal does not wait for the
     * purchase result, which arrives later through the Block callback.
     */
    private View.OnClickListener buyTeleportItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == shortTeleportBtn) {
                buyTeleport(Manager.getEntityManager().getTeleportItems().get(0));
            } else if (v == middleTeleportBtn) {
                buyTeleport(Manager.getEntityManager().getTeleportItems().get(1));
            } else if (v == longTeleportBtn) {
                buyTeleport(Manager.getEntityManager().getTeleportItems().get(2));
            }

            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root of the layout file are not
        // resolved against a container.
        View view = inflater.inflate(R.layout.buy_teleport_item, null);

        TextView shortTeleport          = (TextView) view.findViewById(R.id.short_teleport_item);
        TextView middleTeleport         = (TextView) view.findViewById(R.id.middle_teleport_item);
        TextView longTeleport           = (TextView) view.findViewById(R.id.long_teleport_item);

        TextView shortTeleportPrice     = (TextView) view.findViewById(R.id.short_teleport_price);
        TextView middleTeleportPrice    = (TextView) view.findViewById(R.id.middle_teleport_price);
        TextView longTeleportPrice      = (TextView) view.findViewById(R.id.long_teleport_price);

        shortTeleportBtn                = view.findViewById(R.id.short_teleport_btn);
        middleTeleportBtn               = view.findViewById(R.id.middle_teleport_btn);
        longTeleportBtn                 = view.findViewById(R.id.long_teleport_btn);

        int hours  =  Manager.getEntityManager().teleportItemWithId(1).getDuration();
        // Durations are in hours; items 2 and 3 are shown in whole days with the remainder
        // truncated, e.g. 36 hours → 1 day, 168 hours → 7 days.
        int days   =  (int) TimeUnit.HOURS.toDays(Manager.getEntityManager().teleportItemWithId(2).getDuration());
        int weeks  =  (int) TimeUnit.HOURS.toDays(Manager.getEntityManager().teleportItemWithId(3).getDuration());

        shortTeleport.setText(String.format("%s %s", hours, getResources().getQuantityString(R.plurals.counted_hours, hours)));
        middleTeleport.setText(String.format("%s %s", days, getResources().getQuantityString(R.plurals.counted_days, days)));
        longTeleport.setText(String.format("%s %s", weeks, getResources().getQuantityString(R.plurals.counted_days, weeks)));

        shortTeleportPrice.setText(String.valueOf((int) Manager.getEntityManager().teleportItemWithId(1).getStars()));
        middleTeleportPrice.setText(String.valueOf((int) Manager.getEntityManager().teleportItemWithId(2).getStars()));
        longTeleportPrice.setText(String.valueOf((int) Manager.getEntityManager().teleportItemWithId(3).getStars()));

        shortTeleportBtn.setOnClickListener(buyTeleportItemListener);
        middleTeleportBtn.setOnClickListener(buyTeleportItemListener);
        longTeleportBtn.setOnClickListener(buyTeleportItemListener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setLayout(width, height);
            // Hides the navigation and status bars; IMMERSIVE_STICKY lets them reappear briefly on
            // a swipe without leaving the full-screen state.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    public void buyTeleport(final TeleportItems item) {

        // The price passed to buyForStars is the same int cast shown in the price label. Only on
        // success is the "ui_terminal_teleport_bonus" intent sent, with "duration" converted from
        // hours to seconds, e.g. 24 hours → 86400; a failure is only logged.
        Manager.getGameManager().buyForStars((int) item.getStars(), new Block<Void>() {

            @Override
            public void onSuccess(Void value) {
                Bundle b = new Bundle();
                b.putLong("duration", TimeUnit.HOURS.toSeconds(item.getDuration()));
                Common.sendIntent("ui_terminal_teleport_bonus", b);

            }

            @Override
            public void onFail(Exception error) {
                Log.i(LOG_TAG, "Purchase failed");
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the fragment pauses, e.g. when the app goes to the
        // background.
        dismiss();
    }
}
