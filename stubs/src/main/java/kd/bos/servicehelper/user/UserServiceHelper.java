// Stand-in for the Kingdee Cosmic platform: user services over the bos_user records of the host data.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Each user's positions: {id, entryentity: [{dpt (bos_org), ispartjob}]}. */
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt,entryentity.ispartjob",
                new QFilter("id", QCP.in, userIds).toArray())) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> m = new HashMap<>(4);
                m.put("dpt", row.getDynamicObject("dpt"));
                m.put("ispartjob", row.getBoolean("ispartjob"));
                rows.add(m);
            }
            Map<String, Object> u = new HashMap<>(4);
            u.put("id", user.getPkValue());
            u.put("entryentity", rows);
            result.add(u);
        }
        return result;
    }
}
