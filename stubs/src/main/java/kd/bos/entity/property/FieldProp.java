// Stand-in for the Kingdee Cosmic platform: a plain field (text, multilang, long, integer, decimal, boolean, date, combo).
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private final String fieldType;
    private final Object metaDefault;

    public FieldProp(String name, String fieldType, LocaleString caption, Object metaDefault) {
        super(name, javaType(fieldType), null, caption);
        this.fieldType = fieldType;
        this.metaDefault = metaDefault;
    }

    private static Class<?> javaType(String t) {
        switch (t) {
            case "long": return Long.class;
            case "integer": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            case "multilang": return OrmLocaleValue.class;
            default: return String.class;
        }
    }

    public String getFieldType() {
        return fieldType;
    }

    @Override
    public Object createDefaultValue() {
        switch (fieldType) {
            case "long": return 0L;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "date": return null;
            case "multilang": return new OrmLocaleValue();
            default: return "";
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convertValue(Object v) {
        if (v == null) {
            return "multilang".equals(fieldType) ? new OrmLocaleValue() : null;
        }
        String s = v.toString().trim();
        switch (fieldType) {
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : s.isEmpty() ? 0L : Long.valueOf(s);
            case "integer":
                return v instanceof Number ? (Object) ((Number) v).intValue() : s.isEmpty() ? 0 : Integer.valueOf(s);
            case "decimal":
                return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "multilang":
                return v instanceof OrmLocaleValue ? v
                        : v instanceof Map ? new OrmLocaleValue((Map<String, String>) v) : new OrmLocaleValue(new LocaleString(s));
            default:
                return v;
        }
    }

    @Override
    public void applyDefaultValue(Object model, DynamicObject dataEntity, int rowIndex) {
        if (metaDefault != null) {
            dataEntity.set(getName(), metaDefault);
        }
    }
}
