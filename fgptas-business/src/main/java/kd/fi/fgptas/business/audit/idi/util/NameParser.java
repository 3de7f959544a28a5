/*
 * Normalizes place names: strips the localized city and province characters, tests for the four
 * municipalities, and pulls Chinese characters out of text.
 */
package kd.fi.fgptas.business.audit.idi.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class NameParser {
    private static final String RESOURCE = "fi-fgptas-business";


    /**
     *  处理地市名称，去掉"市"、"省"后缀
     */
    public static String cityName(String name) {
        // 市
        String citySuffix = ResManager.loadKDString("市", "DecisionExecution_3", RESOURCE);
        // 省
        String provSuffix = ResManager.loadKDString("省", "DecisionExecution_4", RESOURCE);
        // replaceAll removes every occurrence anywhere in the name, not only a trailing one, and
        // treats the loaded strings as regular expressions.
        return name.replaceAll(citySuffix, "").replaceAll(provSuffix, "");
    }

    /**
     *  是否是直辖市
     */
    public static boolean isZxs(String provinceName) {
        // 北京
        // 天津
        // 上海
        // 重庆
        Set<String> zxs = new HashSet<>();
        zxs.add(ResManager.loadKDString("北京", "NameParser_0", RESOURCE));
        zxs.add(ResManager.loadKDString("天津", "NameParser_1", RESOURCE));
        zxs.add(ResManager.loadKDString("上海", "NameParser_2", RESOURCE));
        zxs.add(ResManager.loadKDString("重庆", "NameParser_3", RESOURCE));
        return zxs.contains(provinceName);
    }

    /**
     * Matches one character in the range U+4E00 to U+9FA5. toChinese appends each match in order,
     * so "ab中1文" yields "中文".
     */
    private static final Pattern PATTERN_CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     *  提取文本中的中文
     */
    public static String toChinese(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher matcher = PATTERN_CHINESE.matcher(text);
        while (matcher.find()) {
            sb.append(matcher.group());
        }
        return sb.toString();
    }
}
