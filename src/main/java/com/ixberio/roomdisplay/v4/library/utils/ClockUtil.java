package com.ixberio.roomdisplay.v4.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and times into strings.
 */
public class ClockUtil {
    // Implemented to standarize get the time as String. Item reutilization.
    public static String getTime(Date now) {
        // Always 24-hour HH:mm in the default time zone, whatever the locale setting. Example:
        // 9:05 gives 09:05.
        return getDoubleTime(now.getHours()) + ":" + getDoubleTime(now.getMinutes());
    }

    /**
     * Gets the time in locale format. Tablet returns what is in settings -> Date & time. Settings ->
     * language & input determines if English (US) -> 12h format or English (UK) ->24h much like the
     * rest of the world.
     *
     * @param context The context used to get locale setting.
     * @param time    The date to convert as string in local time.
     * @return The converted time
     */
    public static String getTime(Context context, Date time) {
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        // Lowercased, so 12-hour formats show am and pm in lower case.
        return df.format(time).toLowerCase();
    }

    /**
     * Gets two places format and add 0s to left.
     *
     * @param inValue Any positive number to convert into 00 string format.
     * @return String with two places.
     */
    public static String getDoubleTime(int inValue) {
        // A fixed locale keeps Latin digits on any device locale. A negative value keeps its sign,
        // so -5 gives -5.
        return String.format(Locale.US, "%02d", inValue);
    }

    /**
     * Checks whether the locale time format uses am/pm.
     *
     * @param context The context used to get the time format.
     * @return true if the time format is 12 hour.
     */
    @SuppressLint("DefaultLocale")
    public static boolean is12hour(Context context) {
        boolean returnV = false;
        Calendar t = Calendar.getInstance();
        // Formats the current time and looks only for the markers am and pm.
        String clock = android.text.format.DateFormat.getTimeFormat(context).format(t.getTime()).toLowerCase();
        if (clock.contains("am") || clock.contains("pm")) {
            returnV = true;
        }
        return returnV;
    }

    /**
     * Builds time as string.
     *
     * @param context            The Context to get time format.
     * @param cEvent             The event that holds times.
     * @param cal                The current time marker instance.
     * @param allDayEventMessage The message as string for all day events.
     * @param extraLine          Whether to split into another line.
     * @return The pretty timespan.
     */
    public static String getPrettyTimeSpan(Context context, CalendarEvent cEvent, Calendar cal,
                                           String allDayEventMessage, boolean extraLine) {
        // cEvent needs a begin and an end; cal supplies the current time.
        return getPrettyTimeSpan(context, cEvent.getBegin(), cEvent.getEnd(),
                cal.getTime(), cEvent.getAllDay(), allDayEventMessage, extraLine);
    }

    /**
     * Builds the timespan in a user presentable format. Events not starting today are prefixed with
     * their start date; all day events show the given all day text.
     *
     * @return The timespan as string.
     */
    @SuppressLint("DefaultLocale")
    public static String getPrettyTimeSpan(Context context, Date begin, Date end, Date now,
                                           boolean allDay, String allDayString, boolean extraLine) {
        String res = "";
        // The date prefix appears only when begin falls on a different calendar day from now.
        if (!isToday(now, begin)) {
            try {
                String formattext = "MMM d";
                // getBestDateTimePattern exists from API 18; older devices use the pattern as
                // written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    formattext = android.text.format.DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, formattext);
                }
                SimpleDateFormat sdf = new SimpleDateFormat(formattext, context.getResources().getConfiguration().locale);
                res = sdf.format(begin) + ", ";
            } catch (Exception ex) {
                InformationHandler.logException(context, "ClockUtil", "getPrettyTimeSpan", ex);
                // The fallback uses day then short month, for example 3 Jan.
                res = begin.getDate() + " " + getMonthShort(begin.getMonth()) + ", ";
            }
        }


        if (!allDay) {
            String startStr = android.text.format.DateFormat.getTimeFormat(context).format(begin).toLowerCase();
            // The end is shown without a date when it falls on the begin day or on today.
            if (isToday(begin, end) || isToday(now, end)) {
                String endStr = android.text.format.DateFormat.getTimeFormat(context).format(end).toLowerCase();
                res = res + startStr + " - " + endStr;
            } else {
                String endStr = android.text.format.DateFormat.getTimeFormat(context).format(end).toLowerCase();
                String endDay = end.getDate() + " " + getMonthShort(end.getMonth()) + ", ";
                res = res + startStr + " - " + endDay + endStr;
            }
        } else {
            // Get rid of the 1 day that the system adds.
            Date endReal = new Date(end.getTime() - 86400000);
            // The all day end is exclusive, so a one-day event has begin and endReal on the same
            // date and shows only allDayString.
            if (isToday(begin, endReal)) {
                res = res + allDayString;
            } else {
                // Assigns rather than appends, so the prefix built above is dropped for multi-day
                // all day events.
                res = begin.getDate() + " " + getMonthShort(begin.getMonth()) + " - ";
                res += endReal.getDate() + " " + getMonthShort(endReal.getMonth());
                // extraLine puts allDayString on its own line.
                if (extraLine) {
                    res += ",\n";
                } else {
                    res += ", ";
                }
                res += allDayString;
            }
        }
        return res;
    }


    /**
     * Gets the time in locale format.
     *
     * @param time Date to convert.
     * @return The time as string.
     */
    public static String getPrettyTime(Context context, Date time) {
        String dates;
        java.text.DateFormat df = DateFormat.getTimeFormat(context);
        dates = df.format(time).toLowerCase();

        return dates;
    }

    /**
     * Gets date in pretty format, with day, month and year.
     *
     * @param time Date to convert.
     * @return Event date in 2 January, 2000 format.
     */
    public static String getPrettyDateFull(Context context, Date time) {
        String dates;
        try {
            String formattext = "d MMMM, yyyy";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Same API 18 check as getPrettyTimeSpan.
                formattext = android.text.format.DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, formattext);
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formattext, context.getResources().getConfiguration().locale);
            dates = sdf.format(time);
        } catch (Exception ex) {
            InformationHandler.logException(context, "ClockUtil", "getPrettyDateFull", ex);
            // getYear counts from 1900, so 100 becomes 2000.
            dates = time.getDate() + " " + getMonthFull(time.getMonth()) + ", " + (time.getYear() + 1900);
        }

        return dates;
    }

    /**
     * Gets date in pretty format, with weekday, day and month.
     *
     * @param time Date to convert.
     * @return Event date in Sunday 2 January format.
     */
    public static String getPrettyDateFullNoYear(Context context, Date time) {
        String dates;
        try {
            String formattext = "EEEE d MMMM";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                formattext = android.text.format.DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, formattext);
            }
            SimpleDateFormat sdf = new SimpleDateFormat(formattext, context.getResources().getConfiguration().locale);
            dates = sdf.format(time);
        } catch (Exception ex) {
            InformationHandler.logException(context, "ClockUtil", "getPrettyDateFullNoYear", ex);
            // getDay is 0 for Sunday, which getWeekdayFull expects.
            dates = getWeekdayFull(time.getDay()) + " " + time.getDate() + " " + getMonthFull(time.getMonth());
        }

        return dates;
    }

    /**
     * Gets the Month as String in short format.
     *
     * @param month 0-11 as parameters.
     * @return String of month.
     */
    public static String getMonthShort(int month) {
        // Month names come from the default locale; index 0 is January.
        return new DateFormatSymbols().getShortMonths()[month];
    }

    /**
     * Gets the Month as String.
     *
     * @param month 0-11 as parameters.
     * @return String of month.
     */
    public static String getMonthFull(int month) {
        return new DateFormatSymbols().getMonths()[month];

    }

    /**
     * Gets the weekday as String.
     *
     * @param dayOfWeek 0-6 for Sunday to Saturday, as returned by Date.getDay().
     * @return String of weekday.
     */
    public static String getWeekdayFull(int dayOfWeek) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] weekdays = symbols.getWeekdays();
        // getWeekdays is indexed by Calendar.SUNDAY, which is 1, with index 0 unused, hence the
        // plus one.
        return weekdays[dayOfWeek + 1];
    }

    /**
     * Whether two times are the same (day of month, hour and minute).
     *
     * @param time1 First date to check.
     * @param time2 Second date to check.
     * @return True if day of month, hour and minute coincide.
     */
    public static Boolean isEqual(Date time1, Date time2) {
        // Year, month and seconds are ignored, so 10:00 on the 3rd of two different months counts
        // as equal.
        if (time1.getDate() == time2.getDate() && time1.getHours() == time2.getHours() && time1.getMinutes() == time2.getMinutes()) {
            return true;
        }
        return false;
    }

    /**
     * Compares the calendar date in the default time zone and ignores the time of day.
     */
    public static boolean isToday(Date then, Date now) {
        if (then.getYear() == now.getYear()
                && then.getMonth() == now.getMonth()
                && then.getDate() == now.getDate()) {
            return true;
        }
        return false;
    }

    public static int getTimeLeft(Date now, Date then) {
        int returnV = 0;
        long millisLeft = CalendarUtils.getTimeLeft(now, then);
        // Minutes between the two with seconds ignored. Example: 10:00:59 to 10:05:01 gives 5.
        returnV = (int) (millisLeft / 1000 / 60);

        return returnV;
    }
}
