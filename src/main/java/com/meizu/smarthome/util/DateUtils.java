/*
 * Converts between epoch milliseconds, Date objects and text for the app's date displays and
 * parsers. Day-boundary helpers build a default-zone Calendar from a timestamp or the current
 * clock and overwrite its time fields. Parsers try fixed template lists in order and return null,
 * 0 or the current time when nothing matches. Formatters build strings either by hand from
 * Calendar fields or with SimpleDateFormat, and the flight-text helpers pull date and time
 * fragments out of free text with precompiled regexes. formatTimeStampString picks Android
 * resource patterns and keeps the start of today in static fields that later calls reuse until the
 * day changes.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.meizu.smarthome.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("LogNotTimber")
public class DateUtils {

    private static final int MILLISECONDS_OF_HOUR = 60 * 60 * 1000;

    /** 十分钟 */
    public static final long TEN_MINUTE = 10 * DateUtils.ONE_MINUTE;
    /** 一分钟的毫秒数 */
    public static final long ONE_MINUTE = 60 * 1000;
    /** 半分钟 */
    public static final long HALF_MINUTE = 30 * 1000;
    /** 半小时 */
    public static final long HALF_HOUR = 30 * DateUtils.ONE_MINUTE;
    /** 两小时 */
    public static final long _2_HOURS = 120 * DateUtils.ONE_MINUTE;
    /** 5小时 */
    public static final long _5_HOURS = 300 * DateUtils.ONE_MINUTE;
    /** 10小时 */
    public static final long _10_HOUR = 600 * DateUtils.ONE_MINUTE;

    /** 15小时 */
    public static final long _15_HOUR = 900 * DateUtils.ONE_MINUTE;
    /** 一个小时的毫秒数 */
    public static final long ONE_HOUR = 60 * DateUtils.ONE_MINUTE;
    /** 半天的毫秒数 */
    public static final long HALF_ONE_DAY = 12 * DateUtils.ONE_HOUR;
    /** 一天的毫秒数 */
    public static final long ONE_DAY = 24 * DateUtils.ONE_HOUR;
    /**二十六小时数*/
    public static final long _26_HOURS = 26 * DateUtils.ONE_HOUR;

    /** 日期格式: 年月日 */
    public static final int DT_YYYYMMDD = 1;
    /** 日期格式: 年月 */
    public static final int DT_YYYYMM = 2;

    /**年月日时分秒格式*/
    private static final String[] PARSE_DATE_TIME_TEMPLATE = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
    /**时分秒格式*/
    private static final String[] PARSE_TIME_TEMPLATE = new String[]{
        "HH:mm:ss",
        "HH:mm",
    };

    /**年月日格式*/
    private static final String[] PARSE_DATE_TEMPLATE = new String[]{
        "yyyy-MM-dd",
        "yyyyMMdd",
        "yyyyMM",
        "yyyy/MM/dd",
        "yyyy年MM月dd日",
        "yyyy年M月dd日",
        "yy年M月dd日",
        "MM-dd",
        "MM月dd日",
        "M月dd日",
    };

    /**
     * Matches a two-digit hour and a one- or two-digit minute, with any leading whitespace
     * included in the match; callers trim it away.
     */
    private static final Pattern PLANE_TIME_PATTERN = Pattern.compile("\\s*(\\d{2}):(\\d{1,2})");
    /**
     * Four-digit year followed by a one- or two-digit month and day, separated by hyphens.
     */
    private static final Pattern PLANE_DATE_PATTERN = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    /**
     * Month-day pair that must be followed by a space, so a hyphenated pair at the very end of the
     * text does not match; the space stays in the match until the caller trims it.
     */
    private static final Pattern PLANE_MONTH_PATTERN = Pattern.compile("(\\d{1,2})-(\\d{1,2}) ");

    /**
     * Format types for formatTimeStampString; only 0, 1 and 2 have a case there, and any other
     * value makes it return null.
     */
    public static final int FORMAT_TYPE_DOOR_SENSOR_RECORD_ITEM = 0;
    public static final int FORMAT_TYPE_DOOR_SENSOR_RECORD_ITEM_TITLE = 1;
    public static final int FORMAT_TYPE_DOOR_SENSOR_DETAIL_PAGE = 2;
    public static final int FORMAT_TYPE_RECORDER_PHONE = 4;
    public static final int FORMAT_TYPE_PERSONAL_FOOTPRINT = 6;


    private static final String TAG = "DateUtil";

    /**
     * Cache for formatTimeStampString: NowMillisLast holds the start of the current day, plus the
     * sub-second part of the clock when it was set, and NowTimeLast holds the Time it was derived
     * from; both are rebuilt once the clock leaves that one-day window.
     */
    private static long NowMillisLast = 0;
    private static int  FormatTypeLast = -1;
    private static Time NowTimeLast = null;
    private static Time ThenTimeLast = null;
    private static String FormatResultLast = null;

    /**
     * Same day at 00:00:00.000 in the default time zone; for example, a timestamp at 15:42 maps to
     * that day's midnight.
     */
    public static long getZeroPointOfDay(long dateTime){
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(dateTime);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    /**
     * 获取指定日期的中午12点时间
     * @param dateTime 指定日期
     * @return 中午12点毫秒数
     */
    public static long getMiddayTime(long dateTime){
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(dateTime);
        today.set(Calendar.HOUR_OF_DAY, 12);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    /**
     * 获取指定日期当天23点59分59秒999毫秒的毫秒数
     * @param dateTime  指定日期
     * @return 23点的毫秒数
     */
    public static long get24PMOfDay(long dateTime){
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(dateTime);
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        // With 999 this is the last millisecond of the day, so it works as an inclusive end bound
        // paired with getZeroPointOfDay.
        today.set(Calendar.MILLISECOND, 999);
        return today.getTimeInMillis();
    }

    /**
     * Same result as get24PMOfDay applied to the current clock.
     */
    public static long getToday24PM() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        return today.getTimeInMillis();
    }
    public static long getYesterday24PM() {
        Calendar today = Calendar.getInstance();
        // Calendar is lenient by default, so on the first of a month DATE 0 rolls back to the last
        // day of the previous month, and in January to the previous year.
        today.set(Calendar.DATE, today.get(Calendar.DATE) - 1);//设为昨天，当前时间的前一天。
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        return today.getTimeInMillis();
    }

    /**
     * Parses with yyyyMMdd or yyyyMM depending on dateFormatType; any other type keeps the
     * locale's default date pattern. Unlike parseDate(String), a failed parse returns the current
     * time instead of null.
     */
    public static Date parseDate(String date, int dateFormatType) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        switch (dateFormatType) {
        case DT_YYYYMMDD:
        {
            sdf.applyPattern("yyyyMMdd");
        }
        break;
        case DT_YYYYMM:
            sdf.applyPattern("yyyyMM");
            break;
        }
        Date d = new Date();
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Combines parseDate and parseTime: an unparseable time gives 0, and an unparseable date falls
     * back to today.
     */
    public static long parseDateTime(String date, String time) {
        return parseDateTime(parseDate(date), parseTime(time));
    }

    /**
     * Merges the calendar day of date with the hour, minute and second of time and drops
     * milliseconds. For example, a date on day-of-year 100 and a time of 08:30:15 give that day at
     * 08:30:15.000; a null date means today.
     */
    public static long parseDateTime(Date date, Date time) {
        if (time == null) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int yearDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (date != null) {
            calendar.setTimeInMillis(date.getTime());
            // Templates without a year, such as "MM-dd", parse into 1970. In that case the current
            // year is kept and the day-of-year of that month and day within it is taken.
            if (calendar.get(Calendar.YEAR) != 1970) {
                year = calendar.get(Calendar.YEAR);
            } else {
                calendar.set(Calendar.YEAR, year);
            }
            yearDay = calendar.get(Calendar.DAY_OF_YEAR);
        }
        // The same Calendar is reused to read the time fields, so year and day-of-year had to be
        // saved first because this call overwrites them.
        calendar.setTimeInMillis(time.getTime());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // Year is set before DAY_OF_YEAR so that the day index is applied within the intended
        // year.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, yearDay);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // tries each date template in turn, returns null if none matches
    public static Date parseDate(String date) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        Date d = null;
        for (String template : PARSE_DATE_TEMPLATE) {
            try {
                sdf.applyPattern(template);
                d = sdf.parse(date);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return d;
    }

    // tries each date-time template in turn, returns 0 if none matches
    public static long parseDateTime(String date) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        Date d = null;
        for (String template : PARSE_DATE_TIME_TEMPLATE) {
            try {
                sdf.applyPattern(template);
                d = sdf.parse(date);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(d!=null)
            return d.getTime();
        else
            return 0;
    }

    // time use yyyy-MM-dd HH:mm:ss format
    public static String getPlaneStyleDate(long date) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(date));
    }

    /**
     * Formats the local day as yyyyMMdd and reads it as a number, so every timestamp on one local
     * day gives the same eight-digit id and later days give larger ids.
     */
    public static long  getPlaneVideoCacheReminderId(long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return Long.valueOf(sdf.format(new Date(timestamp)));
    }

    /**
     * Tries HH:mm:ss and then HH:mm without logging, returning null when neither parses. The Date
     * falls on the epoch day, so only its time-of-day fields matter to callers such as
     * parseDateTime.
     */
    public static Date parseTime(String time) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        Date d = null;
        for (String template : PARSE_TIME_TEMPLATE) {
            try {
                sdf.applyPattern(template);
                d = sdf.parse(time);
                break;
            } catch (Exception e) {
            }
        }

        return d;
    }

    /**
     * Zero-pads hour and minute by hand: 7:05 gives 07:05 and 14:30 stays 14:30.
     */
    public static String getStringHHmm(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return (hour >= 10 ? hour : "0" + hour) + ":" + (minute >= 10 ? minute : "0" + minute);
    }

    /**
     * Compares year, month and day-of-month in the default zone rather than the time gap, so 23:59
     * and 00:01 of the next day count as different dates although they are two minutes apart.
     */
    public static boolean isSameDate(long dateTimeA, long dateTimeB) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(dateTimeA);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(dateTimeB);

        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.DATE) == b.get(Calendar.DATE);
    }

    /**
     * 判断两个毫秒数是否在7天内
     * @param dateTimeA 指定时间1
     * @param dateTimeB 指定时间2
     * @return true——时间差的整天数小于等于7，否则返回false
     */
    public static boolean isWithin7Days(long dateTimeA, long dateTimeB) {
       // Integer division drops the partial day: a gap of 7 days 23 hours yields 7 and passes,
       // while exactly 8 days fails.
       long cha_millisecond = Math.abs(dateTimeA - dateTimeB);
       long cha_day = cha_millisecond / ONE_DAY;
       return cha_day <= 7;
    }

    /**
     * Builds an eight-digit yyyyMMdd string. Calendar.MONTH is zero-based, hence the +1, and month
     * and day are padded to two digits.
     */
    public static String getDateYYYYMMDD(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        return "" + year + ((month < 10) ? "0" + month : month + "") + ((day < 10) ? "0" + day : day + "");
    }

    /**
     * Month and day are not padded: month 3, day 7 gives 3/7.
     */
    public static String getDateMMDD(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        return month + "/" + day;
    }


    /**
     * Month and day stay unpadded while hour and minute are padded: month 3, day 7 at 9:05 gives
     * 3/7 09:05.
     */
    public static String getDateMMDDHHmm(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return month + "/" + day + " " + (hour >= 10 ? hour : "0"+hour)+":"+(minute >= 10 ? minute : "0"+minute);
    }

    public static String getDateYMDHHMM(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        int year  = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        return year + "/"+  month + "/" + day + " " + (hour >= 10 ? hour : "0"+hour)+":"+(minute >= 10 ? minute : "0"+minute);
    }

    /**
     * A value of 0 is treated as no value and returns null instead of the epoch date.
     */
    public static String getDataYYYYMMddSubtract(long timeInMillis) {
        if (timeInMillis != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(new Date(timeInMillis));
        }
        return null;
    }

    public static String getDataSubtract(long timeInMillis) {
        if (timeInMillis != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(new Date(timeInMillis));
        }
        return null;
    }

    /**
     * Uses Calendar's DAY_OF_WEEK numbering, where SUNDAY is 1 and SATURDAY is 7.
     */
    public static int getDateDayOfWeek(long dateTime) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        now.setTime(new Date(dateTime));
        return now.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * A null date counts as not a weekend.
     */
    public static boolean isWeekend(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        if (Calendar.SUNDAY == week || Calendar.SATURDAY == week) {
            return true;
        }

        return false;
    }

    /**
     * 解析飞机信息的日期
     */
    public static String parsePlaneDateFromDateStr(String dateTimeStr) {
        // Returns the first PLANE_DATE_PATTERN match, or an empty string when the input is empty
        // or nothing matches, so the result is never null.
        String timeStr = "";
        if (!TextUtils.isEmpty(dateTimeStr)){
            Matcher matcher = PLANE_DATE_PATTERN.matcher(dateTimeStr);
            if (matcher.find()){
                timeStr = matcher.group();
            }
        }
        Log.d(TAG, "timeStr:" + timeStr);
        return timeStr.trim();
    }

    /**
     * 解析飞机信息的时间.
     */
    public static String parsePlaneTimeFromDateStr(String dateTimeStr) {
        // Same flow using PLANE_TIME_PATTERN; the final trim removes any leading whitespace the
        // pattern captured.
        String timeStr = "";
        if (!TextUtils.isEmpty(dateTimeStr)){
            Matcher matcher = PLANE_TIME_PATTERN.matcher(dateTimeStr);
            if (matcher.find()){
                timeStr = matcher.group();
            }
        }
        Log.d(TAG, "timeStr:" + timeStr);
        return timeStr.trim();
    }

    /**
     * 解析飞机到达计划栏位为格式化日期
     */
    public static String parsePlaneDateFromFlightArrivePlanColumn(String dateTimeStr) {
        // Turns the first month-day match into an unpadded month/day: a match of 03-07 plus a
        // space becomes 03/07, then 3/07, then 3/7. Text with no match comes back empty.
        String timeStr = "";
        if (!TextUtils.isEmpty(dateTimeStr)){
            Matcher matcher = PLANE_MONTH_PATTERN.matcher(dateTimeStr);
            if (matcher.find()){
                timeStr = matcher.group();
            }
        }
        if (! TextUtils.isEmpty(timeStr)){
            timeStr = timeStr.replaceAll("-", "/");
        }
        // Only a zero at the very start is month padding; in 10/05 the zero sits at index 1 and is
        // kept.
        if (timeStr.indexOf("0") == 0) {
            timeStr = timeStr.substring(1);
        }
        // Removes the day's padding, so 10/05 becomes 10/5. Days 10, 20 and 30 contain no /0 and
        // are left untouched.
        if (timeStr.contains("/0")) {
            timeStr = timeStr.replace("/0", "/");
        }
        return timeStr.trim();
    }

    // 返回第一个 "/" 之后的部分
    public static String parsePlaneDepartDateFromFormattedColumn(String departDate) {
        // Returns the text after the first slash, so 3/7 gives 7. Null, empty text, text without a
        // slash and text ending in its slash are returned unchanged.
        if (!TextUtils.isEmpty(departDate)) {
            int previousPos = -1;
            if ((previousPos = departDate.indexOf("/")) != -1 && previousPos + 1 < departDate.length()) {
                return departDate.substring(previousPos + 1);
            }
        }
        return departDate;
    }

    /**
     * 比较当前时间是否在时间段内
     *
     * @param sourceTime "hh:mm-hh:mm" 格式的时间段
     * @param currentTime    当前时间
     * @return true-在时间段内 ；false-不在时间段内或参数非法
     */
    public static boolean isInTimePeriod(String sourceTime, String currentTime) {
        // Both inputs must look like times and the range must also contain a hyphen; a failure is
        // logged and treated as outside the range.
        if (null == sourceTime || !sourceTime.contains("-") || !sourceTime.contains(":")) {
            Log.e(TAG,"Illegal Argument arg:" + sourceTime);
            return false;
        }

        if (null == currentTime || !currentTime.contains(":")) {
            Log.e(TAG,"Illegal Argument arg:" + currentTime);
            return false;
        }


        // Only the first two pieces are used, as begin and end.
        String[] times = sourceTime.split("-");
        // Each value parses as that clock time on the epoch day, which makes the three results
        // comparable millisecond offsets.
        final DateFormat df = new SimpleDateFormat("HH:mm");

        //格式化需要转换的时间
        long nowTime = 0;
        long beginTime = 0;
        long endTime = 0;

        try {
            nowTime = df.parse(currentTime).getTime();
            beginTime = df.parse(times[0]).getTime();
            endTime = df.parse(times[1]).getTime();

            //将00:00转化成24:00
            if ("00:00".equals(times[1])) {
                times[1] = "24:00";
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG,"parseException: " + e.getMessage());
            return false;
        }

        // 若时间段的终点时间小于起点时间，如8:00-7:59，视为跨天的有效值
        if (endTime < beginTime) {
            // Overnight range: in 22:00-00:00 the end parses below the begin, so 23:30 is inside
            // because nowTime >= beginTime, while 00:10 is outside.
            return nowTime < endTime || nowTime >= beginTime;
        } else {
            long legalTimeMin = beginTime;
            long legalTimeMax = endTime;
            // Begin is inclusive and end is exclusive, so a range whose begin equals its end
            // contains no time.
            if (nowTime >= legalTimeMin && nowTime < legalTimeMax) {
                return true;
            } else {
                return false;
            }
        }
    }

    // 将日期时间字符串转为 yyyyMMdd 格式，无法解析时原样返回
    public static String getDateYYYYMMDD(String time) {
        // A date-only string fails both PARSE_DATE_TIME_TEMPLATE patterns and is returned
        // unchanged.
        long longTime = parseDateTime(time);
        return longTime != 0 ? getDateYYYYMMDD(longTime) : time;
    }

    /**
     * Returns the first h:mm or hh:mm found, so "at 9:05 sharp" gives 9:05, or the input unchanged
     * when nothing matches. The pattern is compiled on every call.
     */
    public static String getHourInfo(String hhmm) {
        Pattern pattern = Pattern.compile("\\d{1,2}:\\d{2}");
        Matcher matcher = pattern.matcher(hhmm);
        return matcher.find() ? matcher.group(0) : hhmm;
    }

    public static Date getNow() {
        return new Date();
    }

    public static String getTodayYYYYMM() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static String getTodayYMD() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static boolean isYesterday(long dateTime) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        // t1 is today's 23:59:59 mark minus one day, keeping the clock's millisecond part; the
        // accepted range is from t1 - ONE_DAY inclusive to t1 exclusive.
        long t1 = today.getTimeInMillis() - ONE_DAY;
        if (dateTime >= (t1 - ONE_DAY) && dateTime < t1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The window runs from today's 00:00:00.000 (inclusive) to the same time plus ONE_DAY (exclusive).
     */
    public static boolean isToday(long dateTime) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));

        today.set(today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH),
            0, 0, 0);
        // set(year, month, day, hour, minute, second) leaves MILLISECOND holding the clock's
        // value, and clearing it makes t1 exactly midnight.
        today.set(Calendar.MILLISECOND, 0);
        long t1 = today.getTimeInMillis();

        if (dateTime >= t1 && dateTime < t1 + ONE_DAY)
            return true;
        else
            return false;
    }

    /**
     * Accepts times strictly after today's 23:59:59 mark and strictly before the same mark one day
     * later; the mark keeps the clock's millisecond part.
     */
    public static boolean isTomorrow(long dateTime) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        today.set(today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH),
            23, 59, 59);
        long t1 = today.getTimeInMillis();
        if (dateTime > t1 && dateTime < t1 + ONE_DAY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same construction as isTomorrow shifted by one more day, accepting times strictly between t1
     * + ONE_DAY and t1 + 2 * ONE_DAY.
     */
    public static boolean isDayAfterTomorrow(long dateTime) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date(System.currentTimeMillis()));
        today.set(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        long t1 = today.getTimeInMillis();
        if (dateTime > t1 + ONE_DAY && dateTime < t1 + 2 * ONE_DAY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same field comparison as isSameDate(long, long), starting from Date objects.
     */
    public static boolean isSameDate(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Counts calendar days by day-of-year difference, adding the length of each year crossed.
     * For example, Mar 1 22:00 to Mar 3 08:00 gives 2.
     */
    public static int getNightNumber(long startNightTime, long endNightTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startNightTime);
        int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(endNightTime);
        int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int endYear = calendar.get(Calendar.YEAR);
        // Each year between the two adds its own length, so day 365 of a 365-day year to day 2 of
        // the next gives 2 + 365 - 365 = 2.
        for (int y = startYear; y < endYear; y++) {
            endDayOfYear += getMaxDaysOfYear(y);
        }

        return endDayOfYear - startDayOfYear;
    }

    /**
     * 获取指定年里最大天数
     */
    private static int getMaxDaysOfYear(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // The actual maximum DAY_OF_YEAR is 366 in a leap year and 365 otherwise.
        return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /**
     * 当前时间的小时数(含分钟的小数部分)
     */
    public static float getCurrentHourTime() {
        Calendar c = Calendar.getInstance();
        // Dividing by 60f keeps the fraction, so 14:45 gives 14.75; seconds are ignored.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
    }

    /**
     * 显示当前日期, 时间(yyyy-MM-dd HH:mm:ss)
     */
    public static String getCurrentTimeFormat() {
        SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * Picks a string resource pattern by dateFormatType. Record items show the time only, item
     * titles show today, month-day or year-month-day, and the detail page shows the time only or
     * month-day-time. A null context returns an empty string, and any other type, including
     * FORMAT_TYPE_RECORDER_PHONE and FORMAT_TYPE_PERSONAL_FOOTPRINT, returns null.
     */
    public static String formatTimeStampString(Context context, long when,
        int dateFormatType) {
        if (context == null) {
            return "";
        }

        Time then = new Time();
        then.set(when);

        long nowMillis = System.currentTimeMillis();
        FormatTypeLast = dateFormatType;
        // The cached day start is reused while the clock stays within one ONE_DAY window from it;
        // a clock that moved backwards or past the window rebuilds it.
        if (NowTimeLast == null ||
            nowMillis < NowMillisLast || nowMillis >= NowMillisLast + ONE_DAY) {
            NowTimeLast = new Time();
            NowTimeLast.set(nowMillis);
            // Subtracts the elapsed hours, minutes and seconds but not the milliseconds: at
            // 10:20:30.400 it subtracts 37,230,000 ms, which leaves 00:00:00.400 today.
            NowMillisLast = nowMillis -
                (NowTimeLast.hour * ONE_HOUR + NowTimeLast.minute *
                    ONE_MINUTE + NowTimeLast.second * 1000);
        }
        ThenTimeLast = then;
        Time now = NowTimeLast;

        // sameYear also requires that then is not later in the year than now, so a future day this
        // year gets the year-month-day pattern; sameDay always implies sameYear.
        boolean sameYear = now.year == then.year && then.yearDay <= now.yearDay;
        boolean sameDay = sameYear && then.yearDay == now.yearDay;

        Resources res = context.getResources();
        switch (dateFormatType) {
        case FORMAT_TYPE_DOOR_SENSOR_RECORD_ITEM:
            String format = res.getString(R.string.mc_pattern_hour_minute_second);
            return then.format(format);
        case FORMAT_TYPE_DOOR_SENSOR_RECORD_ITEM_TITLE:
            if (sameDay) {
                format = res.getString(R.string.mc_pattern_today);
            } else if (sameYear){
                format = res.getString(R.string.mc_pattern_month_day_1);
            } else {
                format = res.getString(R.string.mc_pattern_year_month_day_1);
            }
            return then.format(format);
        case FORMAT_TYPE_DOOR_SENSOR_DETAIL_PAGE:
            if (sameDay){
                format = res.getString(R.string.mc_pattern_hour_minute_second);
            } else {
                format = res.getString(R.string.mc_pattern_month_day_hour_minute_second);
            }
            return then.format(format);
        }
        return null;
    }
}
