// Stand-in for the Kingdee Cosmic platform: turns a FilterCondition into a QFilter (brackets, and before or); unknown fields throw.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject = new FilterObject(null);
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char c : String.valueOf(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(toQFilter(row));
            for (char c : String.valueOf(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
            }
        }
        pos = 0;
        filterObject = new FilterObject(tokens.isEmpty() ? null : orExpr());
    }

    private QFilter orExpr() {
        QFilter f = andExpr();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            f = f.or(andExpr());
        }
        return f;
    }

    private QFilter andExpr() {
        QFilter f = term();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            f = f.and(term());
        }
        return f;
    }

    private QFilter term() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter f = orExpr();
            pos++;
            return f;
        }
        return (QFilter) t;
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        String head = field.split("\\.")[0];
        if (entityType.getProperty(head) == null && !"id".equals(field)) {
            throw new KDBizException(String.format("过滤条件中的字段%s在实体%s中不存在", field, entityType.getName()));
        }
        String cp = row.getCompareType().trim().toLowerCase().replace('_', ' ');
        cp = "equals".equals(cp) ? "=" : "not equals".equals(cp) ? "!=" : "larger than".equals(cp) ? ">"
                : "large equals".equals(cp) ? ">=" : "less than".equals(cp) ? "<" : "less equals".equals(cp) ? "<="
                : "is notnull".equals(cp) ? "is not null" : cp;
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(field, cp, value);
    }

    public QFilter getQFilter() {
        return filterObject.getQFilter();
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
