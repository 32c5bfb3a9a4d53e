/*
 * Static helpers that turn Date values and timestamp strings into the labels shown in chat lists
 * and timelines, and parse server timestamps back into Date. Formatting goes through shared static
 * SimpleDateFormat instances in Locale.US. filterSdf is pinned to UTC in the static block while
 * the others use the device's default time zone, so a UTC string read by getDateTimeMultichannel
 * prints in local time. Day-level checks compare formatted day strings or Calendar fields rather
 * than raw milliseconds. Parse failures are caught and logged, and yield null, false or the
 * current time depending on the method.
 */
package com.lordera.agent.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MulticahnnelDateUtils {

    /**
     * HH is 24-hour time, hh with a is 12-hour time with AM or PM, and MMMM is the full month
     * name; Locale.US keeps day and month names in English whatever the device language is.
     */
    private static final DateFormat fullDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
    private static final DateFormat datesFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    private static final DateFormat dateTimeStringFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateFormat timeDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    private static final DateFormat oldSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final DateFormat appRatingsSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final DateFormat newSdf = new SimpleDateFormat("MMM d yyyy, hh:mm:ss a", Locale.US);
    private static final DateFormat day = new SimpleDateFormat("dd", Locale.US);
    private static final DateFormat month = new SimpleDateFormat("MM", Locale.US);
    private static final DateFormat years = new SimpleDateFormat("yyyy", Locale.US);
    private static final DateFormat timeSdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final DateFormat filterSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private static final DateFormat timeFromDate = new SimpleDateFormat("HH:mm", Locale.US);
    private static final DateFormat dateFromDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final DateFormat dateMultichannel = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final SimpleDateFormat dateCbpWa = new SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.US);
    /**
     * The pattern begins with a space, so every string it formats starts with one.
     */
    private static final SimpleDateFormat dateCustomerWindow = new SimpleDateFormat(" MMMM dd, yyyy", Locale.US);
    public static final int DATE_BEFORE = 0;
    public static final int DATE_TODAY = 1;
    public static final int DATE_YESTERDAY = 2;
    public static final int DATE_NOT_SET = 3;


    public static String toFullDate(Date date) {
        return fullDateFormat.format(date);
    }

    static {
        // filterSdf's Z is a quoted literal, not a zone field, so this setting is what makes its
        // strings read and write as UTC.
        filterSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    public static String getLastMessageTimestamp(Date date, boolean isCustomer) {
        if (date != null) {
            Calendar today = Calendar.getInstance(Locale.US);
            Calendar given = Calendar.getInstance(Locale.US);
            given.setTime(date);
            // The same calendar day is detected by equal dd/MM/yyyy strings in the default zone,
            // not by a 24-hour window, so 23:59 one day and 00:01 the next count as different
            // days.
            String dateToday = getDateStringFromDate(today.getTime());
            String dateGiven = getDateStringFromDate(given.getTime());
            if (dateToday.equals(dateGiven)) {
                // Customers get the HH:mm time, everyone else the word Today.
                if (isCustomer) {
                    return getTimeStringFromDate(date);
                } else {
                    return "Today";
                }
            }
            // Calendar.add rolls over month and year, so on the first of a month this finds the
            // last day of the previous month.
            Calendar dayBefore = Calendar.getInstance(Locale.US);
            dayBefore.add(Calendar.DAY_OF_MONTH, -1);
            if (getDateStringFromDate(dayBefore.getTime()).equals(dateGiven)) {
                return "Yesterday";
            } else {
                // Older dates and future dates both fall through to dd/MM/yyyy.
                return getDateStringFromDate(date);
            }
        } else {
            // A null date returns null rather than throwing.
            return null;
        }
    }

    /**
     * 24-hour HH:mm, for example 14:05 rather than 02:05 PM.
     */
    public static String getTimeStringFromDate(Date date) {
        return timeFromDate.format(date);
    }

    private static String getDateStringFromDate(Date date) {
        return dateFromDate.format(date);
    }

    /**
     * Produces dd/MM/yyyy, HH:mm.
     */
    public static String getDateStringMulhichanelFromDate(Date date) {
        String date_ = dateMultichannel.format(date);
        String time = getTimeStringFromDate(date);
        return date_ + ", " + time;
    }

    /**
     * Uses the three-letter month from getDayMountYear, giving the day digits, Mar, the year, then
     * ", at 14:05".
     */
    public static String getDateStringMulhichanelRedownload(Date date) {
        String date_ = getDayMountYear(date, false);
        String time = getTimeStringFromDate(date);
        return date_ + ", at " + time;
    }


    /**
     * Returns the shared instance itself, so a caller changing its time zone or leniency changes
     * it for every other user.
     */
    public static DateFormat getOldSdf() {
        return oldSdf;
    }

    /**
     * 12-hour time with seconds and AM or PM after a short month name.
     */
    public static String getNewSdf(Date date) {
        return newSdf.format(date);
    }

    /**
     * Returns the day, the full month name from getDayMonth and the year; the time of day is not
     * part of the result.
     */
    public static String getDateStringFromDateTimeline(Date date) {
        String date_ = getDayMonth(date, true);
        String year_ = years.format(date);
        String time = getTimeStringFromDate(date);

        return date_ + " " + year_;
    }

    /**
     * Maps month digits to English names by hand: true gives the full name, false the three-letter
     * form, and May is identical in both.
     */
    private static String getDayMountYear(Date date, boolean showMonthInWords) {
        String result;
        String date_ = day.format(date);
        String month_ = month.format(date);
        String year_ = years.format(date);


        switch (month_) {
            case "01":
                month_ = showMonthInWords ? "January" : "Jan";
                break;
            case "02":
                month_ = showMonthInWords ? "February" : "Feb";
                break;
            case "03":
                month_ = showMonthInWords ? "March" : "Mar";
                break;
            case "04":
                month_ = showMonthInWords ? "April" : "Apr";
                break;
            case "05":
                month_ = "May";
                break;
            case "06":
                month_ = showMonthInWords ? "June" : "Jun";
                break;
            case "07":
                month_ = showMonthInWords ? "July" : "Jul";
                break;
            case "08":
                month_ = showMonthInWords ? "August" : "Aug";
                break;
            case "09":
                month_ = showMonthInWords ? "September" : "Sep";
                break;
            case "10":
                month_ = showMonthInWords ? "October" : "Oct";
                break;
            case "11":
                month_ = showMonthInWords ? "November" : "Nov";
                break;
            case "12":
                month_ = showMonthInWords ? "December" : "Dec";
                break;
            // Reached only if the month string falls outside 01 to 12, which leaves an empty month
            // between the two spaces.
            default:
                month_ = "";
                break;
        }

        return date_ + " " + month_ + " " + year_;
    }

    /**
     * Same month mapping without the year; 09 with true gives the day digits followed by
     * September.
     */
    private static String getDayMonth(Date date, boolean showMonthInWords) {
        String date_ = day.format(date);
        String month_ = month.format(date);

        switch (month_) {
            case "01":
                month_ = showMonthInWords ? "January" : "Jan";
                break;
            case "02":
                month_ = showMonthInWords ? "February" : "Feb";
                break;
            case "03":
                month_ = showMonthInWords ? "March" : "Mar";
                break;
            case "04":
                month_ = showMonthInWords ? "April" : "Apr";
                break;
            case "05":
                month_ = "May";
                break;
            case "06":
                month_ = showMonthInWords ? "June" : "Jun";
                break;
            case "07":
                month_ = showMonthInWords ? "July" : "Jul";
                break;
            case "08":
                month_ = showMonthInWords ? "August" : "Aug";
                break;
            case "09":
                month_ = showMonthInWords ? "September" : "Sep";
                break;
            case "10":
                month_ = showMonthInWords ? "October" : "Oct";
                break;
            case "11":
                month_ = showMonthInWords ? "November" : "Nov";
                break;
            case "12":
                month_ = showMonthInWords ? "December" : "Dec";
                break;
            default:
                month_ = "";
                break;
        }

        return date_ + " " + month_;

    }

    /**
     * Adds the label without checking the date, so the caller must already know it is yesterday,
     * for example through isYesterday.
     */
    public static String getDayStringFromDateTimeline(Date date) {
        String time = getTimeStringFromDate(date);

        return "Yesterday, " + time;
    }

    /**
     * Also unchecked; pair it with isToday.
     */
    public static String getTodayTimeline(Date date) {
        String time = getTimeStringFromDate(date);

        return "Today, " + time;
    }

    /**
     * Input must match yyyy-MM-dd HH:mm:ss. A date on today's date returns the time as hh:mm a,
     * any other date returns dd-MM-yyyy, and a parse failure returns null.
     */
    public static String getDefaultDateTimeMultichannel(String datetime) {
        String result = null;
        try {
            Date now = new Date();

            // Both sides are reduced to dd-MM-yyyy in the default zone, and the string is parsed
            // again in each branch; a same-day input ending 14:05:00 gives 02:05 PM.
            if (datesFormat.format(now).equals(datesFormat.format(dateTimeStringFormat.parse(datetime)))) {
                result = timeDateFormat.format(dateTimeStringFormat.parse(datetime));

            } else {
                result = datesFormat.format(dateTimeStringFormat.parse(datetime));
            }

        } catch (Exception e) {
            // Any parse failure is only logged, which leaves result at null.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A parse failure returns the current moment, not null, so callers cannot tell bad input from
     * the present time.
     */
    public static Date getDateTimeAppRatings(String date) {
        try {
            return appRatingsSdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Formatting and reparsing yyyy-MM-dd drops the time, so any moment becomes midnight of the
     * same day in the default zone.
     */
    public static Date getDateTimeAppRatings(Date date) {


        return getDateTimeAppRatings(appRatingsSdf.format(date));
    }

    /**
     * Expects the UTC form ending in Z; on failure it falls back to the current time.
     */
    public static Date getDateTimeMultichannel(String date) {
        try {

            return filterSdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Writes UTC with a trailing literal Z, the reverse of getDateTimeMultichannel.
     */
    public static String getStringTimeMultichannel(Date date) {

        return filterSdf.format(date);
    }

    /**
     * True when firstDate is empty or strictly later than lastDate; equal times, or any parse
     * failure, give false. A first date one second after the last gives true. A null firstDate
     * throws before the try.
     */
    public static boolean getCompareDateTime(String firstDate, String lastDate) {
        boolean result = false;
        if (firstDate.isEmpty()) {
            return true;
        }
        try {
            Date date1 = filterSdf.parse(firstDate);
            Date date2 = filterSdf.parse(lastDate);
            result = !(date1.getTime() <= date2.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same output as getTodayTimeline.
     */
    public static String getTodayTimeLine(Date date) {
        return "Today, " + getTimeStringFromDate(date);
    }

    public static String getYesterdayTimeLine(Date date) {
        return "Yesterday, " + getTimeStringFromDate(date);
    }

    /**
     * Same dd/MM/yyyy, HH:mm output as getDateStringMulhichanelFromDate.
     */
    public static String getDateTimeLine(Date date) {
        String date_ = dateMultichannel.format(date);
        String time = getTimeStringFromDate(date);

        return date_ + ", " + time;
    }


    public static boolean isToday(Date date) {
        // Android's check against the current day in the default time zone.
        return DateUtils.isToday(date.getTime());
    }

    public static boolean isYesterday(Date date) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.setTimeInMillis(date.getTime());
        Calendar now = Calendar.getInstance(Locale.US);
        // Year and day-of-year are compared against now minus one day, so early in January a date
        // on the last day of the previous year still matches.
        now.add(Calendar.DAY_OF_MONTH, -1);
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * lastCustomer is in epoch milliseconds; 86,400,000 is 24 × 3,600,000, and a timestamp in the
     * future gives a negative diff and false.
     */
    public static boolean waIsExpired(long lastCustomer) {
        Calendar cal = Calendar.getInstance(Locale.US);
        long now = cal.getTime().getTime();


        long diff = now - lastCustomer;

        return (diff >= 86400000); // at least 24 hours have passed
    }

    /**
     * 57,600,000 is 16 × 3,600,000, so every expired window also counts as expiring, and
     * waIsExpired must be checked first when both matter.
     */
    public static boolean waIsExpiring(long lastCustomer) {
        Calendar cal = Calendar.getInstance(Locale.US);
        long now = cal.getTime().getTime();
        long diff = now - lastCustomer;

        return (diff >= 57600000); // at least 16 hours have passed
    }

    /**
     * 24-hour time with seconds.
     */
    public static String getFullTime(Date date) {
        return timeSdf.format(date);
    }

    /**
     * Reads the UTC string and prints it in local time with the full month name; unparseable input
     * prints the current time because of getDateTimeMultichannel's fallback.
     */
    public static String getCbpWa(String datetime) {
        return dateCbpWa.format(getDateTimeMultichannel(datetime));
    }
    public static String getCustomerWindow(Date date) {
        return dateCustomerWindow.format(date);
    }
}
