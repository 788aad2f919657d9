package com.garralin.adf.dms.common.util;

import java.util.Date;

/**
 * Stand-in for the platform's date helpers.
 */
public class DateTimeUtil {

    /**
     * Elapsed time between two instants, for log lines, e.g. "1分2.345秒".
     */
    public static String getTimeIntervalStr(Date start, Date end) {
        long ms = end.getTime() - start.getTime();
        long minutes = ms / 60000;
        double seconds = (ms % 60000) / 1000.0;
        return (minutes > 0 ? minutes + "分" : "") + seconds + "秒";
    }
}
