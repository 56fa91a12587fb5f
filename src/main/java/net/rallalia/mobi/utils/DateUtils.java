/*
 * Formats, converts and compares the date strings the app exchanges, and supplies comparators that
 * sort list items by date. The static helpers parse with SimpleDateFormat patterns: date-only
 * yyyy-MM-dd, and date-time with a trailing zone, yyyy-MM-dd HH:mm:ss z. dateCompare and
 * dateTimeCompare map Date.compareTo onto GlobalVariables.DATE_COMPARE, and the nested comparators
 * turn that result into -1, 0 or 1. A DateUtils instance creates each comparator lazily and keeps
 * it, while the sort order sits in a static field shared by every instance.
 */
package net.rallalia.mobi.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.EntryItemJobs;
import net.rallalia.mobi.model.Items;

/**
 * Utility class to manipulate dates and parse
 *
 */
public class DateUtils {
    /**
     * Static, so setSortOrder on any instance and each new DateUtils(), which resets it to ASC,
     * affect all instances at once.
     */
    private static DateUtils.SORT_ORDER order;
    private DateComparator dateComparator;
    private DateComparatorWO dateComparatorWO;
    private DateComparatorByString dateComparatorByString;

    public enum SORT_ORDER {
        ASC, DESC
    }

    public DateUtils() {
        order = SORT_ORDER.ASC;
    }

    /**
     * Formats today as yyyy-MM-dd in the device's default time zone and locale.
     */
    public static String currentDate() {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final Calendar calendar = Calendar.getInstance();
        final Date today = calendar.getTime();
        return dateFormat.format(today);
    }

    /**
     * Returns a Date whose local-time fields hold the current GMT wall-clock time. At 14:30 local
     * in a UTC+2 zone the GMT text reads 12:30, and the returned Date also reads 12:30 when shown
     * in local time. If any parse fails, the error is logged and the plain current Date is
     * returned.
     */
    public static Date currentDateTimeGMT() {
        Date date = new Date();
        try {
            final DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            TimeZone gmtTime = TimeZone.getTimeZone("GMT");
            gmtFormat.setTimeZone(gmtTime);
            String strGmtTime = gmtFormat.format(date);

            Calendar cal = Calendar.getInstance();

            int year = Integer.parseInt(strGmtTime.substring(0, 4));
            int month = Integer.parseInt(strGmtTime.substring(5, 7)) - 1;
            int day = Integer.parseInt(strGmtTime.substring(8, 10));

            // The H pattern has no zero padding, so the time is found from the last space rather
            // than at a fixed offset; the leading space it keeps is removed by the trim calls
            // below.
            String timePart = strGmtTime.substring(strGmtTime.lastIndexOf(" "));

            String[] timeParts = timePart.split(":");

            int hour = Integer.parseInt(timeParts[0].trim());
            int mts = Integer.parseInt(timeParts[1].trim());
            int sec = Integer.parseInt(timeParts[2].trim());

            // Only year through minute are set, so seconds and milliseconds keep the values
            // Calendar.getInstance read from the clock.
            cal.set(year, month, day, hour, mts);
            date = cal.getTime();
        } catch (Exception e) {
            Log.e("test", e.getMessage());
        }

        return date;
    }

    /**
     * Adding one DAY_OF_YEAR rolls over month and year ends, so the last day of a year yields the
     * first day of the next.
     */
    public static String tomorrowDate() {
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        final Date tomorrow =  calendar.getTime();
        return dateFormat.format(tomorrow);
    }

    /**
     * Compares two yyyy-MM-dd strings by their parsed Date values; the pattern has no time of day,
     * so only calendar days count.
     */
    public static GlobalVariables.DATE_COMPARE dateCompare(String dateOne, String dateTwo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(dateOne);
            date2 = sdf.parse(dateTwo);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        GlobalVariables.DATE_COMPARE cmpRes;
        if (date1.compareTo(date2) > 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.AFTER;
        } else if (date1.compareTo(date2) < 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.BEFORE;
        } else if (date1.compareTo(date2) == 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.EQUALS;
        } else {
            Log.d("DateUtils", "How to get here?");
            cmpRes = GlobalVariables.DATE_COMPARE.NOTHING;
        }
        return cmpRes;
    }

    /**
     * Parses a date-time that carries a zone such as GMT and reformats only the day in the
     * device's zone, so 23:30:00 GMT becomes the next day in a UTC+2 zone. On a parse failure the
     * input string is returned unchanged.
     */
    public static String convertGMTToLocalTime(String dateOne) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        Date date1 = null;
        try {
            date1 = sdf.parse(dateOne);
            dateOne = sdf2.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateOne;
    }

    /**
     * Like dateCompare but on full timestamps with a zone, so two instants written in different
     * zones compare by their real moment.
     */
    public static GlobalVariables.DATE_COMPARE dateTimeCompare(String dateOne, String dateTwo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        Date date1 = null;
        Date date2 = null;
        try {
            date1 = sdf.parse(dateOne);
            date2 = sdf.parse(dateTwo);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        GlobalVariables.DATE_COMPARE cmpRes;
        if (date1.compareTo(date2) > 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.AFTER;
        } else if (date1.compareTo(date2) < 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.BEFORE;
        } else if (date1.compareTo(date2) == 0) {
            cmpRes = GlobalVariables.DATE_COMPARE.EQUALS;
        } else {
            Log.d("DateUtils", "How to get here?");
            cmpRes = GlobalVariables.DATE_COMPARE.NOTHING;
        }
        return cmpRes;
    }

    /**
     * Each of these getters creates its comparator on the first call and returns that same object
     * on later calls to this instance.
     */
    public DateComparator getDateComparator() {
        if (dateComparator == null) {
            dateComparator = new DateComparator();
        }

        return dateComparator;
    }

    public DateComparatorByString getDateComparatorByString() {
        if (dateComparatorByString == null) {
            dateComparatorByString = new DateComparatorByString();
        }

        return dateComparatorByString;
    }

    public DateComparatorWO getDateCoparatorForWO() {
        if (dateComparatorWO == null) {
            dateComparatorWO = new DateComparatorWO();
        }

        return dateComparatorWO;
    }

    public void setSortOrder(SORT_ORDER order) {
            DateUtils.order = order;
    }

    /**
     * Orders jobs by scheduled time, latest first
     */
    public static class DateComparator implements Comparator<Items> {
        /**
         * BEFORE or NOTHING gives 1, so an earlier lhs sorts after rhs, and AFTER gives -1.
         * Section headers, nulls and any exception, such as a failed cast to EntryItemJobs, give
         * 0, which leaves such a pair unordered.
         */
        @Override
        public int compare(Items lhs, Items rhs) {
                int toRet = 0;
            if (lhs != null && rhs != null && !lhs.isSection() && !rhs.isSection()) {
                try {
                    EntryItemJobs eLhs = (EntryItemJobs) lhs;
                    EntryItemJobs eRhs = (EntryItemJobs) rhs;
                    GlobalVariables.DATE_COMPARE cmpRes = dateTimeCompare(eLhs.availableJobs.getScheduledTime(), eRhs.availableJobs.getScheduledTime());
                    if (cmpRes == GlobalVariables.DATE_COMPARE.BEFORE || cmpRes == GlobalVariables.DATE_COMPARE.NOTHING) {
                        toRet = 1;
                    } else if (cmpRes != GlobalVariables.DATE_COMPARE.EQUALS) {
                        toRet = -1;
                    }
                } catch (Exception e) {
                }

            }
            return toRet;
        }
    }

    /**
     * Orders work orders by their scheduled GMT time, earliest first: the signs are the reverse of
     * DateComparator, so BEFORE gives -1 and AFTER gives 1. Section items, nulls and exceptions
     * compare as 0.
     */
    public static class DateComparatorWO implements Comparator<Items> {

        @Override
        public int compare(Items lhs, Items rhs) {

            int toRet = 0;
            if (lhs != null && rhs != null && !lhs.isSection() && !rhs.isSection()) {
                try {
                    EntryItem eLhs = (EntryItem) lhs;
                    EntryItem eRhs = (EntryItem) rhs;
                    GlobalVariables.DATE_COMPARE cmpRes = dateTimeCompare(eLhs.workOrderData.getScheduled().getGmtTime(), eRhs.workOrderData.getScheduled().getGmtTime());
                    if (cmpRes == GlobalVariables.DATE_COMPARE.BEFORE || cmpRes == GlobalVariables.DATE_COMPARE.NOTHING) {
                        toRet = -1;
                    } else if (cmpRes != GlobalVariables.DATE_COMPARE.EQUALS) {
                        toRet = 1;
                    }
                } catch (Exception e) {
                }
            }
            return toRet;
        }
    }

    /**
     * Custom date comparator
     *
     */
    public static class DateComparatorByString implements Comparator<String> {

        /**
         * Sorts ascending by calendar day through dateCompare; equal days, nulls and exceptions
         * give 0.
         */
        @Override
        public int compare(String lhs, String rhs) {
            int toRet = 0;
            if (lhs != null && rhs != null) {
                try {

                    GlobalVariables.DATE_COMPARE cmpRes = dateCompare(lhs, rhs);
                    if (cmpRes == GlobalVariables.DATE_COMPARE.BEFORE || cmpRes == GlobalVariables.DATE_COMPARE.NOTHING) {
                        toRet = -1;
                    } else if (cmpRes != GlobalVariables.DATE_COMPARE.EQUALS) {
                        toRet = 1;
                    }
                } catch (Exception e) {
                }

            }
            return toRet;
        }
    }

    /**
     * Method to get custom date as per requirement
     */
    public static String formatToCustomDate(String strUnfDate) {
        // Turns yyyy-MM-dd into the full weekday, the full month name and a two-digit day in the
        // default locale; unparseable input is logged and returned as given.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(strUnfDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, MMMM dd");
            strUnfDate = sdf2.format(date);
        } catch (Exception e) {
            Log.d("DateUtils", "formatToCustomDate:" + e.getMessage());
        }
        return strUnfDate;
    }

    /**
     * Method to get time as per requirement
     */
    public static String formatToGeneralTime(String strUnfDate) {
        try {
            // The zone text is cut from the last space and keeps that space, so with the extra
            // space added below the result has two spaces before the zone, as in 3:05 PM  GMT for
            // a 15:05:00 GMT input.
            String zone = strUnfDate.substring(strUnfDate.lastIndexOf(" "));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // parse reads only the leading yyyy-MM-dd HH:mm:ss and ignores the zone. Parsing and
            // formatting both use the device zone, so the clock digits are kept rather than
            // converted.
            Date date = sdf.parse(strUnfDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm a");
            strUnfDate = sdf2.format(date) + " " + zone;

        } catch (Exception e) {
            Log.d("DateUtils", "formatToCustomDate:" + e.getMessage());
        }
        return strUnfDate;
    }

    /**
     * Method to get date & time as per requirement
     */
    public static String formatToCustomDateTime(String strUnfDate) {
        try {
            // Same steps as formatToGeneralTime, with a short weekday, month and day placed before
            // the time.
            String zone = strUnfDate.substring(strUnfDate.lastIndexOf(" "));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(strUnfDate);
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, MMM dd h:mm a");
            strUnfDate = sdf2.format(date) + " " + zone;

        } catch (Exception e) {
            Log.d("DateUtils", "formatToCustomDate:" + e.getMessage());
        }
        return strUnfDate;
    }
}
