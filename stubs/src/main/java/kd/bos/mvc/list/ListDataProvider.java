// Stand-in for the Kingdee Cosmic platform: reads one page of a list's rows from the data core.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private String selectFields = "id";
    private QFilter[] filters;

    public void setEntityName(String entityName) { this.entityName = entityName; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public void setQFilters(QFilter[] filters) { this.filters = filters; }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, "id");
        while (rows.size() > start + limit) rows.remove(rows.size() - 1);
        for (int i = 0; i < start && !rows.isEmpty(); i++) rows.remove(0);
        return rows;
    }
}
