/*
 * Converts between display price strings and numbers. replacePrice infers a price string's decimal
 * separator, grouping separator and fraction digits, formats a new amount the same way and splices
 * it in place of the old number. getValueFromPriceString strips a price string down to a float,
 * and the private helper supplies the default locale's grouping separator.
 */
package com.torromex.rupee.helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceUtils {
    /**
     * For "$1,234.56" and 9876.5, numbersStr is "1,234.56", ',' becomes the group separator and
     * '.' the fraction separator with two digits, the formatted "9876.50" gains a ',' at index 1,
     * and the result is "$9,876.50".
     */
    public static String replacePrice(String fullPrice, float newPrice) {
        String outputStr = fullPrice.replace('\u00A0', ' ');
        String priceStr = fullPrice.trim();

        String numbersStr = priceStr.replaceAll("[^\\d.,\\s]", "").replace('\u00A0', ' ').trim();
        if (numbersStr.endsWith(".")) {
            numbersStr = numbersStr.substring(0, numbersStr.length() - 1).trim();
        }

        final Pattern delimPattern = Pattern.compile("[.,\\s]");
        final Matcher delimMatcher = delimPattern.matcher(numbersStr);

        // Getting delimiter for fractional part (.00 or ,00)
        String fractionDelim = ".";
        // Group delim
        String groupDelim = "";

        int delimPosition = -1;
        boolean delimiterFound = false;
        // Each match overwrites fractionDelim, so it ends as the last separator, and from the
        // second match on groupDelim keeps the first one.
        while (delimMatcher.find()) {
            if (delimiterFound && groupDelim.isEmpty()) {
                groupDelim = fractionDelim;
            }
            fractionDelim = delimMatcher.group();
            delimPosition = delimMatcher.start();
            delimiterFound = true;
        }

        // A last separator that is whitespace means space grouping with no fraction: "1 234" gets
        // '.' as fraction separator, ' ' as group separator and zero fraction digits.
        if (fractionDelim.equals(" ") || !fractionDelim.isEmpty() && Character.isSpaceChar(fractionDelim.charAt(0))) {
            delimPosition = numbersStr.length() - 1;
            fractionDelim = ".";
            groupDelim = " ";
        }

        // Three or more digits after the last separator mark it as grouping rather than decimal,
        // so "1,000" gets ',' grouping and zero fraction digits.
        if (delimPosition < numbersStr.length() - 3 && delimiterFound) {
            delimPosition = numbersStr.length() - 1;
            groupDelim = fractionDelim;
        }

        // Number of digits after .
        int digitNum = numbersStr.length() - (delimPosition + 1);
        // Without any separator the amount gets no decimals; Locale.ENGLISH makes '.' the decimal
        // point in the formatted output.
        String formatStr = (digitNum >= 0) && delimiterFound ? String.format("%%.%sf", digitNum) : "%.0f";
        String formattedPrice = String.format(Locale.ENGLISH, formatStr, newPrice);

        //decimal separator
        if (formattedPrice.contains(".") && !fractionDelim.equals(".")) {
            formattedPrice = formattedPrice.replace(".", fractionDelim);
            // After swapping the decimal point, grouping falls back to the default locale's
            // separator unless it was '.' or that separator equals the decimal one.
            String defaultGroup = String.valueOf(getDefaultSpaceSeparator());
            if (!groupDelim.equals(".") && !defaultGroup.equals(fractionDelim)) groupDelim = defaultGroup;
        } else if (formattedPrice.contains(",") && !fractionDelim.equals(",")) {
            formattedPrice = formattedPrice.replace(",", fractionDelim);
            if (!groupDelim.equals(",")) groupDelim = String.valueOf(getDefaultSpaceSeparator());
        }

        StringBuilder priceBuilder = new StringBuilder(formattedPrice);
        int index = priceBuilder.indexOf(fractionDelim);
        if (index < 0) index = priceBuilder.length();
        // Walks left from the decimal separator, or from the end, in steps of three and inserts
        // groupDelim while the position stays above zero: "5678" with ' ' becomes "5 678".
        while (index > 0) {
            index -= 3;
            if (index <= 0) continue;
            priceBuilder.insert(index, groupDelim);
        }

        formattedPrice = priceBuilder.toString();
        // Digits split by one whitespace character are joined first, so "1 234" becomes one
        // number, and then the first run of digits, dots or commas is replaced by the new price.
        return outputStr.replaceAll("(\\d)\\s(\\d)", "$1$2").replaceFirst("[\\d.,]{1,}", formattedPrice);
    }

    public static float getValueFromPriceString(String stringPrice) {
        try {
            // U+066B becomes a comma; everything except digits, dots and commas is dropped, as is
            // a run of word characters ending the string with a dot, and runs of two or more
            // separators are removed outright.
            String priceWithClearDelimiters = stringPrice.replace('\u066B', ',')
                    .replaceAll("[^\\d.,]|(\\w*\\.$)", "")
                    .replaceAll("[^\\d,.]++", "")
                    .replaceAll("[.,]{2,}", "");
            // Dots before a final comma are grouping, so "1.234,56" parses as 1234.56.
            if (priceWithClearDelimiters.matches(".+\\.\\d+,\\d+$")) {
                return Float.parseFloat(priceWithClearDelimiters.replaceAll("\\.", "").replaceAll(",", "."));
            }

            // Commas before a final dot are grouping, so "1,234.56" parses as 1234.56.
            if (priceWithClearDelimiters.matches(".+,\\d+\\.\\d+$")) {
                return Float.parseFloat(priceWithClearDelimiters.replaceAll(",", ""));
            }

            // More than two characters after the last comma mean it groups thousands, so "1,000"
            // loses it; the dot check below works the same way, and a remaining comma is read as
            // decimal, so "12,5" yields 12.5.
            if (priceWithClearDelimiters.length() - (priceWithClearDelimiters.lastIndexOf(",") + 1) > 2) {
                priceWithClearDelimiters = priceWithClearDelimiters.replaceAll(",", "");
            }
            if (priceWithClearDelimiters.length() - (priceWithClearDelimiters.lastIndexOf(".") + 1) > 2) {
                priceWithClearDelimiters = priceWithClearDelimiters.replaceAll("\\.", "");
            }
            return Float.parseFloat(priceWithClearDelimiters.replaceAll(",", "."));
        } catch (NumberFormatException e) {
            // An empty or malformed result is rethrown with the input text in the message.
            throw new NumberFormatException(String.format("Can't parse string %s, got %s", stringPrice, e.getMessage()));
        }
    }

    /**
     * Grouping separator of the default locale's number format, for example ',' for English;
     * replacePrice uses it when it swaps the decimal point.
     */
    private static char getDefaultSpaceSeparator() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        return symbols.getGroupingSeparator();
    }
}
