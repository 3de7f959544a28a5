// Stand-in for the Kingdee Cosmic platform: permissions from the host data: bos_user.isadmin, and grants in perm_userperm
// (user, app, entity, permitem); an administrator has every permission.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "isadmin", new QFilter("id", QCP.equals, userId).toArray());
        return user != null && user.getBoolean("isadmin");
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return isAdminUser(userId) || QueryServiceHelper.exists("perm_userperm", new QFilter("user", QCP.equals, userId)
                .and(new QFilter("app", QCP.equals, appId)).and(new QFilter("entity", QCP.equals, entityNumber))
                .and(new QFilter("permitem", QCP.equals, permItemId)).toArray());
    }
}
