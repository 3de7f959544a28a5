package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.util.StringUtils;

/**
 * Long工具类
 * 给定值为空的处理方式（返回0）
 * 给定值为“”的处理方式（返回0）
 * 给定值为" "的处理方式（返回0）
 */
public class LongUtil {

    private LongUtil() {

    }

    /**
     * 类型转换
     * @param obj 待转换的值
     * @return Long
     */
    public static Long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        // Any non-null value is parsed through toString, so Long, Integer and numeric String
        // inputs all work.
        return toLong(obj.toString());
    }

    /**
     * 类型转换
     * @param str 待转换的字符串值
     * @return Long
     */
    private static Long toLong(String str) {
        if (StringUtils.isBlank(str)) {
            return 0L;
        }
        // Text that is not a plain long, such as " 12" or "1.5", makes Long.valueOf throw
        // NumberFormatException.
        return Long.valueOf(str);
    }

    /**
     * toLong列表
     * @param list [列表]字符串类型列表
     * @return [结果]Long类型列表
     */
    public static List<Long> toLongList(Collection<String> list) {
        List<Long> result = new ArrayList<>(8);
        // A null or empty collection gives an empty list, never null.
        if (list != null && list.size() > 0) {
            list.forEach(id -> {
                result.add(LongUtil.toLong(id));
            });
        }
        return result;
    }

    /**
     * 判断是否为非0的Long值
     * @param obj 待判断的值
     * @return 为空或为0时返回false
     */
    public static boolean isvalidLong(Object obj) {
        if (Objects.isNull(obj)) {
            return false;
        }
        final long temp = toLong(obj.toString());
        // Blank text parses as 0, so it counts as not valid.
        return temp != 0L;
    }
}
