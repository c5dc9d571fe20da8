/*
 * Full-screen alert shown when the player lacks currency for a building. It shows the building's
 * icon and name and the missing amount and, when the arguments allow a conversion, a buy button
 * with the price in stars. All values come from the arguments read in onCreate. The buy button
 * calls the Block set through addCallback and then dismisses; any other click only dismisses, and
 * the dialog also dismisses on pause.
 */
package com.torromex.rupee.controller.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.People;

public class NotEnoughDialog extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "NotEnoughDialog";
    private View buyByStars;
    private int imageId;
    private int textId;
    private double delta;
    private int buildingIndex;
    private int starsPrice;
    private boolean availability;
    Block<Void> callback;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        imageId = getArguments().getInt("imageId");
        textId = getArguments().getInt("textId");
        // The shortfall may arrive signed; its absolute value is kept for display.
        delta = Math.abs(getArguments().getDouble("delta"));
        starsPrice = getArguments().getInt("starsPrice");
        buildingIndex = getArguments().getInt("index");
        // availability chooses between the convert layout (buy button and blue background) and the
        // cannot-convert layout (button gone, white background).
        availability = getArguments().getBoolean("availability");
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
            // Lays the content out behind the status bar without the hide-navigation and
            // fullscreen flags the sibling dialogs use.
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        super.onCreateView(inflater, container, savedInstanceState);
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.not_enough_alert, container, false);

        TextView buildingName = view.findViewById(R.id.building_name);
        TextView description = view.findViewById(R.id.description_with_delta);
        TextView buildingPriceInStars = view.findViewById(R.id.building_stars_price);
        View buyCloseBg = view.findViewById(R.id.buy_close_bg);
        buyByStars = view.findViewById(R.id.buy_building_by_stars);
        buyByStars.setOnClickListener(this);
        view.findViewById(R.id.close_building_alert).setOnClickListener(this);

        ImageView buildingIconView = view.findViewById(R.id.building_icon);
        buildingIconView.setImageResource(imageId);
        buildingName.setText(textId);
        People formatted = new People(this.delta);
        // The pattern has fewer decimals as the shortfall grows: six decimals below 10, two
        // integer digits and five decimals from 10, three and four from 100, and two decimals from
        // 1000. Example: a delta of 12.5 uses 00.00000. The currency name follows the number
        // directly.
        String format = "0.000000";
        if (this.delta >= 1000) {
            format = "##0.00";
        } else if (this.delta >= 100) {
            format = "000.0000";
        } else if (this.delta >= 10) {
            format = "00.00000";
        }
        String deltaText = String.format("%s%s", Common.coolPeopleStringWithFormat(formatted, format), ClickerCoreApplication.getContext().getString(R.string.bitcoin));
        if (availability) {
            String text = ClickerCoreApplication.getContext().getString(R.string.alert_buy_building_can_convert_soft_currency_details, deltaText);
            description.setText(text);
            buyByStars.setVisibility(View.VISIBLE);
            buildingPriceInStars.setText(String.valueOf(starsPrice));
            buyCloseBg.setBackgroundColor(getResources().getColor(R.color.blue));
        } else {
            String text = ClickerCoreApplication.getContext().getString(R.string.alert_buy_building_cant_convert_soft_currency_details, deltaText);
            description.setText(text);
            buyByStars.setVisibility(View.GONE);
            buyCloseBg.setBackgroundColor(getResources().getColor(R.color.white));
        }

        return view;
    }

    @Override
    public void onPause() {
        // Pausing dismisses the dialog without calling the callback.
        super.onPause();
        this.dismiss();
    }

    @Override
    public void onClick(View view) {
        // addCallback must be set before the buy button is clicked; the close button only
        // dismisses.
        if (view == buyByStars){
            callback.onSuccess(null);
        }
        this.dismiss();
    }

    public void addCallback(Block<Void> callback) {
        this.callback = callback;
    }
}
