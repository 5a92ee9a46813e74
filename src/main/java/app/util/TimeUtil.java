/*
 * Small time helpers: integer differences in a given unit, a short expiry text built from a
 * millisecond clock and an end time in seconds, and formatting of a timestamp string given in
 * seconds.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /**
     * @param base 基础时间 ms
     * @param diff 对比时间 ms
     * @param unit 单位
     * @return 差值
     */
    public static long getElapsedUnits(Long base, Long diff, int unit) {
        // Integer division truncates toward zero: base 0, diff 119999, unit 60000 gives 1.
        return (diff - base) / unit;
    }

    public static Long toEpochMillis(Date date) {
        return date.getTime();
    }

    // now 为毫秒，endTime 为秒
    public static String describeExpiry(long now, long endTime) {
        String format = null;
        // Converts the end time from seconds to milliseconds before comparing it with now.
        endTime *= 1000;
        if (now >= endTime) {
            format = "已过期";
        } else {
            long minute = getElapsedUnits(now, endTime, Constant.minute);
            // Less than a full minute left also counts as expired.
            if (minute == 0) {
                format = "已过期";
            } else if (minute < 60) {
                format = minute + "分钟后过期";
            } else {
                long hour = getElapsedUnits(now, endTime, Constant.hour);
                // Example: 3 hours left gives 180 minutes, then hour 3, "3小时后过期"; 30 hours gives
                // "2天后过期". At 120 hours or more no branch matches and null is returned.
                if (hour < 24) {
                    format = hour + "小时后过期";
                } else if (hour < 48) {
                    format = "2天后过期";
                } else if (hour < 72) {
                    format = "3天后过期";
                } else if (hour < 96) {
                    format = "4天后过期";
                } else if (hour < 120) {
                    format = "5天后过期";
                }
            }
        }
        return format;
    }

    public static String formatTimestamp(String t,String fmt) {
        // Appends "000" to turn seconds into milliseconds: "5" becomes 5000 ms. Text that is not a
        // number makes Long.valueOf throw NumberFormatException.
        Long ts = Long.valueOf(t + "000");
        return new SimpleDateFormat(fmt).format(new Date(ts));
    }

    private class Constant {
        public static final int minute = 1000 * 60;
        public static final int hour = 1000 * 60 * 60;
    }
}
