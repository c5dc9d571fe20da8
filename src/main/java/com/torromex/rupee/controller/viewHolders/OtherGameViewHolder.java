/*
 * Shows one banner for another game: setOtherGameData loads the banner image into the icon through
 * Picasso and sets the cleaned, uppercased name as the title. A click on the row calls loadSounds
 * with the tap effect and passes this holder to the listener, which reads the banner back through
 * getData.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.R;
import com.torromex.rupee.model.otherGames.BannerData;
import com.torromex.sound.SoundPlayer;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class OtherGameViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener{


    private BannerData bannerData;

    private ImageView otherGameIcon;

    private TextView otherGameTitle;

    private OtherGameViewHolderListener listener;

    public OtherGameViewHolder(View itemView) {
        super(itemView);

        otherGameIcon = (ImageView) itemView.findViewById(R.id.other_game_icon);
        otherGameTitle = (TextView) itemView.findViewById(R.id.other_game_title);

        itemView.setOnClickListener(this);
    }


    public void setOtherGameData(BannerData bannerData){

        this.bannerData = bannerData;

        Picasso.get().load(bannerData.getImagePath()).into(otherGameIcon);
        // replace removes every occurrence of the tag, not only a leading one; Locale.ENGLISH
        // keeps uppercasing independent of the device locale, so "i" never becomes a dotted
        // capital under a Turkish locale.
        String title = bannerData.getName().replace("[ANDROID LINK] ", "");
        otherGameTitle.setText(title.toUpperCase(Locale.ENGLISH));
    }

    public BannerData getData(){
        return bannerData;
    }

    public void setListener(OtherGameViewHolderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap);

        if (listener != null) {
            listener.onHolderSelected(OtherGameViewHolder.this);
        }
    }

    public interface OtherGameViewHolderListener {
        void onHolderSelected(OtherGameViewHolder holder);
    }
}
