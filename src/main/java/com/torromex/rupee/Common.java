package com.torromex.rupee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.IntentService;
import com.torromex.rupee.model.People;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's event bus (local broadcasts, relayed through IntentService) and the "cool" number
 * strings.
 *
 * A cool string divides the amount by 1000 while it is at least 1000 and puts the multiplier of
 * the steps after the number: 1234.5 with "##0.00" gives "1.23K", 5e9 gives "5.00B". The pattern
 * formats what is left (below 1000), and digits past the pattern are cut, not rounded up, so an
 * amount is never shown as more than it is. Numbers use the locale's decimal separator, a space
 * between digit groups ("1 200") and Latin digits; parseCoolDoubleString reads all of these back.
 */
public final class Common {

    /**
     * One multiplier per step of 1000, from none up to 10^33. Past the last one the number grows.
     */
    private static final String[] MULTIPLIERS = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"};

    /**
     * Below this the main format writes the whole number, grouped: "123 456".
     */
    private static final double MAIN_FORMAT_PLAIN_LIMIT = 1000000;

    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    /**
     * The value of a PeopleStructure stays below this (it fits an int); greater orders go into the
     * multiplier.
     */
    private static final double PEOPLE_VALUE_LIMIT = 1e9;

    private static volatile DecimalFormatSymbols symbols = symbolsFor(Locale.getDefault());

    private Common() {
    }

    /**
     * An amount split into a value and a number of extra orders of ten: value 5 with multiplier 3
     * is 5000.
     */
    public static class PeopleStructure implements Comparable<PeopleStructure> {
        private final double value;
        private final int multiplier;

        public PeopleStructure(double value, int multiplier) {
            this.value = value;
            this.multiplier = multiplier;
        }

        public double getValue() {
            return value;
        }

        public int getMultiplier() {
            return multiplier;
        }

        /**
         * Compares the amounts (value × 10^multiplier), whatever the split.
         */
        @Override
        public int compareTo(PeopleStructure other) {
            return amount().compareTo(other.amount());
        }

        private BigDecimal amount() {
            return BigDecimal.valueOf(value).scaleByPowerOfTen(multiplier);
        }
    }

    // Event bus

    public static void sendIntent(String name) {
        sendIntent(name, null);
    }

    /**
     * Subscribers of the action name receive it, with the extras, on the main thread, later.
     */
    public static void sendIntent(String name, Bundle extras) {
        IntentService.sendIntent(name, extras);
    }

    /**
     * One receiver may be subscribed to several actions; unsubcribeFromIntent drops all of them.
     */
    public static void subscribeToIntent(String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ClickerCoreApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * A receiver that isn't subscribed is ignored.
     */
    public static void unsubcribeFromIntent(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ClickerCoreApplication.getContext()).unregisterReceiver(receiver);
    }

    // Numbers

    /**
     * Takes the number symbols of the cool strings from the context's locale. The number views
     * call it when they are inflated.
     */
    public static void updateMultiplierLine(Context context) {
        symbols = symbolsFor(context.getResources().getConfiguration().getLocales().get(0));
    }

    public static PeopleStructure parsePeople(People people, boolean wholeValue) {
        return parsePeople(people.getValue(), wholeValue);
    }

    /**
     * Moves orders of ten into the multiplier until the value is below 10^9: 1.5e12 gives value
     * 150 000 000 with multiplier 4. With wholeValue the value's fraction is cut off.
     */
    public static PeopleStructure parsePeople(double value, boolean wholeValue) {
        int multiplier = 0;
        while (Math.abs(value) >= PEOPLE_VALUE_LIMIT && !Double.isInfinite(value)) {
            value /= 10;
            multiplier++;
        }
        if (wholeValue) {
            value = (long) value;
        }
        return new PeopleStructure(value, multiplier);
    }

    /**
     * format is a DecimalFormat pattern for the number below 1000, e.g. "##0.00" or "+#.# "; the
     * multiplier goes right after the digits.
     */
    public static String coolPeopleStringWithFormat(People people, String format) {
        return coolDoubleValueStringWithFormat(people.getValue(), format);
    }

    /**
     * Up to six decimals, without trailing zeros: "0.000125", "1.5K".
     */
    public static String coolPeopleStringWithoutFormat(People people) {
        return coolDoubleValueStringWithFormat(people.getValue(), "0.######");
    }

    /**
     * The city panel's counters. Below a million the whole number, grouped, with decimals up to
     * seven digits in all ("1 200", "12.3456", "0.000125"); from a million on, "##0.00" with the
     * multiplier ("1.23M").
     */
    public static String coolPeopleStringMainFormat(People people) {
        double value = people.getValue();
        if (Math.abs(value) >= MAIN_FORMAT_PLAIN_LIMIT) {
            return coolDoubleValueStringWithFormat(value, "##0.00");
        }

        int integerDigits = Math.abs(value) < 1 ? 0 : (int) Math.log10(Math.abs(value)) + 1;
        DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
        decimalFormat.setMaximumFractionDigits(Math.max(0, 6 - integerDigits));
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        return decimalFormat.format(BigDecimal.valueOf(value));
    }

    public static String coolDoubleValueStringWithFormat(double value, String format) {
        DecimalFormat decimalFormat = new DecimalFormat(format, symbols);
        if (Double.isNaN(value) || Double.isInfinite(value)) return decimalFormat.format(value);

        // In decimal, so that cutting digits off 0.3 gives 0.3 and not 0.2999.
        BigDecimal number = BigDecimal.valueOf(value);
        int step = 0;
        while (number.abs().compareTo(THOUSAND) >= 0 && step < MULTIPLIERS.length - 1) {
            number = number.movePointLeft(3);
            step++;
        }

        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        decimalFormat.setPositiveSuffix(MULTIPLIERS[step] + decimalFormat.getPositiveSuffix());
        decimalFormat.setNegativeSuffix(MULTIPLIERS[step] + decimalFormat.getNegativeSuffix());
        return decimalFormat.format(number);
    }

    /**
     * Reads a cool string or a plain number, as the config gives them: "15", "1.5", "1,5", "1 200",
     * "+1.5K", "2.25 M" (the multiplier in any case). A null, empty or malformed string gives 0.
     */
    public static double parseCoolDoubleString(String string) {
        if (string == null) return 0;

        String text = string.replaceAll("[\\s\\u00A0\\u202F]", "");
        int end = text.length();
        while (end > 0 && Character.isLetter(text.charAt(end - 1))) {
            end--;
        }

        int step = 0;
        String multiplier = text.substring(end);
        if (!multiplier.isEmpty()) {
            step = -1;
            for (int i = 1; i < MULTIPLIERS.length; i++) {
                if (MULTIPLIERS[i].equalsIgnoreCase(multiplier)) {
                    step = i;
                }
            }
            if (step < 0) return 0;
        }

        String number = text.substring(0, end).replace(symbols.getDecimalSeparator(), '.').replace(',', '.');
        try {
            return Double.parseDouble(number) * Math.pow(1000, step);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The entries of json whose values are of the given type. Numbers are read as Double for
     * Double.class, and any value is read as its string for String.class. A null json gives an
     * empty map.
     */
    public static <T> Map<String, T> getMapFromJSONObject(JSONObject json, Class<T> type) {
        Map<String, T> map = new LinkedHashMap<>();
        if (json == null) return map;

        for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) continue;

            if (type == Double.class) {
                double number = json.optDouble(key);
                if (Double.isNaN(number)) continue;
                value = number;
            } else if (type == String.class) {
                value = String.valueOf(value);
            }

            if (type.isInstance(value)) {
                map.put(key, type.cast(value));
            }
        }
        return map;
    }

    private static DecimalFormatSymbols symbolsFor(Locale locale) {
        DecimalFormatSymbols localeSymbols = DecimalFormatSymbols.getInstance(locale);
        localeSymbols.setGroupingSeparator(' ');
        localeSymbols.setZeroDigit('0');
        return localeSymbols;
    }
}
