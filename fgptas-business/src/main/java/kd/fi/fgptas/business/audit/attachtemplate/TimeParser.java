/*
 * Converts time text to HH:mm:ss along one of three routes. A strict 24-hour parse is tried first.
 * Text carrying an AM/PM marker goes to a normalizing 12-hour parse. Anything else is cut at
 * whitespace, '+' or parentheses so that time zone suffixes are dropped. Every route reports
 * failure as IllegalArgumentException. The formatters and patterns are immutable, so no mutable
 * state is shared.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 时间解析转HH:mm:ss
 */
public class TimeParser {
    // 24小时制标准格式（严格检查）
    private static final DateTimeFormatter TIME_24H = new DateTimeFormatterBuilder()
            .appendPattern("HH:mm[:ss]")
            .toFormatter();

    /**
     * Requires hour, minutes, optional seconds, a space, then AM or PM. Matching is
     * case-insensitive, using US marker names.
     */
    private static final DateTimeFormatter TIME_12H = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("h:mm[:ss] a")
            .toFormatter(Locale.US);

    // 用于去掉时区等非时间部分
    private static final Pattern TZ_PATTERN = Pattern.compile("[\\s+()]");

    // 匹配含上午/下午标识（AM、PM、a.m.、p.m. 等）的时间
    private static final Pattern AM_PM_PATTERN = Pattern.compile("(?i).*?([ap])\\s*\\.?\\s*[m]\\s*\\.?.*?");

    public static String convertToHHmmss(String timeStr) {
        if (isValid24H(timeStr)) {
            return parseAndFormat(timeStr, TIME_24H);
        } else if (AM_PM_PATTERN.matcher(timeStr).matches()) {
            return parse12HFormat(timeStr);
        } else {
            return parseTimeWithTimezone(timeStr);
        }
    }

    /**
     * The parse exception is rethrown as IllegalArgumentException, so callers see one exception
     * type.
     */
    private static String parseAndFormat(String timeStr, DateTimeFormatter formatter) {
        try {
            LocalTime time = LocalTime.parse(timeStr, formatter);
            return time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid time format: " + timeStr);
        }
    }

    /**
     * 验证是否为标准24小时制
     */
    private static boolean isValid24H(String timeStr) {
        try {
            LocalTime.parse(timeStr, TIME_24H);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Example: "3:05p.m." becomes "3:05pm", then "3:05PM", then "3:05 PM", and is padded to
     * "3:05:00 PM", giving 15:05:00.
     */
    private static String parse12HFormat(String timeStr) {
        try {
            // 预处理：去除所有点号并标准化
            String normalized = timeStr.trim()
                    .replaceAll("[.]", "") // 移除所有点号
                    .replaceAll("\\s+", " ") // 合并多个空格
                    .toUpperCase() // 统一转为大写
                    .replaceAll("(\\d)([AP]M)", "$1 $2"); // 分钟后紧跟的AM/PM前补空格

            // 补全秒部分
            if (!normalized.contains(":")) {
                // This is caught by the catch block below and rethrown with the 12-hour message.
                throw new IllegalArgumentException("Invalid time: " + timeStr);
            } else {
                String[] parts = normalized.split(" ");
                String timePart = parts[0];
                if (timePart.split(":").length == 2) {
                    // Only the first token after the time is kept, so "3:05 PM EST" becomes
                    // "3:05:00 PM". A missing marker token fails here and ends in the catch below.
                    normalized = timePart + ":00 " + parts[1];
                }
            }

            final LocalTime time = LocalTime.parse(normalized, TIME_12H);
            return time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid 12-hour format: " + timeStr);
        }
    }

    private static String parseTimeWithTimezone(String timeStr) {
        // 移除所有时区标识
        final String[] parts = TZ_PATTERN.split(timeStr);
        String timePart = parts[0];
        if (timePart.split(":").length == 2) {
            timePart = timePart + ":00";
        }

        try {
            final LocalTime time = LocalTime.parse(timePart, TIME_24H);
            return time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid time with timezone: " + timeStr);
        }
    }
}
