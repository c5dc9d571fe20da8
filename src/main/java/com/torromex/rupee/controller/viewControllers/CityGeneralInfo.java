/*
 * Shows a city's total people, people per second and stars, and tints the per-second text by
 * whichever bonus is active. The texts refresh on setCity and on actions received between
 * resumeUpdates and stopUpdates, which subscribe and unsubscribe through Common. Each count update
 * returns early while no city is set. updateBonusAppearance reads only the global game state and
 * runs only on its action.
 */
package com.torromex.rupee.controller.viewControllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.City;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class CityGeneralInfo extends RelativeLayout {

    private TextView mCrystalTextView;
    private TextView totalPeoples;
    private TextView peoplePerSecond;

    /**
     * init changes this formatter's grouping separator to a space, so a grouped 1234567 prints as
     * "1 234 567".
     */
    private DecimalFormat decimalFormater = (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());
    private City city;



    // All broadcast event
    private BroadcastReceiver mAllMessagesBroadcastReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action maps to one update. The bonus case falls through into default, which
            // does nothing.
            switch (intent.getAction()) {
                case "ui_people_per_second_updated":
                    updateGrowth();
                    break;
                case "ui_people_total_updated":
                    updateTotalCount();
                    break;
                case "ui_stars_updated":
                    updateStars();
                    break;
                case "ui_bonus_active_changed":
                    updateBonusAppearance();
                default:
                    break;
            }
        }
    };


    public CityGeneralInfo(Context context) {
        super(context);
        init();
    }

    public CityGeneralInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CityGeneralInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor; the field initializer has already created the formatter by
     * then.
     */
    private void init(){
        DecimalFormatSymbols formatSymbols = decimalFormater.getDecimalFormatSymbols();
        formatSymbols.setGroupingSeparator(' ');
        decimalFormater.setDecimalFormatSymbols(formatSymbols);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The editor preview skips view lookup and game state.
        if(isInEditMode()){
            return;
        }

        mCrystalTextView = (TextView) findViewById(R.id.layout_city_info_panel_crystal_text);
        totalPeoples = (TextView) findViewById(R.id.total_peoples);
        peoplePerSecond = (TextView) findViewById(R.id.peoples_per_second);

        // These return without effect while city is still null.
        updateStars();
        updateGrowth();

        Common.updateMultiplierLine(getContext());

    }

    private void updateTotalCount() {

        if(city == null){
            return;
        }

        // The currency sign ¤ is appended straight after the formatted count.
        totalPeoples.setText(
                String.format("%s¤",
                        Common.coolPeopleStringMainFormat(
                                city.getPeopleTotal()
                        )
                )
        );

    }

    private void updateGrowth() {

        if(city == null){
            return;
        }

        // The per-second text is the formatted count, then ¤, then the pps string, with no spaces
        // between.
        peoplePerSecond.setText(
                String.format("%s¤%s",
                        Common.coolPeopleStringMainFormat(
                                city.getPeoplePerSecond()
                        ),
                        getContext().getString(R.string.pps)
                )
        );




    }

    private void updateStars() {

        if(city == null){
            return;
        }

        mCrystalTextView.setText(
                Common.coolDoubleValueStringWithFormat(
                        city.getStars(),
                        "0.#"
                )
        );
    }

    /**
     * Only the first active bonus counts, in the order x7, x3, hash x2, x4, x8, and with none
     * active the color is default_pps. E.g. with x3 and hash x8 both active, the text turns
     * bonus_blue.
     */
    private void updateBonusAppearance(){

        int color = ContextCompat.getColor(getContext(), R.color.default_pps);
        if (Manager.getGameState().isBonusX7Active()) {
            color = ContextCompat.getColor(getContext(), R.color.bonus_red);
        } else if (Manager.getGameState().isBonusX3Active()) {
            color = ContextCompat.getColor(getContext(), R.color.bonus_blue);
        } else if (Manager.getGameState().isHashBonusX2Active()) {
            color = ContextCompat.getColor(getContext(), R.color.bonus_green);
        } else if ( Manager.getGameState().isHashBonusX4Active()){
            color = ContextCompat.getColor(getContext(), R.color.bonus_light_blue);
        } else if ( Manager.getGameState().isHashBonusX8Active()){
            color = ContextCompat.getColor(getContext(), R.color.bonus_pink);
        }

        peoplePerSecond.setTextColor(color);
    }

    /**
     * Pair with stopUpdates, which removes this receiver from all four actions in one call.
     */
    public void resumeUpdates() {
        Common.subscribeToIntent("ui_people_total_updated", mAllMessagesBroadcastReciever);
        Common.subscribeToIntent("ui_people_per_second_updated", mAllMessagesBroadcastReciever);
        Common.subscribeToIntent("ui_stars_updated", mAllMessagesBroadcastReciever);
        Common.subscribeToIntent("ui_bonus_active_changed", mAllMessagesBroadcastReciever);
    }

    public void stopUpdates() {
        Common.unsubcribeFromIntent(mAllMessagesBroadcastReciever);
    }


    private void updateAll(){
        updateTotalCount();
        updateGrowth();
        updateStars();
    }

    /**
     * Refreshes the three texts at once; the bonus color waits for its own action.
     */
    public void setCity(City city){
        this.city = city;
        updateAll();
    }
}
