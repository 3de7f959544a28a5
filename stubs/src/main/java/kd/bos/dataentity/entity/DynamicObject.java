// Stand-in for the Kingdee Cosmic platform: a data object over its DynamicObjectType (dotted paths, basedata by id, `x_id`).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private final DataEntityState state = new DataEntityState(this);
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return value(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            IDataEntityProperty hp = type.getProperties().get(head);
            if (hp instanceof BasedataProp && "id".equals(rest)) {
                return refId((BasedataProp) hp);
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v == null) {
                return null;
            }
        } else if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return refId((BasedataProp) type.getProperties().get(name.substring(0, name.length() - 3)));
        }
        throw unknown(name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                String head = name.substring(0, dot);
                String rest = name.substring(dot + 1);
                if (type.getProperties().get(head) instanceof BasedataProp && "id".equals(rest)) {
                    set(head + "_id", value);
                    return;
                }
                Object v = get(head);
                if (v instanceof DynamicObject) {
                    ((DynamicObject) v).set(rest, value);
                    return;
                }
            } else if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                BasedataProp bp = (BasedataProp) type.getProperties().get(name.substring(0, name.length() - 3));
                values.remove(bp.getName());
                refIds.put(bp.getName(), bp.normalizeId(value));
                dirty(bp);
                return;
            }
            throw unknown(name);
        }
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                refIds.remove(name);
            } else {
                values.remove(name);
                refIds.put(name, value == null ? null : ((BasedataProp) p).normalizeId(value));
            }
        } else if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value(p);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    @SuppressWarnings("unchecked")
                    Collection<DynamicObject> c = (Collection<DynamicObject>) value;
                    rows.addAll(c);
                }
            }
        } else {
            values.put(name, p instanceof DynamicProperty ? ((DynamicProperty) p).convertValue(value) : value);
        }
        dirty(p);
    }

    private void dirty(IDataEntityProperty p) {
        if (!initializing) {
            state.markDirty(p.getName());
        }
    }

    private Object value(IDataEntityProperty p) {
        String name = p.getName();
        if (p instanceof BasedataProp) {
            Object v = values.get(name);
            Object id = refIds.get(name);
            if (v == null && id != null && !"".equals(id) && !Long.valueOf(0L).equals(id)) {
                v = DataStore.load(((BasedataProp) p).getBaseEntityId(), id);
                if (v != null) {
                    values.put(name, v);
                }
            }
            return v;
        }
        if (p instanceof DynamicCollectionProperty) {
            Object v = values.get(name);
            if (v == null) {
                v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
                values.put(name, v);
            }
            return v;
        }
        if (!values.containsKey(name)) {
            values.put(name, p instanceof DynamicProperty ? ((DynamicProperty) p).createDefaultValue() : null);
        }
        return values.get(name);
    }

    private Object refId(BasedataProp p) {
        Object v = values.get(p.getName());
        if (v instanceof DynamicObject) {
            return p.normalizeId(((DynamicObject) v).getPkValue());
        }
        Object id = refIds.get(p.getName());
        return id != null ? id : p.emptyId();
    }

    private KDBizException unknown(String name) {
        return new KDBizException(String.format("实体类型%s中不存在名为%s的属性", type.getName(), name));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = p instanceof BasedataProp ? refId((BasedataProp) p) : value(p);
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.getName())
                    .append(p instanceof BasedataProp ? "_id" : "").append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
