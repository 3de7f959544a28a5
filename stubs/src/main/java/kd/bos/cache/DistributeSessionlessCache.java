// Stand-in for the Kingdee Cosmic platform: the distributed sessionless cache, as an in-process map with expiry (seconds).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> map = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public String get(String key) {
        Object[] e = map.get(key);
        if (e == null) {
            return null;
        }
        if ((Long) e[1] < System.currentTimeMillis()) {
            map.remove(key, e);
            return null;
        }
        return (String) e[0];
    }

    public void remove(String key) {
        map.remove(key);
    }
}
