/*
 * Shows one artifact in a shop list and runs its purchase through a timed auto-progress animation.
 * setArtifact draws the icon, text and buy buttons, then reset drops any running progress; the
 * public updateView() redraws only the buy buttons against the current people total. A tap on the
 * people or crystal button checks affordability, records the chosen currency in buyState and
 * starts the auto-progress. When the progress starts hiding, the animate listener makes the actual
 * purchase for that currency and puts buyState back to idle. Taps are ignored while the parent
 * adapter reports progress or this row is already buying.
 */
package com.torromex.rupee.controller.viewHolders;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.controller.adapters.ShopArtifactsRecyclerAdapter;
import com.torromex.rupee.controller.viewControllers.AutoProgressViewController;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.CancelableBlock;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.view.misc.PriceView;
import com.torromex.sound.SoundPlayer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class ShopArtifactViewHolder extends RecyclerView.ViewHolder {

    /**
     * The three buyState values are idle, buying for people and buying for crystals, so a row runs
     * at most one purchase at a time.
     */
    private static final int ENUM_BUY_STATE_NOT_IN_BUY = 0;
    private static final int ENUM_BUY_STATE_BUY_PEOPLE = 1;
    private static final int ENUM_BUY_STATE_BUY_CRYSTAL = 2;

    private ShopArtifactsRecyclerAdapter parent;

    private ImageView iconView;

    private TextView nameTextView;
    private TextView descTextView;

    private View buttonsContainer;
    private View peopleButton;
    private View space;
    private View crystalButton;
    private TextView crystalCountTextView;

    private AutoProgressViewController buyAutoprogress;

    private PriceView priceView;

    /**
     * Formats the crystal price. The constructor sets its grouping separator to a space, so 12345
     * shows as "12 345" in locales that group by thousands.
     */
    private DecimalFormat decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

    private Animation buttonsShowAnimation;
    private Animation buttonsHideAnimation;

    private Artifact artifact;
    /**
     * Holds the button style last applied, so drawBuyButtons restyles only when affordability
     * flips. It starts true, so an unaffordable first draw switches to the not-ready look, while
     * an affordable one keeps the layout's own look.
     */
    private boolean isCanBuyForPeople = true;
    private int buyState = ENUM_BUY_STATE_NOT_IN_BUY;

    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Redraws everything before reset, so a recycled holder shows the new artifact and does not
     * carry a buy over from the previous one.
     */
    public void setArtifact(Artifact artifact) {
        this.artifact = artifact;
        updateView(true);
        reset();
    }

    /**
     * Wires both buy buttons to one click listener and the auto-progress to the animate listener,
     * and preloads the tap and artifact sounds that are played later.
     */
    public ShopArtifactViewHolder(View itemView, ShopArtifactsRecyclerAdapter shopArtifactsRecyclerAdapter) {
        super(itemView);
        parent = shopArtifactsRecyclerAdapter;
        iconView = itemView.findViewById(R.id.shop_art_item_icon);
        nameTextView = itemView.findViewById(R.id.shop_art_item_name_text);
        descTextView = itemView.findViewById(R.id.shop_art_item_desc_text);
        buttonsContainer =  itemView.findViewById(R.id.shop_art_item_buttons_container);

        peopleButton = itemView.findViewById(R.id.shop_art_item_price_view);
        peopleButton.setOnClickListener(mButtonClickListener);
        space = itemView.findViewById(R.id.space);
        crystalButton = itemView.findViewById(R.id.shop_art_item_crystal_button);
        crystalButton.setOnClickListener(mButtonClickListener);

        buyAutoprogress = itemView.findViewById(R.id.shop_art_item_autoprogress);
        buyAutoprogress.setAnimateListener(autoprogressListener);

        // The people button is itself the PriceView, so both fields refer to the same view.
        priceView = (PriceView) peopleButton;
        crystalCountTextView = itemView.findViewById(R.id.shop_art_item_crystal_price_text);

        DecimalFormatSymbols symbols = decimalFormater.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormater.setDecimalFormatSymbols(symbols);

        buttonsShowAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.fade_in);
        buttonsHideAnimation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.fade_out);

        SoundPlayer.getPlayer().loadSounds(R.raw.effect_tap, R.raw.effect_artifact);
    }

    public void updateView() {
        updateView(false);
    }

    /**
     * Cancels the progress and any fade and shows the buttons at once, so a row left in the middle
     * of a buy becomes usable again.
     */
    public void reset() {
        buyAutoprogress.reset();
        buttonsContainer.clearAnimation();
        buttonsContainer.setVisibility(View.VISIBLE);
        buyState = ENUM_BUY_STATE_NOT_IN_BUY;
    }

    /**
     * A row counts as in progress whenever its auto-progress controller is not in the canceled
     * state.
     */
    public boolean isInProgress() {
        return !buyAutoprogress.isCanceled();
    }

    // private
    private void updateView(boolean fullUpdate) {
        if (fullUpdate) {
            drawIcon();
            drawText();
        }

        drawBuyButtons();
    }

    private void drawIcon() {
        int iconId = artifact.getIconId();
        iconView.setImageResource(iconId);
    }

    /**
     * A resource id of 0 means no localized string was found, and the internal caption is then
     * shown instead, for the name and the description alike.
     */
    private void drawText() {
        int nameId = artifact.getNameId(itemView.getContext());
        if (nameId == 0){
            nameTextView.setText(artifact.getCaptionInternal());
        }else{
            nameTextView.setText(nameId);
        }

        int descId = artifact.getDescId(itemView.getContext());
        if (descId == 0){
            descTextView.setText(artifact.getCaptionInternal());
        }else{
            descTextView.setText(descId);
        }
    }

    private void drawBuyButtons() {
        // The price and the player's total are both parsed into PeopleStructure values, so
        // compareTo can order them.
        Common.PeopleStructure artifactPrice = Common.parsePeople(artifact.getPeoplePrice(), false);
        Common.PeopleStructure total = Common.parsePeople(Manager.getGameState().getPeopleTotal(), false);

        // A price that parses to null, or whose value and multiplier are both 0, hides the people
        // button.
        if (artifactPrice != null && (artifactPrice.getValue() != 0 || artifactPrice.getMultiplier() != 0)){
            peopleButton.setVisibility(View.VISIBLE);
            priceView.setPeopleStructure(artifactPrice);

            // Restyles only on a change. For example, a total that rises from below the price to
            // at least the price switches to the ready style, and one that drops below switches
            // back.
            if (!isCanBuyForPeople &&
                total.compareTo(artifactPrice) >= 0){

                isCanBuyForPeople = true;
                peopleButton.setBackgroundResource(R.drawable.button_buy_ready);
                priceView.getValueTextView().setTextColor(priceView.getResources().getColor(R.color.text_default));
                priceView.getValueTextView().setBackgroundResource(0);
            }else if (isCanBuyForPeople &&
                total.compareTo(artifactPrice) < 0){

                isCanBuyForPeople = false;
                peopleButton.setBackgroundResource(R.drawable.button_buy_not_yet_ready);
                priceView.getValueTextView().setTextColor(priceView.getResources().getColor(R.color.gray_text_under_online));
                priceView.getValueTextView().setBackgroundResource(0);
            }
        }else{
            peopleButton.setVisibility(View.GONE);
        }

        int starsPrice = artifact.getStarsPrice();
        // A star price of 0 means the artifact cannot be bought with crystals, so its button is
        // hidden.
        if (starsPrice == 0){
            crystalButton.setVisibility(View.GONE);
        }else{
            crystalButton.setVisibility(View.VISIBLE);
            crystalCountTextView.setText(decimalFormater.format(starsPrice));
        }

        // The spacer separates the two buttons, so it is shown only when both are visible.
        if (crystalButton.getVisibility() == View.VISIBLE && peopleButton.getVisibility() == View.VISIBLE){
            space.setVisibility(View.VISIBLE);
        }else{
            space.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects a second buy while one is running, and ignores the tap when the game manager reports
     * too few people. The purchase itself happens later, in onStartHiding.
     */
    private void processBuyPeople() {
        if (buyState != ENUM_BUY_STATE_NOT_IN_BUY)
            return;

        if (!Manager.getGameManager().isEnoughPeoples(artifact.getPeoplePrice())){
            return;
        }

        buyState = ENUM_BUY_STATE_BUY_PEOPLE;
        buyAutoprogress.showAutoProgress();
    }

    private void processBuyCoins() {
        if (buyState != ENUM_BUY_STATE_NOT_IN_BUY)
            return;

        // With too few stars, an alert asks for the shortfall. For example, a price of 50 with 30
        // stars asks for 20. Only the alert's success callback starts the crystal buy.
        if (Manager.getGameState().getStars() < artifact.getStarsPrice()){
            Manager.getAlertsManager().showStarShopAlertWithStarsNeeded(artifact.getStarsPrice() - Manager.getGameState().getStars(), new Block<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    buyState = ENUM_BUY_STATE_BUY_CRYSTAL;
                    buyAutoprogress.showAutoProgress();
                }

                @Override
                public void onFail(Exception exception) {

                }
            });
            return;
        }
        buyState = ENUM_BUY_STATE_BUY_CRYSTAL;
        buyAutoprogress.showAutoProgress();
    }

    // listeners
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter-wide guard keeps a tap on any row from starting a buy while the adapter
            // reports progress.
            if (parent.isInProgress())
                return ;

            SoundPlayer.getPlayer().playSound(R.raw.effect_tap);

            if (v == peopleButton){
                processBuyPeople();

            }else if (v == crystalButton){
                processBuyCoins();
            }
        }
    };


    private AutoProgressViewController.AutoProgressAnimateListener autoprogressListener = new AutoProgressViewController.AutoProgressAnimateListener() {
        @Override
        public void onStartShowing() {
            // The buttons fade out and become invisible while the progress shows, so no further
            // tap can reach them.
            buttonsContainer.clearAnimation();
            buttonsContainer.startAnimation(buttonsHideAnimation);
            buttonsContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onShowed() {

        }

        @Override
        public void onStartHiding() {

            SoundPlayer.getPlayer().playSound(R.raw.effect_artifact);

            buttonsContainer.clearAnimation();
            buttonsContainer.startAnimation(buttonsShowAnimation);
            buttonsContainer.setVisibility(View.VISIBLE);

            // The purchase is made here, as the progress starts hiding, using the currency stored
            // when the buy began. A people purchase is followed by an interstitial ad request.
            // Resetting buyState afterwards allows the next buy.
            switch (buyState) {
                case ENUM_BUY_STATE_BUY_PEOPLE:
                    Manager.getGameManager().buyArtifactByPeople(artifact, null);
                    Manager.getAdsManager().showInterstitialAd(new CancelableBlock<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }

                        @Override
                        public void onFail(Exception exception) {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                case ENUM_BUY_STATE_BUY_CRYSTAL:
                    Manager.getGameManager().buyArtifactByStars(artifact, null);
                    break;
            }

            buyState = ENUM_BUY_STATE_NOT_IN_BUY;
        }

        @Override
        public void onHided() {

        }
    };
}
