/*
 * Normalizes free-form date text and reformats it as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. Localized
 * year, month, day, hour, minute and second markers are first replaced with separators. The text
 * is then tried against a fixed list of strict patterns, and the first that parses wins. parseDate
 * is synchronized because it formats through two shared SimpleDateFormat instances, which are not
 * thread-safe. parser maps an unparseable result to an empty string.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.fgptas.common.enums.AuditElementFieldType;

public class DateParser {
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * Order decides ambiguous input: "03-04-25" is read as month 03, day 04 by MM-dd-yy before
     * dd-MM-yy is tried. SimpleDateFormat.parse may ignore trailing text, so the long pattern sits
     * before yyyy-MM-dd, which would otherwise drop the time part.
     */
    public static final List<String> DATE_FORMATS = new ArrayList<String>() {
        {
            // 短横线
            add("MM-dd-yy");
            add("dd-MM-yy");
            add("MM-dd-yyyy");
            add("dd-MM-yyyy");
            add("yyyy-MM-dd HH:mm:ss");
            add("yyyy-MM-dd");

            // 斜杠分隔（Slash /）
            add("MM/dd/yy");
            add("dd/MM/yy");
            add("MM/dd/yyyy");
            add("dd/MM/yyyy");
            add("yyyy/MM/dd");

            // 点分隔（Dot .）
            add("MM.dd.yy");
            add("dd.MM.yy");
            add("MM.dd.yyyy");
            add("dd.MM.yyyy");
            add("yyyy.MM.dd");

            // 无分隔符（No Separator）
            add("MMddyy");
            add("ddMMyy");
            add("MMddyyyy");
            add("ddMMyyyy");
            add("yyyyMMdd");
        }
    };

    // 短日期格式（YYYY-MM-DD）
    private static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // 长日期格式（YYYY-MM-DD HH:MM:SS）
    private static final SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public static synchronized String parseDate(String dateString, String type) {
        if (dateString == null || dateString.trim().isEmpty()) {
            return "";
        }

        // 替换年月日时分秒为对应的符号
        String y = ResManager.loadKDString("年", "DateParser_0", RESOURCE);
        String m = ResManager.loadKDString("月", "DateParser_1", RESOURCE);
        String d = ResManager.loadKDString("日", "DateParser_2", RESOURCE);
        String h = ResManager.loadKDString("时", "DateParser_3", RESOURCE);
        String mi = ResManager.loadKDString("分", "DateParser_4", RESOURCE);
        String s = ResManager.loadKDString("秒", "DateParser_5", RESOURCE);
        // This must be checked before the replacements below remove the year marker.
        boolean yearFirst = dateString.contains(y);
        dateString = dateString.replace(y, "-");
        dateString = dateString.replace(m, "-");
        // The day marker becomes a space so that date and time parts stay separated. A trailing
        // space is trimmed later.
        dateString = dateString.replace(d, " ");
        dateString = dateString.replace(h, ":");
        dateString = dateString.replace(mi, ":");
        dateString = dateString.replace(s, "");

        // 年在前的两位年份补全为20xx
        String[] split = dateString.split("-");
        // Example: "24年5月6日" becomes "24-5-6 ". Its first piece has two digits, so the text
        // becomes "2024-5-6 ", which yyyy-MM-dd then parses to 2024-05-06.
        if (yearFirst && split.length > 1 && split[0].length() == 2) {
            dateString = "20" + dateString;
        }
        // 去掉前后空格
        dateString = dateString.trim();

        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setLenient(false); // 关闭宽松模式，严格匹配格式

            try {
                Date date = sdf.parse(dateString);
                // type must not be null. Any value other than the short-date value selects the
                // long format, which prints 00:00:00 when the input had no time.
                boolean isShortType = type.equals(AuditElementFieldType.SHORT_DATE.getValue());
                return isShortType ? shortDateFormat.format(date) : longDateFormat.format(date);
            } catch (ParseException ignored) {
                // 如果当前格式匹配失败，继续尝试下一个格式
            }
        }

        // 所有格式都匹配失败
        return null;
    }


    /**
     * 解析器<br>
     *
     * @param fieldValue 源值<br>
     * @param type       字段类型，短日期或长日期<br>
     * @return 解析后的日期或时间字符串，解析不了则返回空字符串<br>
     */
    public Object parser(String fieldValue, String type) {
        String dateFormat = parseDate(fieldValue, type);
        return dateFormat == null ? "" : dateFormat;
    }
}
