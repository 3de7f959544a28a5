// Stand-in for the Kingdee Cosmic platform: ids for new rows.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
