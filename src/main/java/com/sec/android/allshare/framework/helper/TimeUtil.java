/*
 * Converts a millisecond duration to an "HH:MM:SS" string, and parses an "H:M:S[.fraction]" string
 * back to whole seconds, not milliseconds.
 */
package com.sec.android.allshare.framework.helper;

import com.sec.android.allshare.stack.util.DLog;

import java.util.StringTokenizer;

public class TimeUtil {
    private static final String TAG = "TimeUtil";

    static public String getTimeString(long p_totalTime) {
        String timeString = "00:00:00";
        // Zero or a negative value gives "00:00:00". Example: 3725000 ms is 3725 s, which is 62
        // min 5 s, which is 1 h 2 min 5 s, giving "01:02:05". Hours above 99 print with more
        // digits.
        if (p_totalTime > 0) {
            long sec = p_totalTime / 1000;
            long min = sec == 0 ? 0 : sec / 60;
            sec %= 60;
            long hour = min / 60;
            min %= 60;
            timeString = String.format("%02d:%02d:%02d", hour, min, sec);
        }
        return timeString;
    }

    static public long getTimeLong(String timeStr) {
        long totalTime = 0;
        // A null timeStr throws NullPointerException here, outside the try.
        StringTokenizer stk1 = new StringTokenizer(timeStr, ":");

        try {
            if (stk1.hasMoreTokens() == true) {
                String hour = stk1.nextToken();
                // Fields are read in the order hours, minutes, seconds, so "05" alone means 5
                // hours (18000). "01:02:05.500" gives 3600 + 120 + 5 = 3725, and the fraction is
                // dropped.
                totalTime = 60 * 60 * Long.valueOf(hour);
            }
            if (stk1.hasMoreTokens() == true) {
                String min = stk1.nextToken();
                totalTime += 60 * Long.valueOf(min);
            }

            if (stk1.hasMoreTokens() == true) {
                String second = stk1.nextToken();
                StringTokenizer stk2 = new StringTokenizer(second, ".");
                second = stk2.nextToken();
                totalTime += Long.valueOf(second);
            }
        } catch (NumberFormatException e) {
            DLog.w_service(TAG, " NumberFormatException" + timeStr, e);
            totalTime = 0;
        }

        return totalTime;
    }
}
