package com.valredex.hongkongcard.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utility {

    /**
     * How long ago a time was: "剛剛" within a minute, then minutes, hours or days ago, and the
     * date ("yyyy-MM-dd") from a week on.
     */
    public static String toDateString(Calendar calendar) {
        long seconds = (System.currentTimeMillis() - calendar.getTimeInMillis()) / 1000;
        if (seconds < 60) {
            return "剛剛";
        } else if (seconds < 3600) {
            return seconds / 60 + "分鐘前";
        } else if (seconds < 86400) {
            return seconds / 3600 + "小時前";
        } else if (seconds < 7 * 86400) {
            return seconds / 86400 + "日前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
