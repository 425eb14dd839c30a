/*
 * Date arithmetic and date formatting helpers built on Calendar and SimpleDateFormat. The
 * arithmetic helpers compute minute and day spans and the first and last millisecond of a day in
 * the default time zone. The formatting helpers take the system "date_format" setting, or the
 * context's date format when that setting is empty, and edit the pattern step by step: separators
 * for some manufacturers, day-of-week removal, unit characters for Chinese-language locales, and
 * the system time format. Each edit calls applyLocalizedPattern on the same SimpleDateFormat, so
 * the order of steps decides the final pattern.
 */
package com.cyrobex.tdlink.mp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

public class DateUtils {

    /**
     * Key of the system setting that holds the user's date pattern.
     */
    public static final String SYSTEM_DATE_TIME_FORMAT = "date_format";

    /**
     * This function is returning absolute minutes between two milliseconds.
     * It wasn't constructed to be able get minutes with "-" sign.
     *
     * @param timeInMillis1 - time in milliseconds
     * @param timeInMillis2 - time in milliseconds
     * @return - absolute minutes value
     */
    public static long minutesBetween(long timeInMillis1, long timeInMillis2) {
        long milis = timeInMillis2 - timeInMillis1;
        Math.abs(milis);
        int _1_min_millis = 60000;

        // Integer division truncates toward zero: 0 and 150000 ms give 2 minutes, in either
        // argument order.
        long ret = Math.abs(milis) / _1_min_millis;

        return ret;
    }

    public static long daysBetween(Date d1, Date d2) {
        // Counts both end days. The same instant gives 1 and a gap of exactly 24 hours gives 2.
        // Partial days truncate, so a gap of 36 hours also gives 2. A day is a fixed 86,400,000 ms
        // here, whatever the calendar says.
        return 1 + (d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000);
    }

    public static long toMillis(int hours, int minutes) {
        // The sum is computed as an int, then widened by the long factor. For example, 1 h 30 min
        // is 90 × 60000 = 5,400,000 ms.
        return (minutes + hours * 60) * 60000L;
    }

    public static Date today() {
        Calendar cal = Calendar.getInstance();
        DateUtils.clearTime(cal);

        return cal.getTime();
    }

    public static String formatDate(Context ctx, Locale l, Date date, boolean showTime, boolean showSec) {
        SimpleDateFormat df = buildDateFormat(ctx, l, date, showTime, showSec);
        return df.format(date);
    }

    public static String formatDateTime(Context ctx, Locale l, Date date, boolean showTime, boolean showSec, boolean noSuffix) {
        SimpleDateFormat sdf = buildDateTimeFormat(ctx, l, date, showTime, showSec, noSuffix);
        return sdf.format(date);
    }

    public static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);

        return cal.getTime();
    }

    /**
     * Returns the epoch milliseconds of local midnight as a decimal string rather than a number.
     */
    public static String startOfDayMillis(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        clearTime(cal);
        return String.valueOf(cal.getTimeInMillis());
    }

    /**
     * Gives 23:59:59.999 of the same local day.
     */
    public static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        setEndOfDay(cal);

        return cal.getTime();
    }

    public static String endOfDayMillis(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        setEndOfDay(cal);

        return String.valueOf(cal.getTimeInMillis());
    }

    /**
     * Finds whether the system short date format puts the month or the day first and keeps only
     * those two fields. For a system pattern "dd/MM/yyyy", the month begins at index 3 and the day
     * at index 0, so the result uses "dd/MM".
     */
    public static String formatShortDate(Context ctx, Date date) {
        SimpleDateFormat sdf = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(ctx);
        StringBuffer sBuffer = new StringBuffer();
        FieldPosition firstPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
        FieldPosition secondPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

        sdf.format(date, sBuffer, firstPos);
        // Clearing the buffer makes the second field position count from index 0 as well. Without
        // it, the day index would be shifted by the length of the first output.
        sBuffer.delete(0, sBuffer.length());
        sdf.format(date, sBuffer, secondPos);

        // day first if the month comes after the day in the system format
        String pattern;
        if (firstPos.getBeginIndex() > secondPos.getBeginIndex()) {
            pattern = "dd/MM";
        } else {
            pattern = "MM/dd";
        }

        // applyPattern changes the instance returned by getDateFormat itself, not a copy.
        sdf.applyPattern(pattern);

        return sdf.format(date);
    }

    /**
     * Builds the date pattern used by formatDate. When showTime is set, the system time pattern is
     * appended after a space. When showSec is also set, ":ss" follows the minutes, so "h:mm a"
     * becomes "h:mm:ss a".
     */
    private static SimpleDateFormat buildDateFormat(Context ctx, Locale l, Date date, boolean showTime, boolean showSec) {
        ContentResolver cv = ctx.getContentResolver();
        String pattern;
        SimpleDateFormat sdf;
        pattern = Settings.System.getString(cv, SYSTEM_DATE_TIME_FORMAT);
        if (TextUtils.isEmpty(pattern)) {
            sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);
            pattern = sdf.toLocalizedPattern();
        } else {
            sdf = new SimpleDateFormat(pattern, l);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

        // Samsung and Sony: use "/" instead of "-"
        if (manufacturer.contains("samsung")) {
            // The assignment inside the call keeps pattern in step with the applied pattern, so
            // the later contains() checks see the "/" form.
            sdf.applyLocalizedPattern(pattern = pattern.replace("-", "/"));
        } else if (manufacturer.contains("sony")) {
            sdf.applyLocalizedPattern(pattern = pattern.replace("-", "/"));
        }

        // Remove day of week
        if (pattern.contains(", EE")) {
            // Each removal edits pattern, which is not reassigned. If both forms are present, the
            // second applyLocalizedPattern starts again from pattern and replaces the result of
            // the first.
            sdf.applyLocalizedPattern(pattern.replace(", EE", ""));
        }

        if (pattern.contains("EE, ")) {
            sdf.applyLocalizedPattern(pattern.replace("EE, ", ""));
        }

        // Chosen by country here, while the other builders test the language. It takes the single
        // character that follows the year, month and day fields in the locale's full date format
        // and puts it after yyyy, after a shortened M, and after each run of d.
        if (pattern.contains("MMM") && l.getCountry().equals(Locale.TAIWAN.getCountry())) {
            SimpleDateFormat temp = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, l);
            StringBuffer sBuffer = new StringBuffer();
            FieldPosition yearPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            FieldPosition monthPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            FieldPosition dayPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

            // Each call formats the whole date into the cleared buffer, so all three positions
            // refer to the final buffer contents.
            temp.format(date, sBuffer, yearPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, monthPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, dayPos);

            // substring throws if a field ends the full formatted string, since no character
            // follows it.
            String ch_year   = sBuffer.substring(yearPos.getEndIndex(), yearPos.getEndIndex() + 1);
            String ch_month  = sBuffer.substring(monthPos.getEndIndex(), monthPos.getEndIndex() + 1);
            String ch_day    = sBuffer.substring(dayPos.getEndIndex(), dayPos.getEndIndex() + 1);
            sdf.applyLocalizedPattern(sdf.toLocalizedPattern().replace("yyyy", "yyyy"+ch_year).replace("MMM", "M"+ch_month).replaceAll("d+", "$0" + Matcher.quoteReplacement(ch_day)));
        }

        if (showTime) {
            SimpleDateFormat timePattern = getTimeFormat(ctx);
            if (showSec) {
                String timePat = timePattern.toLocalizedPattern();
                timePat = timePat.replace("mm", "mm:ss");
                timePattern.applyLocalizedPattern(timePat);
            }
            sdf.applyLocalizedPattern(sdf.toLocalizedPattern() + " " + timePattern.toLocalizedPattern());
        }

        return sdf;
    }

    /**
     * Same steps as buildDateFormat, except that noSuffix removes a leading year and its separator
     * before the SimpleDateFormat is built.
     */
    private static SimpleDateFormat buildDateTimeFormat(Context ctx, Locale l, Date date,
                                                        boolean showTime, boolean showSec, boolean noSuffix) {
        ContentResolver cv = ctx.getContentResolver();
        String pattern;
        SimpleDateFormat sdf;
        // When the setting is non-empty, sdf is first assigned after the year removal below.
        pattern = Settings.System.getString(cv, SYSTEM_DATE_TIME_FORMAT);
        if (TextUtils.isEmpty(pattern)) {
            sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);
            pattern = sdf.toLocalizedPattern();
        }

        // Remove the year part
        if ( noSuffix ) {
            // The four-digit forms are tested before "y-" and "y/". Once "yyyy-" is gone, the
            // shorter test no longer matches, so "yyyy-MM-dd" becomes "MM-dd" and not "yyyMM-dd".
            // A trailing year such as "MM/dd/yyyy" matches none of these and stays.
            if (pattern.contains("yyyy/")){
                pattern = pattern.replace("yyyy/", "");
            }
            if (pattern.contains("yyyy-")){
                pattern = pattern.replace("yyyy-", "");
            }
            if (pattern.contains("y-")){
                pattern = pattern.replace("y-", "");
            }
            if (pattern.contains("y/")){
                pattern = pattern.replace("y/", "");
            }
        }

        // Only an empty pattern falls back to the context format here. Any other pattern,
        // including one read from the context format above, is parsed again as a pattern for
        // locale l.
        if (TextUtils.isEmpty(pattern)) {
            sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);
            pattern = sdf.toLocalizedPattern();
        } else {
            sdf = new SimpleDateFormat(pattern, l);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

        // Samsung and Sony: use "/" instead of "-"
        if (manufacturer.contains("samsung")) {
            sdf.applyLocalizedPattern(pattern = pattern.replace("-", "/"));
        } else if (manufacturer.contains("sony")) {
            sdf.applyLocalizedPattern(pattern = pattern.replace("-", "/"));
        }

        // Remove day of week
        if (pattern.contains(", EE")) {
            sdf.applyLocalizedPattern(pattern.replace(", EE", ""));
        }

        if (pattern.contains("EE, ")) {
            sdf.applyLocalizedPattern(pattern.replace("EE, ", ""));
        }

        if (pattern.contains("MMM") && l.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            SimpleDateFormat temp = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, l);
            StringBuffer sBuffer = new StringBuffer();
            FieldPosition yearPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            FieldPosition monthPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            FieldPosition dayPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

            temp.format(date, sBuffer, yearPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, monthPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, dayPos);

            String ch_year   = sBuffer.substring(yearPos.getEndIndex(), yearPos.getEndIndex() + 1);
            String ch_month  = sBuffer.substring(monthPos.getEndIndex(), monthPos.getEndIndex() + 1);
            String ch_day    = sBuffer.substring(dayPos.getEndIndex(), dayPos.getEndIndex() + 1);
            // Appends the unit character after each run of d, because replaceAll works on the
            // regex d+ with $0. quoteReplacement keeps a $ or a backslash in that character
            // literal.
            sdf.applyLocalizedPattern(sdf.toLocalizedPattern().replace("yyyy", "yyyy"+ch_year).replace("MMM", "M"+ch_month).replaceAll("d+", "$0" + Matcher.quoteReplacement(ch_day)));
        }

        if (showTime) {
            SimpleDateFormat timePattern = getTimeFormat(ctx);
            if (showSec) {
                String timePat = timePattern.toLocalizedPattern();
                timePat = timePat.replace("mm", "mm:ss");
                timePattern.applyLocalizedPattern(timePat);
            }
            sdf.applyLocalizedPattern(sdf.toLocalizedPattern() + " " + timePattern.toLocalizedPattern());
        }
        return sdf;
    }

    /**
     * Follows the device's 12- or 24-hour setting through the context.
     */
    private static SimpleDateFormat getTimeFormat(Context ctx) {
        return (SimpleDateFormat) DateFormat.getTimeFormat(ctx);
    }


    /**
     * Goes through the same pattern steps as the other builders, but the last step replaces the
     * whole pattern with the system time pattern.
     */
    public static SimpleDateFormat buildLocalizedDateFormat(Context ctx, Locale l, Date date) {
        ContentResolver cv = ctx.getContentResolver();
        String pattern;
        SimpleDateFormat sdf;
        pattern = Settings.System.getString(cv, SYSTEM_DATE_TIME_FORMAT);
        if (TextUtils.isEmpty(pattern)) {
            sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);
            pattern = sdf.toLocalizedPattern();
        } else {
            sdf = new SimpleDateFormat(pattern, l);
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

        // Samsung and Sony: use "/" instead of "-"
        if (manufacturer.contains("samsung")) {
            sdf.applyLocalizedPattern(pattern.replace("-", "/"));
        } else if (manufacturer.contains("sony")) {
            sdf.applyLocalizedPattern(pattern.replace("-", "/"));
        }

        // Remove day of week
        if (pattern.contains(", EE")) {
            sdf.applyLocalizedPattern(pattern.replace(", EE", ""));
        }

        if (pattern.contains("EE, ")) {
            sdf.applyLocalizedPattern(pattern.replace("EE, ", ""));
        }

        if (pattern.contains("MMM") && l.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            SimpleDateFormat temp = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, l);
            StringBuffer sBuffer = new StringBuffer();
            FieldPosition yearPos = new FieldPosition(java.text.DateFormat.YEAR_FIELD);
            FieldPosition monthPos = new FieldPosition(java.text.DateFormat.MONTH_FIELD);
            FieldPosition dayPos = new FieldPosition(java.text.DateFormat.DATE_FIELD);

            temp.format(date, sBuffer, yearPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, monthPos);
            sBuffer.delete(0, sBuffer.length());
            temp.format(date, sBuffer, dayPos);

            String ch_year   = sBuffer.substring(yearPos.getEndIndex(), yearPos.getEndIndex() + 1);
            String ch_month  = sBuffer.substring(monthPos.getEndIndex(), monthPos.getEndIndex() + 1);
            String ch_day    = sBuffer.substring(dayPos.getEndIndex(), dayPos.getEndIndex() + 1);
            // Here plain replace puts the unit character after every single d, not after each run
            // of d.
            sdf.applyLocalizedPattern(sdf.toLocalizedPattern().replace("yyyy", "yyyy"+ch_year).replace("MMM", "M"+ch_month).replace("d", "d"+ch_day));
        }

        // The final pattern is the system time pattern alone
        SimpleDateFormat timePattern = getTimeFormat(ctx);

        // So formatLocalizedDate returns only the time of day, and the date argument affects
        // nothing but the intermediate Chinese-locale step.
        sdf.applyLocalizedPattern(timePattern.toLocalizedPattern());
        return sdf;
    }

    public static String formatLocalizedDate(Context ctx, Locale l, Date date) {
        SimpleDateFormat df = buildLocalizedDateFormat(ctx, l, date);
        return df.format(date);
    }

    private static void setEndOfDay(Calendar cal) {
        // Field sets are applied in the Calendar's default time zone when getTime or
        // getTimeInMillis is next called.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    public static void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
