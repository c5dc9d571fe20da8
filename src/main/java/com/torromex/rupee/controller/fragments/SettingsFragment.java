/*
 * Shows the full-screen settings dialog: sound, music and vibration switches backed by
 * SoundPlayer, link and mail buttons, the purchaser kind and a horizontal list of other games.
 * Each onStart hides the main button by broadcast and requests banner data, which the callback
 * parses into the list adapter. dismiss runs onClose and broadcasts that the main button should
 * show again. Back press, the tappable area outside the panel and onClick all close through
 * dismiss.
 */
package com.torromex.rupee.controller.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.PlatformConnector;
import com.torromex.rupee.controller.adapters.OtherGamesRecyclerAdapter;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.otherGames.BannerData;
import com.torromex.rupee.model.otherGames.BannersDataResponse;
import com.torromex.sound.SoundPlayer;

import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends DialogFragment implements View.OnClickListener {
    private static final String LOG_TAG = "SettingsFragment";
    private SwitchCompat musicSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat vibrationSwitch;
    private Runnable onClose;
    private RecyclerView otherGamesRecyclerView;
    private OtherGamesRecyclerAdapter otherGamesRecyclerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNotFits);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Full-size window laid out under the status bar, in sticky immersive mode.
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Paired with the ui_show_main_button broadcast in dismiss.
        Common.sendIntent("ui_hide_main_button");

        // Runs on every start, so the banner list is fetched again each time the dialog becomes
        // visible.
        Manager.getNetworkManager().requestOtherGames(callback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                closeFragment();
            }
        };
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_settings, container, false);

        rootView.findViewById(R.id.vk_button).setOnClickListener(view -> openVk());
        View fbButton = rootView.findViewById(R.id.fb_button);
        fbButton.setOnClickListener(view -> openFb());
        // The fb button has a listener but is hidden, so it cannot be tapped while it stays GONE.
        fbButton.setVisibility(View.GONE);

        rootView.findViewById(R.id.mail_button).setOnClickListener(view -> writeMail());

        soundSwitch = rootView.findViewById(R.id.sound_switch);
        // Each switch click toggles the setting in SoundPlayer, plays the tap effect and re-reads
        // all three states, so the switches always show SoundPlayer's state rather than their own
        // toggled state.
        soundSwitch.setOnClickListener(view -> switchSound());

        musicSwitch = rootView.findViewById(R.id.music_switch);
        musicSwitch.setOnClickListener(view -> switchMusic());

        vibrationSwitch = rootView.findViewById(R.id.vibration_switch);
        vibrationSwitch.setOnClickListener(view -> switchVibration());

        // Sets the switches from SoundPlayer before any click.
        updateButtons();

        otherGamesRecyclerView = rootView.findViewById(R.id.other_games_recycler_view);

        otherGamesRecyclerAdapter = new OtherGamesRecyclerAdapter();
        otherGamesRecyclerAdapter.setListener(adapterListener);

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity());
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        otherGamesRecyclerView.setLayoutManager(horizontalLayoutManager);
        otherGamesRecyclerView.setAdapter(otherGamesRecyclerAdapter);

        rootView.clearFocus();
        rootView.setClickable(true);
        // Taps on the area outside the panel close the dialog; the no-op listeners on the panel
        // and the other-games container make taps there do nothing.
        rootView.findViewById(R.id.tappable_area).setOnClickListener(view -> closeFragment());
        rootView.findViewById(R.id.main_settings).setOnClickListener(view -> {
        });
        rootView.findViewById(R.id.other_games_container).setOnClickListener(view -> {
        });
        TextView purchasingType = rootView.findViewById(R.id.purchasing_type);
        // Shows the enum constant name of the purchaser kind as it is.
        purchasingType.setText(Manager.getShopManager().getPurchaserKind().name());
        return rootView;
    }

    private void updateButtons() {
        soundSwitch.setChecked(SoundPlayer.getPlayer().isSoundEnabled());
        musicSwitch.setChecked(SoundPlayer.getPlayer().isMusicEnabled());
        vibrationSwitch.setChecked(SoundPlayer.getPlayer().isVibrationEnabled());
    }

    private void switchSound() {
        SoundPlayer.getPlayer().switchSound();
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        updateButtons();
    }

    private void switchMusic() {
        SoundPlayer.getPlayer().switchMusic();
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        updateButtons();
    }

    private void switchVibration() {
        SoundPlayer.getPlayer().switchVibration();
        SoundPlayer.getPlayer().playSound(R.raw.effect_tap);
        updateButtons();
    }

    private void openVk() {
        PlatformConnector.openUrl(getActivity(), Manager.getGameDefaults().getVkUrl());
    }

    private void openFb() {
        PlatformConnector.openUrl(getActivity(), Manager.getGameDefaults().getFbUrl());
    }

    private void writeMail() {
        PlatformConnector.sendEmail(getActivity());
    }

    @Override
    public void onClick(View view) {
        closeFragment();
    }

    private void closeFragment() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Runs onClose, restores the main button hidden in onStart, then dismisses with no check
        // of the fragment manager state.
        if (this.onClose != null) {
            onClose.run();
        }

        Common.sendIntent("ui_show_main_button");
        super.dismiss();
    }

    /**
     * Parses the response with Jackson, ignoring unknown properties so that extra fields in the
     * response do not fail the parse; any parse or adapter error is printed and routed to onFail,
     * which only logs.
     */
    private Block<JSONObject> callback = new Block<JSONObject>() {
        @Override
        public void onSuccess(JSONObject value) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                BannersDataResponse response = objectMapper.readValue(value.toString(), BannersDataResponse.class);

                List<BannerData> bannersData = response.getBannersData();
                otherGamesRecyclerAdapter.setBannerData(bannersData);
            } catch (Exception e) {
                e.printStackTrace();
                onFail(e);
            }
        }

        @Override
        public void onFail(Exception exception) {
            Log.e(LOG_TAG, "Failed to load other games");
        }
    };

    /**
     * Opens the tapped game by its link and URL scheme; a null item or a null link is ignored.
     */
    private OtherGamesRecyclerAdapter.OtherGamesRecyclerAdapterListener adapterListener = data -> {
        if (data == null ||  data.getLink() == null) {
            return;
        }
        PlatformConnector.openApp(getActivity(), data.getLink(), data.getUrlScheme());
    };
}
