// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated in Java over dotted paths (basedata, entries).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern CONDITION = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+like\\b|like\\b|not\\s+in\\b|in\\b|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** "field op ?|value [and|or ...]", the ? taken from params in order. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int next = 0;
        for (String part : parts) {
            String logic = "and";
            String cond = part.trim();
            Matcher lm = Pattern.compile("(?i)^(and|or)\\s+(.*)$").matcher(cond);
            if (result != null && lm.matches()) {
                logic = lm.group(1).toLowerCase();
                cond = lm.group(2);
            }
            Matcher m = CONDITION.matcher(cond);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of: cannot read \"" + cond + "\"");
            }
            String raw = m.group(3);
            Object v = null;
            if ("?".equals(raw)) {
                v = params[next++];
            } else if (raw.startsWith("(")) {
                List<Object> list = new ArrayList<>();
                for (String s : raw.substring(1, raw.length() - 1).split(",")) {
                    list.add("?".equals(s.trim()) ? params[next++] : literal(s.trim()));
                }
                v = list;
            } else if (!raw.isEmpty()) {
                v = literal(raw);
            }
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? f : "or".equals(logic) ? result.or(f) : result.and(f);
        }
        return result;
    }

    private static Object literal(String s) {
        if (s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** True when all filters match the record. */
    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> boundRows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, boundRows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates on a record; boundRows fixes the row of an entry (key: entry path) when results are per entry row. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> boundRows) {
        boolean result = false;
        for (Object v : values(record, property, boundRows)) {
            if (match(v, cp, value)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record, boundRows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values at a dotted path (several when the path crosses an entry that is not bound). */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> boundRows) {
        List<Object> out = new ArrayList<>();
        collect(record, path, boundRows == null ? Collections.<String, DynamicObject>emptyMap() : boundRows, "", out);
        return out;
    }

    private static void collect(DynamicObject o, String path, Map<String, DynamicObject> bound, String prefix, List<Object> out) {
        IDataEntityProperty p = o.getDynamicObjectType().getProperties().get(path);
        int dot = path.indexOf('.');
        if (p instanceof BasedataProp) {
            out.add(o.get(path + "_id"));
            return;
        }
        if (p != null || dot < 0) {
            out.add(o.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        IDataEntityProperty hp = o.getDynamicObjectType().getProperties().get(head);
        if (hp instanceof DynamicCollectionProperty) {
            String key = prefix + head;
            DynamicObjectCollection all = o.getDynamicObjectCollection(head);
            List<DynamicObject> rows = bound.containsKey(key) ? Collections.singletonList(bound.get(key)) : all;
            String restHead = rest.split("\\.")[0];
            if (!all.getDynamicObjectType().getProperties().containsKey(restHead)
                    && !restHead.endsWith("_id") && all.getDynamicObjectType().getProperties().containsKey("fbasedataid")) {
                rest = "fbasedataid." + rest;
            }
            if (rows.isEmpty() || rows.get(0) == null) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (row != null) {
                    collect(row, rest, bound, key + ".", out);
                }
            }
        } else if (hp instanceof BasedataProp && !"id".equals(rest)) {
            DynamicObject ref = o.getDynamicObject(head);
            if (ref == null) {
                out.add(null);
            } else {
                collect(ref, rest, bound, prefix + head + ".", out);
            }
        } else {
            out.add(o.get(path));
        }
    }

    static boolean match(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=": return compare(actual, expected) == 0;
            case "!=":
            case "<>": return compare(actual, expected) != 0;
            case ">": return actual != null && compare(actual, expected) > 0;
            case ">=": return actual != null && compare(actual, expected) >= 0;
            case "<": return actual != null && compare(actual, expected) < 0;
            case "<=": return actual != null && compare(actual, expected) <= 0;
            case "in": return in(actual, expected);
            case "not in": return !in(actual, expected);
            case "like": return like(actual, expected);
            case "not like": return !like(actual, expected);
            case "is null": return actual == null || actual.toString().trim().isEmpty();
            case "is not null": return !(actual == null || actual.toString().trim().isEmpty());
            default: throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        for (Object e : items(expected)) {
            if (compare(actual, e) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(plain(actual).toString()).matches();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    /** Compares two values the way the database would: as dates, booleans, numbers or text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException ignored) {
                // compared as text below
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(v.toString().trim());
            } catch (ParseException ignored) {
                // next format
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
