/*
 * Full-screen alert for a building, showing its icon and name from the arguments along with a
 * confirm button and a close button. The result goes to the CancelableBlock set through
 * addCallback: confirm calls onSuccess, close calls onCancel, and the dialog is dismissed in both
 * cases. It also dismisses itself on pause, and then calls neither method.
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

import com.torromex.rupee.R;
import com.torromex.rupee.model.CancelableBlock;

public class ExtraAdBuildingDialog extends DialogFragment implements View.OnClickListener {
    public final static String TAG = "NotEnoughDialog";
    private View buyByStars;
    private int imageId;
    private int textId;
    private int buildingIndex;
    CancelableBlock<Void> callback;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // Arguments must hold imageId and textId as resource ids. getArguments is not
        // null-checked, so the dialog has to be created with arguments.
        imageId = getArguments().getInt("imageId");
        textId = getArguments().getInt("textId");
        buildingIndex = getArguments().getInt("index");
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
            // The window is ready by onStart; it fills the screen, and the system bars are hidden
            // and hidden again after a swipe.
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        super.onCreateView(inflater, container, savedInstanceState);
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.extra_building_ad_alert, container, false);

        TextView buildingName = view.findViewById(R.id.building_name);
        buyByStars = view.findViewById(R.id.buy_building_by_stars);
        buyByStars.setOnClickListener(this);
        view.findViewById(R.id.close_building_alert).setOnClickListener(this);

        ImageView buildingIconView = view.findViewById(R.id.building_icon);
        buildingIconView.setImageResource(imageId);
        buildingName.setText(textId);

        return view;
    }

    @Override
    public void onPause() {
        // Pausing the host closes the dialog, and the callback is not told.
        super.onPause();
        this.dismiss();
    }

    @Override
    public void onClick(View view) {
        // addCallback must be called before any click, because the callback is used without a null
        // check. Any view other than the confirm button counts as a cancel.
        if (view == buyByStars){
            callback.onSuccess(null);
        } else {
            callback.onCancel();
        }
        this.dismiss();
    }

    public void addCallback(CancelableBlock<Void> callback) {
        this.callback = callback;
    }
}
