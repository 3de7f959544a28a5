// Stand-in for the Kingdee Cosmic platform: organisation services over the bos_org records of the host data.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root organisation: the bos_org record with the lowest id; 0 when there is none. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            long id = org.getLong("id");
            if (root == 0L || id < root) {
                root = id;
            }
        }
        return root;
    }
}
