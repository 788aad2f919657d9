/*
 * Converts between Date and String for image metadata and turns day ranges into SQL between
 * clauses. parse recognises a few timestamp layouts, trims fraction digits down to milliseconds or
 * goes through Instant for UTC strings, and otherwise passes the string to Hutool's DateUtil.
 * convertTimeFilters widens each start/end pair to whole days.
 */
package com.garralin.imagedb.dataset.util;

import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.imagedb.dataset.dto.query.TimeFilterDTO;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @description 时间处理工具类
 */
public class ImageDateUtil {

    public static String format(Date date,String format){
        // A null date gives null instead of a formatted string, so optional fields can be passed
        // straight through.
        if(date==null)
            return null;
        return DateUtil.format(date,format);
    }

    public static Date parse(String dateStr){
        if(StringUtil.isEmptyOrWhiteSpace(dateStr))
            return  null;

        //日期字符串转化成时间类型处理
        //需要处理的字符串格式有：yyyy-MM-dd HH:mm:ss.SSSSSS  yyyy-MM-dd HH:mm:ss.SSSSSSSSS  yyyy-MM-dd HH:mm:ss  2022-05-09T16:42:16Z  2022-05-09
        if(dateStr.length()== "yyyy-MM-dd HH:mm:ss.SSSSSSSSS".length()){
            //9位的秒小数部分，截去后6位
            dateStr = dateStr.substring(0,dateStr.length()-6);
            // Only a 29-character value with nine fraction digits gets here; dropping the last six
            // leaves three millisecond digits. No 'T' check is made, so any 29-character string
            // takes this path.
            return DateUtil.parse(dateStr);
        }else if(dateStr.toUpperCase(Locale.ROOT).contains("T") && dateStr.length()== "yyyy-MM-dd HH:mm:ss.SSSSSS".length()){
            //2022-07-01T02:54:29.707401  格式转化
            dateStr = dateStr.substring(0,dateStr.length()-3);
            // Only a 26-character string containing a T gets here: three of the six fraction
            // digits are dropped, then the T becomes a space.
            dateStr = dateStr.replace("T"," ");
            return DateUtil.parse(dateStr);
        }else if(dateStr.toUpperCase(Locale.ROOT).endsWith("Z")){
            //2022-07-01T03:00:48Z

            //ISO_INSTANT
            Instant instant = Instant.parse(dateStr);
            // A string ending in Z is read as an ISO-8601 instant in UTC; Instant.parse throws
            // DateTimeParseException if the rest doesn't match.
            return Date.from(instant);
        }
        return DateUtil.parse(dateStr);
    }

    public static  List<String> convertTimeFilters(List<TimeFilterDTO> timeArray, String timeFiField){
        List<String> timeFilters = new ArrayList<>();

        for (TimeFilterDTO timeFilterDTO : timeArray) {
            Calendar calendar = Calendar.getInstance();
            // The start is moved to 00:00:00 and the end to 23:59:59 of their own days in the
            // default time zone. A range within one day therefore spans that day's first to last
            // second; milliseconds stay on the Calendar, but the pattern leaves them out.
            calendar.setTime(timeFilterDTO.getStartTime());
            // 将小时置0
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            // 将分钟置0
            calendar.set(Calendar.MINUTE, 0);
            // 将秒置0
            calendar.set(Calendar.SECOND, 0);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String start = dateFormat.format(calendar.getTime());

            calendar.setTime(timeFilterDTO.getEndTime());
            // 将小时置23
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            // 将分钟置59
            calendar.set(Calendar.MINUTE, 59);
            // 将秒置59
            calendar.set(Calendar.SECOND, 59);
            String end = dateFormat.format(calendar.getTime());

            String item = String.format("(%s between '%s' and '%s')", timeFiField, start, end);
            timeFilters.add(item);
        }
        return  timeFilters;
    }

}
