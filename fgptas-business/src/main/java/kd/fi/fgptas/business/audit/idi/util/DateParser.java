/*
 * Turns date text into a Date plus the pattern that matched, and lists each calendar day between
 * two Dates. parseDate rewrites localized year, month, day, hour, minute and second characters
 * into hyphen, space and colon separators, widens two-digit years, then tries fixed patterns in
 * order and returns the first that parses. getDateBetweenDays works on whole days, dropping the
 * time of day before walking the range.
 */
package kd.fi.fgptas.business.audit.idi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

/**
 *  1、解析日期
 *          1）简单格式
 *          2）横线分隔但含中文的日期
 *          3）中文格式
 *
 */
public class DateParser {
    private static final String RESOURCE = "fi-fgptas-business";
    private static final Log log = LogFactory.getLog(DateParser.class);

    /**
     * Each separator style runs from most to least detailed. SimpleDateFormat.parse ignores
     * trailing text, so a shorter pattern listed first would accept a value that has a time and
     * drop the time.
     */
    private static final String[] formats = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            // 斜杠分隔的格式
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd"
    };

    /**
     * 解析日期
     * @return pair：左边：格式，右边：日期
     */
    public static Pair<String, Date> parseDate(String dateString) {
        // 将日期中的中文：年、月、日、时、分、秒替换为分隔符

        String y = ResManager.loadKDString("年", "DateParser_0", RESOURCE);
        String m = ResManager.loadKDString("月", "DateParser_1", RESOURCE);
        String d = ResManager.loadKDString("日", "DateParser_2", RESOURCE);
        String h = ResManager.loadKDString("时", "DateParser_3", RESOURCE);
        String mi = ResManager.loadKDString("分", "DateParser_4", RESOURCE);
        String s = ResManager.loadKDString("秒", "DateParser_5", RESOURCE);
        // With the default resource strings, text shaped like yyyy年MM月dd日HH时mm分 becomes
        // "yyyy-MM-dd HH:mm:". That fails the seconds pattern at its end and then matches
        // "yyyy-MM-dd HH:mm". A null input throws NullPointerException here.
        dateString = dateString.replace(y, "-");
        dateString = dateString.replace(m, "-");
        dateString = dateString.replace(d, " ");
        dateString = dateString.replace(h, ":");
        dateString = dateString.replace(mi, ":");
        dateString = dateString.replace(s, "");
        dateString = dateString.replace("--:--", "00:00");

        // 二位年格式，如 19-02-21
        String[] split = dateString.split("-");
        // Only hyphen-separated text is widened. "19-02-21" splits into three parts with a
        // two-character first part and becomes "2019-02-21". "19/02/21" splits into one part and
        // is left as is.
        if (split.length > 1 && split[0].length() == 2) {
            dateString = "20" + dateString;
        }

        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                return new Pair<String, Date>(format, sdf.parse(dateString));
            } catch (ParseException e) {
                // ignore
            }
        }
        return null;
    }

    public static Set<String> getDateBetweenDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return null;
        }
        // Full timestamps are compared, so a start later on the same day as the end also returns
        // null.
        if (startDate.after(endDate)){
            return null;
        }

        Set<String> resultSet = new HashSet<>(10);

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing back cuts each bound to its calendar day in the
        // default time zone. A start late one evening and an end early the next morning therefore
        // yield both day strings, since the loop includes both ends.
        LocalDate beginLocalDate = LocalDate.parse(simpleDateFormat.format(startDate), dateTimeFormatter);
        LocalDate endLocalDate = LocalDate.parse(simpleDateFormat.format(endDate), dateTimeFormatter);
        // 遍历日期
        for (LocalDate currentDate = beginLocalDate; !currentDate.isAfter(endLocalDate); currentDate = currentDate.plusDays(1)) {
            // 加入重复值后返回false
            String date = currentDate.format(dateTimeFormatter);
            resultSet.add(date);
        }

        return resultSet;
    }
}
