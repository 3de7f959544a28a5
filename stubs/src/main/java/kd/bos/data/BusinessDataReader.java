// Stand-in for the Kingdee Cosmic platform: reads records (no cache here: straight from the store) by pk.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject rec : DataStore.loadAll(entityName)) {
            if (QFilter.testAll(filters, rec, null)) {
                map.put(rec.getPkValue(), rec);
            }
        }
        return map;
    }
}
