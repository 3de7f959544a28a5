// Stand-in for the Kingdee Cosmic platform: the data mutex (network control) over bills, held in this process.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements AutoCloseable {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Locks each data object (by entity, group and id) for its operation; answers dataObjId -> locked. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            String id = String.valueOf(p.get("dataObjId"));
            result.put(id, HELD.putIfAbsent(key(p), String.valueOf(p.get("operationKey"))) == null);
        }
        return result;
    }

    /** Releases each data object's lock; answers dataObjId -> released. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> p : params) {
            result.put(String.valueOf(p.get("dataObjId")), HELD.remove(key(p)) != null);
        }
        return result;
    }

    @Override
    public void close() {
    }

    private static String key(Map<String, Object> p) {
        return p.get("entityKey") + "/" + p.get("groupId") + "/" + p.get("dataObjId");
    }
}
