// Stand-in for the Kingdee Cosmic platform: queries the in-memory store into flat rows keyed by the selected (dotted) fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** One row per record, or per row of the entry when an entry field is selected; keys as selected ("id", "org.name", "entry.id"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> keys = new ArrayList<>();
        String entry = null;
        for (String f : selectFields.split(",")) {
            String key = f.trim();
            if (key.isEmpty()) {
                continue;
            }
            keys.add(key);
            String head = key.split("\\.")[0];
            if (entry == null && key.contains(".") && type.getProperty(head) instanceof DynamicCollectionProperty) {
                entry = head;
            }
        }
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject rec : DataStore.loadAll(entityName)) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry != null) {
                rows.addAll(rec.getDynamicObjectCollection(entry));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = entry == null ? null : Collections.singletonMap(entry, row);
                if (QFilter.testAll(filters, rec, bound)) {
                    found.add(new Object[]{rec, bound});
                }
            }
        }
        sort(found, orderBys);
        DynamicObjectType rowType = new DynamicObjectType(entityName, type.getDisplayName());
        for (String key : keys) {
            rowType.addProperty(new DynamicSimpleProperty(key, Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] hit : found) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String key : keys) {
                @SuppressWarnings("unchecked")
                List<Object> vs = QFilter.values((DynamicObject) hit[0], key, (Map<String, DynamicObject>) hit[1]);
                Object v = vs.isEmpty() ? null : vs.get(0);
                row.set(key, v instanceof LocaleString ? v.toString() : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            row.getDataEntityState().setDirty(false);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !find(entityName, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && DataStore.load(entityName, pk) != null;
    }

    /**
     * The algoKey argument is ignored. The DataSet is built in memory from the rows query returns,
     * with columns named as the select fields are written.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, -1);
        List<String> columns = new ArrayList<>();
        for (Object p : rows.getDynamicObjectType().getProperties()) {
            columns.add(p.toString());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i));
            }
            values.add(v);
        }
        return new DataSet(columns, values);
    }

    /** Whole stored records matching the filters (any entry row may match), ordered, at most top (top <= 0: all). */
    static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject rec : DataStore.loadAll(entityName)) {
            if (QFilter.testAll(filters, rec, null)) {
                found.add(new Object[]{rec, null});
            }
        }
        sort(found, orderBys);
        List<DynamicObject> list = new ArrayList<>();
        for (Object[] hit : found) {
            if (top > 0 && list.size() >= top) {
                break;
            }
            list.add((DynamicObject) hit[0]);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static void sort(List<Object[]> found, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (a, b) -> {
                List<Object> va = QFilter.values((DynamicObject) a[0], words[0], (Map<String, DynamicObject>) a[1]);
                List<Object> vb = QFilter.values((DynamicObject) b[0], words[0], (Map<String, DynamicObject>) b[1]);
                int r = QFilter.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                return desc ? -r : r;
            };
            order = order == null ? c : order.thenComparing(c);
        }
        found.sort(order);
    }
}
