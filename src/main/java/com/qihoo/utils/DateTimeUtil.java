/*
 * Date helpers for day and year comparisons, day intervals and short display strings.
 * formatAsDateOrTimeString picks a format with isSameDay and isSameYear: time of day for today,
 * month and day within this year, a string resource for older past dates, and a full date
 * otherwise. The three formatters are static and shared by every call.
 */
package com.qihoo.utils;

import android.content.Context;
import android.text.format.Time;

import com.gamestore.utils.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期时间工具类
 */
public final class DateTimeUtil {

    private static final String TAG = "DateTimeUtil";

    /**
     * 完整日期格式
     */
    private static final SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 同一年
     */
    private static final SimpleDateFormat DATE_FORMAT_SAME_YEAR = new SimpleDateFormat("M月d日");

    /**
     * 同一天的格式
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * 判断是否是新的一天
     */
    public static boolean isNewDay(Long time) {
        // Returns true when time falls before today's 00:00:00 in GMT+8 (for example, yesterday
        // evening). The zone is GMT+8 rather than the device zone, and a null Long throws on
        // unboxing.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // 设置为0点
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        if (cal.getTimeInMillis() > time) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断日期是否与当前时间为同一年
     *
     * @param date 待比较的时间
     * @return 是否是同一年
     */
    public static boolean isSameYear(long date) {
        // -1 is treated as no date.
        if (date == -1) {
            return false;
        }

        // Both calendars use the device time zone, unlike isNewDay.
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarWrong = Calendar.getInstance();

        calendarWrong.setTime(new Date(date));

        if (calendarNow.get(Calendar.YEAR) == calendarWrong.get(Calendar.YEAR)) {
            return true;
        }

        return false;
    }

    /**
     * 判断两个日期间隔(大于/等于)某个时间，比如说大于等于七天
     */
    public static boolean twoDataIntervalIsOk(long newDate, long date, int dayInterval) {
        boolean result = false;
        int intervalDay = 0;
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(newDate);

        int a = cal2.get(Calendar.YEAR);
        int b = cal2.get(Calendar.DAY_OF_YEAR);
        cal2.setTimeInMillis(date);
        int c = cal2.get(Calendar.YEAR);
        int d = cal2.get(Calendar.DAY_OF_YEAR);
        // Starts from the day-of-year difference, then adds the length of each full year between
        // the two dates. Example: newDate on Jan 2 2021 (day 2) and date on Dec 30 2020 (day 365)
        // gives 2 - 365 = -363, plus 366 for 2020, which is 3.
        intervalDay = b - d;
        for (int y = Math.min(a, c); y < Math.max(a, c); y++) {
            cal2.set(Calendar.YEAR, y);
            intervalDay += (a > c ? 1 : -1) * cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        // The absolute value makes argument order irrelevant, and the count is in calendar days,
        // not 24-hour spans.
        intervalDay = Math.abs(intervalDay);

        // 天数间隔大于等于指定值
        if (intervalDay >= dayInterval) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 判断日期是否与当前时间为同一天
     *
     * @param date 待比较的时间
     * @return 是否是同一天
     */
    public static boolean isSameDay(long date) {
        if (date == -1) {
            return false;
        }

        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarWrong = Calendar.getInstance();

        calendarWrong.setTime(new Date(date));

        // Year, month and day of month must all match in the device time zone.
        if (calendarNow.get(Calendar.YEAR) == calendarWrong.get(Calendar.YEAR)
                && calendarNow.get(Calendar.MONTH) == calendarWrong.get(Calendar.MONTH)
                && calendarNow.get(Calendar.DAY_OF_MONTH) == calendarWrong.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }

        return false;
    }

    /**
     * 格式化为时间或者日期
     *
     * @param context 上下文
     * @param date    参数时间
     * @return 格式化后的字符串
     */
    public static String formatAsDateOrTimeString(Context context, Date date) {
        // date must be non-null.
        final long targetTimeTick = date.getTime();
        String ret;
        if (isSameDay(targetTimeTick)) {
            ret = TIME_FORMAT.format(date);
        } else if (isSameYear(targetTimeTick)) {
            ret = DATE_FORMAT_SAME_YEAR.format(date);
        } else {
            // A date in another year counts as past only if it is earlier than now; a future one
            // falls through to the full format.
            long now = System.currentTimeMillis();
            // 早于当前时间
            if (targetTimeTick < now) {
                ret = context.getString(R.string.global_date_one_years_ago);
            } else {
                ret = DATE_FORMAT_FULL.format(date);
            }
        }
        return ret;
    }

    public static String formatAsDateString2(Date date) {
        return DATE_FORMAT_FULL.format(date);
    }

    public static boolean isOverDay(String tag, long time, int day) {
        long currentTime = -1;
        boolean result = false;
        if (time > 0) {
            currentTime = System.currentTimeMillis();
            // Counts whole 24-hour periods with truncation: 47 hours is 1 day, so day = 2 gives
            // false. A time of 0 or less always gives false.
            result = ((currentTime - time) / (1000 * 60 * 60 * 24)) >= day;
        }

        // When time is not positive, currentTime stays -1 in the logged output.
        if (LogUtils.isEnable()) {
            Time currentT = new Time();
            currentT.set(currentTime);

            Time timeT = new Time();
            timeT.set(time);
            LogUtils.d(TAG, "isOverDay.tag = " + tag + "\ncurrentTime = " + currentT.format3339(false)
                    + "\ntime = " + timeT.format3339(false) + "\nday = " + day + "\nresult = " + result);
        }

        return result;
    }
}
