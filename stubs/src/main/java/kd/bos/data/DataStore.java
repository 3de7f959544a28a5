// Stand-in for the Kingdee Cosmic platform: the in-memory database, one table of records per entity (deep copies in and out).
package kd.bos.data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;

public class DataStore {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final ThreadLocal<Deque<List<Object[]>>> JOURNALS = ThreadLocal.withInitial(ArrayDeque::new);

    /** Empties every table (for tests). */
    public static synchronized void reset() {
        TABLES.clear();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Object key;
        try {
            key = type.normalizePk(pk);
        } catch (NumberFormatException e) {
            return null;
        }
        DynamicObject rec = table(entity).get(key);
        return rec == null ? null : copy(rec, type);
    }

    /** Copies of all records of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject rec : table(entity).values()) {
            list.add(copy(rec, type));
        }
        return list;
    }

    /** Stores a copy of the object under its entity; gives it (and its rows) ids and seq first. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(obj.getDynamicObjectType().getName());
        if (type.isEmptyPk(obj.getPkValue())) {
            boolean byNumber = type.isStringPk() && type.getProperties().containsKey("number")
                    && obj.getString("number") != null && !obj.getString("number").trim().isEmpty();
            obj.set("id", type.isStringPk() ? (byNumber ? obj.getString("number") : ID.genStringId()) : (Object) ID.genLongId());
        }
        giveRowIds(obj);
        Object pk = type.normalizePk(obj.getPkValue());
        journal(type.getName(), pk);
        table(type.getName()).put(pk, copy(obj, type));
        obj.getDataEntityState().setDirty(false);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Object key = EntityMetadataCache.getDataEntityType(entity).normalizePk(pk);
        if (!table(entity).containsKey(key)) {
            return false;
        }
        journal(entity, key);
        table(entity).remove(key);
        return true;
    }

    private static void giveRowIds(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", ID.genLongId());
                    }
                    if (row.getDynamicObjectType().getProperties().containsKey("seq")) {
                        row.set("seq", seq++);
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    /** A detached deep copy of src over dstType: basedata kept by id, entries copied row by row. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType dstType) {
        DynamicObject dst = new DynamicObject(dstType);
        for (IDataEntityProperty p : dstType.getProperties()) {
            String name = p.getName();
            if (!src.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            if (p instanceof BasedataProp) {
                dst.set(name + "_id", src.get(name + "_id"));
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection to = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    to.add(copy(row, itemType));
                }
            } else {
                Object v = src.get(name);
                if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                } else if (v instanceof OrmLocaleValue) {
                    v = new OrmLocaleValue((OrmLocaleValue) v);
                }
                dst.set(name, v);
            }
        }
        dst.getDataEntityState().setDirty(false);
        return dst;
    }

    /** Opens an undo journal for the current thread (TX.requiresNew). */
    public static void beginJournal() {
        JOURNALS.get().push(new ArrayList<>());
    }

    /** Closes the current thread's innermost journal, undoing its writes when rollback. */
    public static synchronized void endJournal(boolean rollback) {
        List<Object[]> undo = JOURNALS.get().pop();
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                Object[] u = undo.get(i);
                if (u[2] == null) {
                    table((String) u[0]).remove(u[1]);
                } else {
                    table((String) u[0]).put(u[1], (DynamicObject) u[2]);
                }
            }
        }
    }

    private static void journal(String entity, Object pk) {
        Deque<List<Object[]>> journals = JOURNALS.get();
        if (!journals.isEmpty()) {
            journals.peek().add(new Object[]{entity, pk, table(entity).get(pk)});
        }
    }
}
