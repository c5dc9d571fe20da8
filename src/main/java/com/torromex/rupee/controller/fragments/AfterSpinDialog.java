/*
 * Result dialog shown after a fortune spin, created by GameAlertDialog.Builder for the after-spin
 * alert kind. prepareDialog reads the attached alert's info map for a FortuneOutcome under
 * "outcome" and a text under "message", then shows the outcome's icon and the text. It also adapts
 * the layout to the outcome kind: boosts broadcast ui_close_shop and auto-dismiss, while star and
 * money results show a mini shop. The outcome's effect is applied in dismiss. The take button,
 * every purchase result and the boost timer all end in dismiss, which applies the effect at most
 * once.
 */
package com.torromex.rupee.controller.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.ShopMarketRecyclerAdapterMini;
import com.torromex.rupee.controller.dialogs.GameAlertDialog;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.alerts.Alert;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.rupee.model.shop.ShopItem;
import com.torromex.rupee.view.MiniShop;

import java.util.Map;

public class AfterSpinDialog extends GameAlertDialog implements View.OnClickListener {
    private View takeButton;
    private RecyclerView recyclerView;
    private ShopMarketRecyclerAdapterMini shopAdapter;
    private ImageView icon;
    private TextView description;
    private MiniShop miniShop;
    private String message;
    private FortuneOutcome.OutcomeKind kind;
    private FortuneOutcome outcome;
    public static final String TAG = "AfterSpinDialog";



    public AfterSpinDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    private void prepareView(Map<String, Object> infoObject) {
        View view = View.inflate(getContext(), R.layout.after_spin_dialog, null);
        setContentView(view);
        view.setClickable(true);
        takeButton = view.findViewById(R.id.take_button);
        takeButton.setOnClickListener(this);
        icon = view.findViewById(R.id.win_item_icon);
        description = view.findViewById(R.id.win_item_description);
        miniShop = view.findViewById(R.id.buy_items);

        // A missing info map or outcome raises a NullPointerException that is swallowed; kind then
        // stays null, so no timer is scheduled and the mini shop is hidden.
        try {
            outcome = (FortuneOutcome) infoObject.get("outcome");
            message = (String) infoObject.get("message");
            kind = outcome.getKind();
            icon.setImageResource(outcome.getIcon());
            description.setText(message);
        } catch (NullPointerException e){
        }

        if (kind == FortuneOutcome.OutcomeKind.SmallBoost || kind == FortuneOutcome.OutcomeKind.BigBoost ) {
            // Dismisses 4*1000 = 4000 ms after preparation on a Handler bound to the current
            // thread's looper; if the dialog was closed earlier, the effect is not applied again.
            new Handler().postDelayed(this::dismiss, 4*1000);
            Common.sendIntent("ui_close_shop");
        }
        if (kind == FortuneOutcome.OutcomeKind.Stars) {
            view.findViewById(R.id.small_credit_icon).setVisibility(View.VISIBLE);
        }
        if (kind == FortuneOutcome.OutcomeKind.Stars || kind == FortuneOutcome.OutcomeKind.SmallMoney || kind == FortuneOutcome.OutcomeKind.BigMoney) {
            miniShop.setVisibility(View.VISIBLE);
            miniShop.setTitle(getContext().getString(R.string.roulette_mini_shop_title));
            recyclerView = view.findViewById(R.id.fragment_shop_recycler_view);

            // A shortfall of zero is passed, and the second flag is true only for a star outcome.
            shopAdapter = new ShopMarketRecyclerAdapterMini(0, kind == FortuneOutcome.OutcomeKind.Stars);
            shopAdapter.setListener(adapterListener);

            final GridLayoutManager gridLayoutManager =
                    new GridLayoutManager(getContext(), shopAdapter.getSpanCount());
            gridLayoutManager.setSpanSizeLookup(shopAdapter.getSpanSizeLookup());

            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(shopAdapter);
            // These subscriptions are made only in this branch, while dismiss unsubscribes in
            // every case.
            Common.subscribeToIntent("ui_second_tick", broadcastReceiver);

            Common.subscribeToIntent("prices_updated", broadcastReceiver);
        } else {
            miniShop.setVisibility(View.GONE);
        }

        // From API 28 the window lays out under a translucent status bar and extends into
        // short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

    }


    /**
     * Dismisses on success, cancel and failure alike, so any purchase attempt ends the dialog and
     * applies the outcome.
     */
    ShopMarketRecyclerAdapterMini.ShopMarketRecyclerAdapterListener adapterListener = shopItem -> {
        if (shopItem == null) {
            return;
        }
        Manager.getShopManager().buyShopItem(shopItem, new CancelableBlock<Void>() {
            @Override
            public void onSuccess(Void object) {
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onFail(Exception e) {
                dismiss();
            }
        });
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                // shopAdapter is created only in the mini-shop branch, which is also the only
                // place these actions are subscribed.
                case "ui_second_tick":
                    shopAdapter.onSecondTick();

                    break;
                case "prices_updated":
                    shopAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public boolean prepareDialog() {
        // Requires setAlert before this call; without an alert the dialog reports that it cannot
        // be prepared.
        Alert alert = getAlert();
        if (alert == null) {
            return false;
        }
        prepareView(alert.getInfo());
        return true;
    }

    @Override
    public void dismiss() {

        // Clearing outcome after applying it turns a repeated dismiss, such as the boost timer
        // firing after a tap, into a no-op for the effect.
        if (outcome != null) {
            outcome.applyEffect();
            outcome = null;
        }
        Common.unsubcribeFromIntent(broadcastReceiver);
        // An IllegalArgumentException from Dialog.dismiss is printed and swallowed; the effect and
        // the unsubscription above have already taken place.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

    }
}
