/*
 * A LinearLayout that shows a number as formatted text in a child TextView, which it looks up
 * after inflation. setValue wraps the integers in a new Common.PeopleStructure and passes it to
 * setPeopleStructure, which clears the cached value and calls updateView to redraw the text.
 * printExtraSum instead writes a message with two amounts straight into the same TextView. Both
 * text paths need onFinishInflate to have run first, since the TextView reference is null until
 * then.
 */
package com.torromex.rupee.view.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.rupee.Common;
import com.torromex.rupee.R;
import com.torromex.rupee.model.People;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class PriceView extends LinearLayout {

    private TextView valueTextView;
    private static DecimalFormat decimalFormater;
    private Double mCurrentCpsValue;
    private Common.PeopleStructure peopleStructure;

    public TextView getValueTextView() {
        return valueTextView;
    }

    /**
     * The identity check only skips a repeat of the same instance; setValue always builds a new
     * one, so every call through it redraws.
     */
    public void setPeopleStructure(Common.PeopleStructure peopleStructure) {
        if(this.peopleStructure == peopleStructure) return;
        this.peopleStructure = peopleStructure;
        this.mCurrentCpsValue = null;
        updateView();
    }

    /**
     * Set peopleStructure with specified value and a zero multiplier.
     */
    public void setValue(int value){
        setValue(value, 0);
    }

    /**
     * Set peopleStructure with specified value and multiplier.
     */
    public void setValue(int value, int extraOrdersCount){
        setPeopleStructure(new Common.PeopleStructure(value, extraOrdersCount));
    }

    public PriceView(Context context) {
        this(context, null);
    }

    public PriceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PriceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    static {
        // Built once per process from the default locale, with its grouping separator replaced by
        // a space.
        decimalFormater = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        final DecimalFormatSymbols symbols = decimalFormater.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormater.setDecimalFormatSymbols(symbols);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        valueTextView = (TextView) findViewById(R.id.peoples_per_second);
        valueTextView.setVisibility(VISIBLE);

        Common.updateMultiplierLine(getContext());

    }

    private void updateView() {
        if(peopleStructure == null){
            valueTextView.setText("");
            return;
        }
        if(mCurrentCpsValue == null || mCurrentCpsValue.intValue() != peopleStructure.getValue()){
            double print_value = peopleStructure.getValue();

            // A positive multiplier scales the value by a power of ten; for example, value 5 with
            // multiplier 3 prints 5000.0. A zero or negative multiplier prints the raw value.
            if(peopleStructure.getMultiplier() > 0){
                print_value = peopleStructure.getValue() * Math.pow(10, peopleStructure.getMultiplier());
            }
            // The pattern passed to Common.coolPeopleStringWithFormat is chosen by magnitude: 1000
            // and up uses ##0.00, 100 and up uses 000.0000, 10 and up uses 00.00000, and anything
            // smaller uses 0.000000, so 42.0 takes 00.00000. The bitcoin string resource is
            // appended as the unit.
            String headerText = String.format("%s%s", Common.coolPeopleStringWithFormat(new People(print_value), print_value >= 1000.0 ? "##0.00" : print_value >= 100.0 ? "000.0000" : print_value >= 10.0 ? "00.00000" : "0.000000"), getContext().getString(R.string.bitcoin));
            valueTextView.setText(headerText);
            mCurrentCpsValue = peopleStructure.getValue();
        }
    }

    public void printExtraSum(double print_value, double extra_value) {
        String extraText = String.format("%s%s", Common.coolPeopleStringWithFormat(new People(print_value), print_value >= 1000.0 ? "##0.00" : print_value >= 100.0 ? "000.0000" : print_value >= 10.0 ? "00.00000" : "0.000000"), getContext().getString(R.string.bitcoin));
        String plainText = String.format("%s%s", Common.coolPeopleStringWithFormat(new People(extra_value), extra_value >= 1000.0 ? "##0.00" : extra_value >= 100.0 ? "000.0000" : extra_value >= 10.0 ? "00.00000" : "0.000000"), getContext().getString(R.string.bitcoin));
        // Both amounts use the same magnitude-based patterns as updateView and are substituted
        // into the building_not_enough_people_format string, the print value first and then the
        // extra value.
        String headerText = getContext().getString(R.string.building_not_enough_people_format, extraText, plainText);
        valueTextView.setText(headerText);
    }
}
