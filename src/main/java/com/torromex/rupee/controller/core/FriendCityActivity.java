/*
 * Read-only view of the selected friend's city: an info panel without settings or a menu button,
 * the city itself, the friend's nick, and a close button that acts as back.
 */
package com.torromex.rupee.controller.core;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.viewControllers.CityInfoViewController;
import com.torromex.rupee.controller.viewControllers.CityViewController;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.SafeArea;
import com.torromex.sound.SoundPlayer;

public class FriendCityActivity extends ClickerCoreActivity {
    private CityViewController cityViewController;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is built when the base class has already sent the app back to the loader.
        if (!isApplicationWorkNormally()) return;
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);
        setContentView(R.layout.activity_city_friend);
        CityInfoViewController cityInfoViewController = (CityInfoViewController) findViewById(R.id.city_info_panel);

        // The top safe-area inset is added as padding and to the panel's height, and the close
        // button is moved down by the same amount, so both sit clear of the cutout.
        cityInfoViewController.setPadding(0, SafeArea.getSafeAreaTop(), 0, 0);
        cityInfoViewController.getLayoutParams().height += SafeArea.getSafeAreaTop();

        cityInfoViewController.setCity(Manager.getGameState().getSelectedFriend().getCity());
        cityInfoViewController.showSettings(false);

        cityViewController = (CityViewController) findViewById(R.id.layout_city_controller);
        cityViewController.setCity(Manager.getGameState().getSelectedFriend().getCity());

        imageView = (ImageView)findViewById(R.id.activity_friend_close_button);
        imageView.setY(imageView.getY()+SafeArea.getSafeAreaTop());
        imageView.setOnClickListener(view -> onBackPressed());

        cityInfoViewController.setMenuButtonVisibility(View.GONE);
        TextView friendName = findViewById(R.id.activity_city_friend_name);
        friendName.setText(Manager.getGameState().getSelectedFriend().getNick());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cityViewController is assigned only when onCreate got past the same check.
        if (!isApplicationWorkNormally()) return;
        this.cityViewController.onDestroy();
    }
}
