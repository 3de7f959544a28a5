// Stand-in for the Kingdee Cosmic platform: numbers from a coding rule: <ENTITY>-<yyyyMMdd>-<0001..> per entity and day.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SEQ = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String prefix = entityNumber.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        return String.format("%s-%04d", prefix, SEQ.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet());
    }
}
