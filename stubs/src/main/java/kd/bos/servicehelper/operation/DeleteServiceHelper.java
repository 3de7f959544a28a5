// Stand-in for the Kingdee Cosmic platform: deletes the stored records that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityNumber, QFilter[] filters) {
        int n = 0;
        for (DynamicObject rec : DataStore.loadAll(entityNumber)) {
            if (QFilter.testAll(filters, rec, null) && DataStore.delete(entityNumber, rec.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
