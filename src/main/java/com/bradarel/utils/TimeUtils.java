/*
 * Converts times between the forms the app meets: server strings in several layouts, epoch
 * milliseconds, Date objects, and display text for lists, logs and dialogs. Parsing goes through
 * parseTime(String), which tries each layout in a fixed order and returns 0 instead of throwing
 * when nothing parses. Formatting goes through formatDate with one pattern per display form. Day
 * checks use Calendar fields or yyyyMMdd strings in the device's default time zone, so results
 * depend on the zone in force when called.
 */
package com.bradarel.utils;

import android.content.Context;

import com.bradarel.R;
import com.bradarel.app.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class TimeUtils {

    /**
     * Builds a new SimpleDateFormat on every call, because that class is not thread-safe and no
     * instance is shared here. Patterns are read with the default locale.
     */
    private static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * matches() requires the whole text to fit the pattern, not just part of it. The pattern is
     * compiled again on every call.
     */
    public static boolean isFormat(String text, String format) {
        return Pattern.compile(format, Pattern.CASE_INSENSITIVE).matcher(text).matches();
    }

    /** A time already parsed (a log entry's operate time); 0 for none. */
    public static long parseTime(Date date) {
        return date == null ? 0L : date.getTime();
    }

    public static long parseTime(String date) {
        // Null, empty or blank text gives 0.
        if (date == null || date.trim().length() == 0) return 0L;
        long time;
        // Each [0-9]* also accepts no digits, so text can pass a shape test, then fail to parse
        // and fall back to 0. Example: "2019-04-26 17:24:47" takes this branch, while "2019-04-26
        // 17:24" fails it, since matches() needs the whole text, and takes the next one.
        if (isFormat(date, "([0-9]*)-([0-9]*)-([0-9]*) ([0-9]*):([0-9]*):([0-9]*)")) {
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing: month 13 becomes January of the following year. The time zone is the
                // device default.
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).parse(date).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                time = 0L;
            }
        } else if (isFormat(date, "([0-9]*)-([0-9]*)-([0-9]*) ([0-9]*):([0-9]*)")) {
            try {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE).parse(date).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                time = 0L;
            }
        } else if (isFormat(date, "([0-9]*)-([0-9]*)-([0-9]*)")) {
            try {
                time = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).parse(date).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                time = 0L;
            }
        } else if (isFormat(date,"([0-9]*)-([0-9]*)-([0-9]*)T([0-9]*):([0-9]*):([0-9]*)")) {
            try {
                time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINESE).parse(date).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                time = 0L;
            }
        } else {
            // An optional sign followed by digits is taken as epoch milliseconds, e.g.
            // "1556270687000". A lone sign fails parseLong and gives 0.
            if (isFormat(date, "^[-\\+]?[\\d]*$")) {
                try {
                    time = Long.parseLong(date);
                } catch (Exception e) {
                    e.printStackTrace();
                    time = 0L;
                }
            } else {
                // e.g. "Apr 26, 2019 5:24:47 PM"
                try {
                    time = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa", Locale.ENGLISH).parse(date).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    time = 0L;
                }
            }
        }
        return time;
    }

    /**
     * Parses only the date part. DateFormat.parse(String) may stop before the end of the text, so
     * "2019-04-26 17:00" yields midnight of that day in the default zone. Any failure gives 0.
     */
    public static long parseDay(String date) {
        if (date == null || date.trim().length() == 0) return 0L;
        long time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            time = 0L;
        }
        return time;
    }


    public static String formatTime(Date date) {
        // A null date is shown as the epoch in the device's zone, e.g. "08:00" in UTC+8, rather
        // than failing. The other Date formatters below handle null the same way.
        if (date == null) date = new Date(0L);
        return formatDate(date, "HH:mm");
    }

    public static String formatDay(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "MM-dd");
    }

    /**
     * Picks the shortest readable form: clock time for today, the yesterday string for yesterday,
     * MM-dd when the language is en_US, and otherwise month and day with localized unit strings.
     */
    public static String formatDay(long time, Context context) {
        if (TimeUtils.isToday(time)) return formatTime(new Date(time));
        if (TimeUtils.isYesterday(time)) return context.getString(R.string.date_yesterday);
        if (Preferences.Basic.getLanguage(context).equals("en_US"))
            return TimeUtils.formatDay(new Date(time));
        // The unit strings go into the pattern unquoted, so SimpleDateFormat reads any ASCII
        // letters in them as pattern letters; only non-letter text passes through unchanged.
        String format = "MM" + context.getString(R.string.date_mon) + "dd" + context.getString(R.string.date_day);
        return formatDate(new Date(time), format);
    }

    public static String formatDayTime(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "MM-dd HH:mm");
    }

    public static String formatYearDay(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatYearDayTime(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * Uses slashes, unlike the Date overload above, which uses dashes.
     */
    public static String formatYearDayTime(long time) {
        return formatDate(new Date(time), "yyyy/MM/dd HH:mm");
    }

    public static String formatYearDayTime(Date date, Context context) {
        if (date == null) date = new Date(0L);
        String format = "yyyy" + context.getString(R.string.date_year) + "MM" +
                context.getString(R.string.date_mon) + "dd" + context.getString(R.string.date_day) + " HH:mm";
        return formatDate(date, format);
    }

    public static String formatYearDayTimeSecond(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatYearDayTimeByT(Date date) {
        if (date == null) date = new Date(0L);
        return formatDate(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    public static String formatWeek(long time, String prefix) {
        StringBuilder builder = new StringBuilder();
        String date = TimeUtils.formatYearDayTime(new Date(time));
        String week = "";
        Locale locale = Locale.getDefault();
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(time);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so case 1 takes the
        // Sunday character.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                week = prefix + "日";
                break;
            case 2:
                week = prefix + "一";
                break;
            case 3:
                week = prefix + "二";
                break;
            case 4:
                week = prefix + "三";
                break;
            case 5:
                week = prefix + "四";
                break;
            case 6:
                week = prefix + "五";
                break;
            case 7:
                week = prefix + "六";
                break;
        }
        // The result is the date and time, two spaces, then the prefix and the weekday character,
        // e.g. "2019-04-28 14:00  " followed by the prefix and the Sunday character.
        builder.append(date).append("  ").append(week);
        return builder.toString();
    }

    public static String formatCalendar(int year, int month, int day) {
        StringBuilder builder = new StringBuilder();
        builder.append(year).append("-");

        // month is 0-based, as in Calendar, so 1 is added. Month and day are padded to two digits,
        // the year is not. Example: (2019, 3, 5) gives "2019-04-05".
        month += 1;
        String value = month < 10 ? String.valueOf("0" + month) : String.valueOf(month);
        builder.append(value).append("-");

        value = day < 10 ? String.valueOf("0" + day) : String.valueOf(day);
        builder.append(value);
        return builder.toString();
    }

    public static long parseTime(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // set(year, month, day) changes only those fields, so hour, minute, second and millisecond
        // keep the current time. The result is that date at the moment of the call, with month
        // 0-based.
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    public static String formatDuration(long duration) {
        // 0 and -1 both mean no duration and give "00:00".
        if (duration == 0 || duration == -1) return "00:00";
        StringBuilder builder = new StringBuilder();
        // Minutes are not split into hours, so 65 minutes give "65:00". Example: 125000 ms gives
        // minute 2 and second 5, shown as "02:05".
        int minute = (int) (duration / (60 * 1000));
        if (minute > 0) {
            int second = (int) ((duration - (minute * 60 * 1000)) / 1000);
            if (minute < 10) {
                builder.append("0");
            }
            builder.append(minute);
            builder.append(":");
            if (second < 10) {
                builder.append("0");
            }
            builder.append(second);
        } else {
            int second = (int) (duration / 1000);
            builder.append("00");
            builder.append(":");
            if (second < 10) {
                builder.append("0");
            }
            builder.append(second);
        }
        return builder.toString();
    }

    public static boolean isToday(long time) {
        Calendar calendar = null;

        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH);
        int dayNow = calendar.get(Calendar.DATE);

        // Compares year, month and day in the default zone; DAY_OF_MONTH and DATE are the same
        // Calendar field.
        return year == yearNow && month == monthNow && day == dayNow;
    }

    public static boolean isYesterday(long time) {
        Calendar calendar = null;

        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add rolls the month and year over, so on January 1 the day checked is December
        // 31 of the previous year.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH);
        int dayNow = calendar.get(Calendar.DAY_OF_MONTH);

        return year == yearNow && month == monthNow && day == dayNow;
    }

    public static boolean isBeforeDay(long date1, long date2) {
        Calendar calendar1 = Calendar.getInstance(Locale.getDefault());
        calendar1.setTimeInMillis(date1);

        Calendar calendar2 = Calendar.getInstance(Locale.getDefault());
        calendar2.setTimeInMillis(date2);

        // Compares the two exact instants, not calendar days: true whenever date1 is earlier than
        // date2, by any amount.
        return calendar1.before(calendar2);
    }

    /** Time as the servers' REST calls send and read it (yyyy-MM-dd HH:mm:ss). */
    static final String REST_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getDateStr(long time) {
        // Turns epoch milliseconds into the REST layout, in the default zone.
        return formatDate(new Date(time), REST_FORMAT);
    }

    /** Parses a REST time (yyyy-MM-dd HH:mm:ss, or epoch milliseconds); null when it is neither. */
    public static Date getDateTime(String text) {
        if (text == null) {
            return null;
        }
        // Only unsigned digits count as epoch milliseconds. A digit string too long for a long
        // makes parseLong throw NumberFormatException, and the catch below takes only
        // ParseException.
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return new SimpleDateFormat(REST_FORMAT, Locale.getDefault()).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Date and time of a list row; empty for no date. */
    public static String getRowDateStr(Date date) {
        return date == null ? "" : formatDate(date, "yyyy-MM-dd HH:mm");
    }

    /** Same for a time as the servers write it (see parseTime). */
    public static String getRowDateStr(String time) {
        // Text that parseTime cannot read becomes 0 and is shown as the epoch, not as empty; only
        // null or empty text gives "".
        return time == null || time.length() == 0 ? "" : getRowDateStr(parseTime(time));
    }

    public static String getRowDateStr(long time) {
        return getRowDateStr(new Date(time));
    }

    /** Date and time of a log or version row; empty for no date. */
    public static String getLogDateStr(Date date) {
        return date == null ? "" : formatDate(date, "yyyy/MM/dd HH:mm");
    }

    /** Clock time of a reminder. */
    public static String getTimeStr(long time) {
        return formatDate(new Date(time), "HH:mm");
    }

    public static boolean isToday(Date date) {
        return date != null && isToday(date.getTime());
    }

    /** True when the two times fall on different calendar days (a day lies between them). */
    public static boolean isBeforDay(long time1, long time2) {
        // Example: 23:59 and 00:01 of the next day are two minutes apart yet give true, while two
        // times on the same day give false in either order.
        return !formatDate(new Date(time1), "yyyyMMdd").equals(formatDate(new Date(time2), "yyyyMMdd"));
    }

    /** A date as the server writes it (see parseTime) in epoch milliseconds; 0 when it does not parse. */
    public static long getTime(String text) {
        return parseTime(text);
    }
}
