// Stand-in for the Kingdee Cosmic platform: a DynamicObject as JSON {"_Type_":"<type>","<prop>":value,...}, basedata and rows nested.
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    /**
     * The binder is kept but never read, and serializeToString ignores its option argument too, so
     * every property of the type is written; on the platform the binder's settings decide which
     * properties are written.
     */
    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(Object dataEntity, Object option) {
        try {
            return new ObjectMapper().writeValueAsString(toMap(dataEntity, 0));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private Object toMap(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_Type_", obj.getDynamicObjectType().getName());
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                Object pv = obj.get(p.getName());
                map.put(p.getName(), depth > 2 && pv instanceof DynamicObject ? ((DynamicObject) pv).getPkValue() : toMap(pv, depth + 1));
            }
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                list.add(toMap(row, depth + 1));
            }
            return list;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof LocaleString ? v.toString() : v;
    }
}
