/*
 * Keeps four shared formatters, all in UTC, behind a singleton created on first use, and splits a
 * millisecond interval into units. diffFromTo divides down to cumulative totals for each unit.
 * DateDiff then reduces those totals to the remainder inside the next larger unit, for clock-style
 * display.
 */
package com.torromex.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final long SECOND_IN_MINUTE = 60;
    private static final long HOUR_IN_DAY = 24;
    private static final long DAY_IN_WEEK = 7;
    /**
     * A month is counted as four weeks, which is 28 days, so a 30-day span gives totalMonths 1,
     * weeks 0 and days 2.
     */
    private static final long WEEK_IN_MONTH = 4;
    private static final long MONTH_IN_YEAR = 12;
    /**
     * Minutes per hour equals seconds per minute; both are 60.
     */
    private static final long MINUTE_IN_HOUR = SECOND_IN_MINUTE;
    private static final long MILLISECOND_IN_SECOND = 1000;
    private static DateUtils INSTANCE;

    /**
     * In UTC these formatters can also render a duration in milliseconds: smallTime formats 90000
     * ms as 01:30.
     */
    private SimpleDateFormat standart;
    private SimpleDateFormat extended;
    private SimpleDateFormat onlyDate;
    private SimpleDateFormat smallTime;

    private DateUtils() {
        standart = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        standart.setTimeZone(TimeZone.getTimeZone("UTC"));
        extended = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        extended.setTimeZone(TimeZone.getTimeZone("UTC"));
        onlyDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        onlyDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        smallTime = new SimpleDateFormat("mm:ss", Locale.getDefault());
        smallTime.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SimpleDateFormat getStandart() {
        return standart;
    }

    public SimpleDateFormat getExtended() {
        return extended;
    }

    public SimpleDateFormat getOnlyDate() {
        return onlyDate;
    }

    public SimpleDateFormat getSmallTime() {
        return smallTime;
    }

    /**
     * Built on the first call; later calls return the same instance and its formatters.
     */
    public static DateUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DateUtils();
        }
        return INSTANCE;
    }

    public static DateDiff diffFromTo(long fromMillis, long toMillis) {
        // A reversed range yields ZERO rather than negative counts.
        if (fromMillis > toMillis) {
            return DateDiff.ZERO;
        }
        long millis = toMillis - fromMillis;
        // Each step truncates toward zero: 3725000 ms gives 3725 s, 62 min, 1 h and 0 days.
        long seconds = millis / MILLISECOND_IN_SECOND;
        long minutes = seconds / SECOND_IN_MINUTE;
        long hours = minutes / MINUTE_IN_HOUR;
        long days = hours / HOUR_IN_DAY;
        long weeks = days / DAY_IN_WEEK;
        long months = weeks / WEEK_IN_MONTH;
        return new DateDiff(months, weeks, days, hours, minutes, seconds);
    }


    public static class DateDiff {

        public static final DateDiff ZERO = new DateDiff(0, 0, 0, 0, 0, 0);

        public final long totalMonths;
        public final long totalWeeks;
        public final long totalDays;
        public final long totalHours;
        public final long totalMinutes;
        public final long totalSeconds;

        public final int years;
        public final int months;
        public final int weeks;
        public final int days;
        public final int hours;
        public final int minutes;
        public final int seconds;

        DateDiff(long totalMonths, long totalWeeks, long totalDays, long totalHours,
                 long totalMinutes, long totalSeconds) {
            this.totalMonths = totalMonths;
            this.totalWeeks = totalWeeks;
            this.totalDays = totalDays;
            this.totalHours = totalHours;
            this.totalMinutes = totalMinutes;
            this.totalSeconds = totalSeconds;

            // Years come only from totalMonths, so 12 months of 28 days each, which is 336 days,
            // count as one year.
            int totalYears = (int) (totalMonths / MONTH_IN_YEAR);
            this.years = totalYears < 0 ? 0 : totalYears;
            // Each field is the remainder within the next larger unit: 3725 total seconds gives
            // hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5.
            this.months = (int) (totalMonths % MONTH_IN_YEAR);
            this.weeks = (int) (totalWeeks % WEEK_IN_MONTH);
            this.days = (int) (totalDays % DAY_IN_WEEK);
            this.hours = (int) (totalHours % HOUR_IN_DAY);
            this.minutes = (int) (totalMinutes % MINUTE_IN_HOUR);
            this.seconds = (int) (totalSeconds % SECOND_IN_MINUTE);
        }

        public String toHMSString() {
            // Hours wrap at 24 and days are dropped, so a 25-hour span prints 01:00:00;
            // Locale.ENGLISH keeps the digits ASCII.
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }
}
