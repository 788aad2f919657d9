/*
 * Converts Chinese time expressions found in free text into a TimeRange holding a start and end
 * LocalDate. timeNormalizer runs an ordered list of regular expressions over the text. Each hit is
 * replaced with a placeholder so that later, shorter patterns cannot match the same words again,
 * and is passed to parseTimeRange. parseTimeRange chooses a branch by the shape of the matched
 * text and computes the dates from the captured numbers or from the current clock, using helpers
 * for quarter labels, quarter spans and 近N expressions. One result is returned as is, two or more
 * are merged, and none gives null; the only shared state is the static pattern array.
 */
package com.garralin.imagedb.dataset.util;

import com.garralin.imagedb.dataset.dto.hanlp.TimeRange;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 时间归一化工具类
 * 将各种时间描述转换为具体的日期区间
 */
public class TimeNormalizerUtil {

    // 时间词汇模式匹配
    private static final Pattern[] PATTERNS = {
            // 具体日期时间
            Pattern.compile("(\\d{4})年(\\d{1,2})月(\\d{1,2})日"),
            Pattern.compile("(\\d{4})年(\\d{1,2})月"),
            Pattern.compile("(\\d{4})年(第[一二三四1-4])季度"),
            Pattern.compile("(\\d{1,2})月(\\d{1,2})日"),
            Pattern.compile("(\\d{4})年"),
            Pattern.compile("(?<![近\\d])(\\d{1,2})月"),
            Pattern.compile("(第[一二三四1-4])季度"),

            // 相对时间词汇
            Pattern.compile("近(\\d+)天"),
            Pattern.compile("近(\\d+)个?星期"),
            Pattern.compile("近(\\d+)个?周"),
            Pattern.compile("近(\\d+)个?月"),
            Pattern.compile("近(\\d+)年"),
            Pattern.compile("近一周"),
            Pattern.compile("上周"),
            Pattern.compile("上个月"),
            Pattern.compile("昨天"),
            Pattern.compile("今天"),
            Pattern.compile("前天"),
            Pattern.compile("本周"),
            Pattern.compile("这周"),
            Pattern.compile("本月"),
            Pattern.compile("这个月"),
            Pattern.compile("本季度"),
            Pattern.compile("当前季度"),
            Pattern.compile("这个季度"),
            Pattern.compile("去年"),
            Pattern.compile("今年"),
            Pattern.compile("前年")
    };

    /**
     * 归一化时间表达式
     *
     * @param text 包含时间描述的文本
     * @return 归一化后的时间范围，如果未识别出时间则返回null
     */
    public static TimeRange timeNormalizer(String text) {
        // Holds one range per match that parsed successfully, in PATTERNS order: full dates,
        // year-month, year-quarter, month-day, bare year, bare month and bare quarter come before
        // the relative words.
        List<TimeRange> timeRanges = new ArrayList<>();

        // 遍历所有模式进行匹配
        for (Pattern pattern : PATTERNS) {
            // The matcher is built on the text after earlier patterns' hits were replaced, so a
            // year-month match leaves no digits for the bare-year or bare-month patterns to find.
            Matcher matcher = pattern.matcher(text);
            // Reassigning text inside this loop does not affect the current matcher, which keeps
            // scanning the string it was created on; replace swaps every occurrence of the matched
            // words, so the placeholder only hides them from later patterns.
            while (matcher.find()) {
                // 将匹配到的文本替换为占位符
                text = text.replace(matcher.group(), "#TIME#");

                // 解析时间范围
                TimeRange timeRange = parseTimeRange(matcher);
                // parseTimeRange gives null for impossible values such as month 13 or day 30 of
                // February; such matches are still masked but add no range.
                if (timeRange != null) {
                    timeRanges.add(timeRange);
                }
            }
        }

        // 如果只有一个时间范围，直接返回
        if (timeRanges.size() == 1) {
            // A single match keeps its own original text and dates.
            return timeRanges.get(0);
        }

        // 多个时间范围，返回复合范围
        if (timeRanges.size() > 1) {
            // Ranges are ordered by position in PATTERNS, not by where they appear in the text.
            // The span runs from the earlier start of the first two ranges to the later end of
            // them, and any third or later range is dropped.
            return new TimeRange(
                    timeRanges.get(0).getOriginalText() + " " + timeRanges.get(1).getOriginalText(),
                    timeRanges.get(0).getStartDate().isBefore(timeRanges.get(1).getStartDate())
                            ? timeRanges.get(0).getStartDate() : timeRanges.get(1).getStartDate(),
                    timeRanges.get(0).getEndDate().isAfter(timeRanges.get(1).getEndDate())
                            ? timeRanges.get(0).getEndDate() : timeRanges.get(1).getEndDate()
            );
        }

        // Reached when no pattern matched or every match failed to parse.
        return null;
    }

    /**
     * 解析匹配到的时间表达式
     */
    private static TimeRange parseTimeRange(Matcher matcher) {
        // Branches are chosen by the shape of the whole matched text, not by which pattern
        // produced it, so the order of the checks below is what separates overlapping forms.
        String matchedText = matcher.group();
        // The clock is read once here for the branches that use now; the 昨天, 今天, 前天 and 上个月
        // branches read it again through LocalDate.now() or YearMonth.now().
        LocalDateTime now = LocalDateTime.now();

        // Any exception from number parsing or date construction, including out-of-range values,
        // is caught below and becomes a null result.
        try {
            // 具体日期: 2024年12月1日
            if (matchedText.matches("\\d{4}年\\d{1,2}月\\d{1,2}日")) {
                int year = Integer.parseInt(matcher.group(1));
                int month = Integer.parseInt(matcher.group(2));
                int day = Integer.parseInt(matcher.group(3));
                // LocalDate.of throws for a day that does not exist in that month, and the catch
                // turns this into null.
                LocalDate date = LocalDate.of(year, month, day);
                return new TimeRange(matchedText, date, date);
            }

            // 年月: 2024年12月
            if (matchedText.matches("\\d{4}年\\d{1,2}月")) {
                int year = Integer.parseInt(matcher.group(1));
                int month = Integer.parseInt(matcher.group(2));
                YearMonth yearMonth = YearMonth.of(year, month);
                LocalDate start = yearMonth.atDay(1);
                // atEndOfMonth follows month length and leap years, so month 2 ends on day 28 or
                // 29.
                LocalDate end = yearMonth.atEndOfMonth();
                return new TimeRange(matchedText, start, end);
            }

            // 月日: 12月1日 (默认当年)
            if (matchedText.matches("\\d{1,2}月\\d{1,2}日")) {
                int month = Integer.parseInt(matcher.group(1));
                int day = Integer.parseInt(matcher.group(2));
                // Without a year, the current year is used whether the day has already passed or
                // is still ahead.
                int year = now.getYear();
                LocalDate date = LocalDate.of(year, month, day);
                return new TimeRange(matchedText, date, date);
            }

            // 年份: 2024年
            if (matchedText.matches("\\d{4}年")) {
                int year = Integer.parseInt(matcher.group(1));
                LocalDate start = LocalDate.of(year, 1, 1);
                LocalDate end = LocalDate.of(year, 12, 31);
                return new TimeRange(matchedText, start, end);
            }

            // 月份: 12月 (默认当年)
            if (matchedText.matches("\\d{1,2}月")) {
                // The lookbehind in PATTERNS keeps this from receiving month numbers preceded by 近
                // or by another digit; month 0 or a month above 12 throws and yields null.
                int month = Integer.parseInt(matcher.group(1));
                int year = now.getYear();
                YearMonth yearMonth = YearMonth.of(year, month);
                LocalDate start = yearMonth.atDay(1);
                LocalDate end = yearMonth.atEndOfMonth();
                return new TimeRange(matchedText, start, end);
            }

            // 具体季度: 2024年第一季度
            if (matchedText.matches("\\d{4}年第[一二三四1-4]季度")) {
                int year = Integer.parseInt(matcher.group(1));
                String quarterStr = matcher.group(2);
                // group(2) is the 第 prefix plus the numeral, such as 第二, which parseQuarter maps
                // to 2.
                int quarter = parseQuarter(quarterStr);
                return createQuarterRange(year, quarter, matchedText);
            }

            // 当年季度: 第一季度 (默认当年)
            if (matchedText.matches("第[一二三四1-4]季度")) {
                String quarterStr = matcher.group(1);
                int quarter = parseQuarter(quarterStr);
                int year = now.getYear();
                return createQuarterRange(year, quarter, matchedText);
            }

            // 近一周
            if (matchedText.equals("近一周")) {
                // This check must come before the startsWith("近") check, because parseRelativeTime
                // only accepts digits and would return null for 近一周. The span is today minus seven
                // days through today, eight calendar days, while 近1周 gives seven.
                LocalDate today = now.toLocalDate();
                return new TimeRange(matchedText, today.minusWeeks(1), today);
            }

            // 近N天/星期/周/月/年
            if (matchedText.startsWith("近")) {
                return parseRelativeTime(matchedText, matcher, now);
            }

            // 上周
            if (matchedText.equals("上周")) {
                LocalDate today = now.toLocalDate();
                LocalDate lastWeek = today.minusWeeks(1);
                // Stepping back one week and then moving to the Monday on or before and the Sunday
                // on or after gives the whole Monday-to-Sunday week before the current one; on a
                // Sunday, lastWeek is itself a Sunday and stays as the end.
                LocalDate start = lastWeek.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate end = lastWeek.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
                return new TimeRange(matchedText, start, end);
            }

            // 上个月
            if (matchedText.equals("上个月")) {
                // minusMonths carries into the year, so in month 1 this gives month 12 of the
                // previous year.
                YearMonth lastMonth = YearMonth.now().minusMonths(1);
                LocalDate start = lastMonth.atDay(1);
                LocalDate end = lastMonth.atEndOfMonth();
                return new TimeRange(matchedText, start, end);
            }

            // 昨天
            if (matchedText.startsWith("昨天")) {
                // 昨天 and 前天 resolve to one and two days before the system-default date, as
                // single-day ranges.
                return new TimeRange(matchedText,
                    LocalDate.now().minusDays(1),
                    LocalDate.now().minusDays(1));
            }

            // 今天
            if (matchedText.startsWith("今天")) {
                return new TimeRange(matchedText,
                    LocalDate.now(),
                    LocalDate.now());
            }

            // 前天
            if (matchedText.startsWith("前天")) {
                return new TimeRange(matchedText,
                    LocalDate.now().minusDays(2),
                    LocalDate.now().minusDays(2));
            }

            // 本周/这周
            if (matchedText.startsWith("本周") || matchedText.startsWith("这周")) {
                LocalDate today = now.toLocalDate();
                // Weeks run Monday to Sunday, so on a Monday the start is today and on a Sunday
                // the end is today.
                LocalDate start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate end = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
                return new TimeRange(matchedText, start, end);
            }

            // 本月/这个月
            if (matchedText.startsWith("本月") || matchedText.startsWith("这个月")) {
                int month = now.getMonthValue();
                int year = now.getYear();
                YearMonth yearMonth = YearMonth.of(year, month);
                LocalDate start = yearMonth.atDay(1);
                LocalDate end = yearMonth.atEndOfMonth();
                return new TimeRange(matchedText, start, end);
            }

            // 本季度/当前季度/这个季度
            if (matchedText.startsWith("本季度") || matchedText.startsWith("当前季度")
                    || matchedText.startsWith("这个季度")) {
                // For example, month 8 gives quarter 3, which spans months 7 to 9 of the current
                // year.
                int quarter = getCurrentQuarter(now);
                return createQuarterRange(now.getYear(), quarter, matchedText);
            }

            // 去年
            if (matchedText.startsWith("去年")) {
                int year = now.getYear() - 1;
                LocalDate start = LocalDate.of(year, 1, 1);
                LocalDate end = LocalDate.of(year, 12, 31);
                return new TimeRange(matchedText, start, end);
            }

            // 今年/本年
            if (matchedText.startsWith("今年") || matchedText.startsWith("本年")) {
                int year = now.getYear();
                LocalDate start = LocalDate.of(year, 1, 1);
                LocalDate end = LocalDate.of(year, 12, 31);
                return new TimeRange(matchedText, start, end);
            }

            // 前年
            if (matchedText.startsWith("前年")) {
                int year = now.getYear() - 2;
                LocalDate start = LocalDate.of(year, 1, 1);
                LocalDate end = LocalDate.of(year, 12, 31);
                return new TimeRange(matchedText, start, end);
            }

        } catch (Exception e) {
            // 解析失败,返回null
            System.err.println("解析时间描述失败: " + matchedText + ", 错误: " + e.getMessage());
        }

        return null;
    }

    /**
     * 解析季度
     */
    private static int parseQuarter(String quarterStr) {
        // quarterStr is the 第-prefixed group, such as 第三 or 第3. The checks run from 1 to 4, and
        // the final return of 1 is the fallback when none of them hit.
        if (quarterStr.contains("一") || quarterStr.contains("1")) return 1;
        if (quarterStr.contains("二") || quarterStr.contains("2")) return 2;
        if (quarterStr.contains("三") || quarterStr.contains("3")) return 3;
        if (quarterStr.contains("四") || quarterStr.contains("4")) return 4;
        return 1;
    }

    /**
     * 获取当前季度
     */
    private static int getCurrentQuarter(LocalDateTime now) {
        int month = now.getMonthValue();
        // Integer division maps months 1–3 to 1, 4–6 to 2, 7–9 to 3 and 10–12 to 4; for example,
        // month 11 gives 10/3+1 = 4.
        return (month - 1) / 3 + 1;
    }

    /**
     * 创建季度时间范围
     */
    private static TimeRange createQuarterRange(int year, int quarter, String originalText) {
        // Quarter 3 gives months 7 through 9. quarter must be from 1 to 4, otherwise LocalDate.of
        // throws.
        int startMonth = (quarter - 1) * 3 + 1;
        int endMonth = quarter * 3;
        LocalDate start = LocalDate.of(year, startMonth, 1);
        // Starting from day 1 and then adjusting to the last day handles quarter-end months of 30
        // or 31 days.
        LocalDate end = LocalDate.of(year, endMonth, 1).with(TemporalAdjusters.lastDayOfMonth());
        return new TimeRange(originalText, start, end);
    }

    /**
     * 解析相对时间表达式
     */
    private static TimeRange parseRelativeTime(String matchedText, Matcher matcher, LocalDateTime now) {
        // 近N天
        if (matchedText.matches("近\\d+天")) {
            // group(1) is the digit run from the 近 patterns; a value beyond int range throws
            // NumberFormatException, which parseTimeRange catches.
            int days = Integer.parseInt(matcher.group(1));
            LocalDate end = now.toLocalDate();
            // Today counts as one of the days, so 近7天 runs from six days ago through today; N of 0
            // gives a start one day after the end.
            LocalDate start = end.minusDays(days - 1);
            return new TimeRange(matchedText, start, end);
        }

        // 近N个星期/周
        if (matchedText.matches("近\\d+个?星期") || matchedText.matches("近\\d+个?周")) {
            int weeks = Integer.parseInt(matcher.group(1));
            LocalDate end = now.toLocalDate();
            // Subtracting N weeks and then adding a day keeps the span at exactly N×7 days
            // including today; for example, 近2周 covers 14 days.
            LocalDate start = end.minusWeeks(weeks).plusDays(1);
            return new TimeRange(matchedText, start, end);
        }

        // 近N个月
        if (matchedText.matches("近\\d+个?月")) {
            int months = Integer.parseInt(matcher.group(1));
            LocalDate end = now.toLocalDate();
            // When today's day number does not exist in the target month, minusMonths moves to
            // that month's last day, so the span length depends on month lengths.
            LocalDate start = end.minusMonths(months).plusDays(1);
            return new TimeRange(matchedText, start, end);
        }

        // 近N年
        if (matchedText.matches("近\\d+年")) {
            int years = Integer.parseInt(matcher.group(1));
            LocalDate end = now.toLocalDate();
            // This uses the same inclusive scheme as the other 近 forms; minusYears from day 29 of
            // month 2 lands on day 28 when the target year is not a leap year.
            LocalDate start = end.minusYears(years).plusDays(1);
            return new TimeRange(matchedText, start, end);
        }

        // Reached only when the text starts with 近 but fits none of the four forms above.
        return null;
    }
}
