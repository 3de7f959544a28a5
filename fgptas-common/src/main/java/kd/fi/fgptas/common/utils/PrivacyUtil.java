/*
 * Reports whether the AI platform privacy agreement has been accepted by calling the ai/gai
 * GaiPrivacyService through DispatchServiceHelper in two steps. Tenant consent is checked first,
 * and the current user's consent is asked for only if the tenant has agreed. isAgreePrivacy
 * returns a map of flags keyed by the constants here, plus whether the user is an admin.
 * checkCurrUserPrivacy folds the same two steps into one boolean.
 */
package kd.fi.fgptas.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PrivacyUtil {
    public static final String ISADMIN = "isAdmin";
    public static final String ERROR = "error";
    public static final String ADMINAGREE = "adminAgree";
    public static final String USERAGREE = "userAgree";

    public static final String CLOSEFSP = "closefsp";

    public static final String TENANT_CLOSEFSP = "tenantclosefsp";

    public static final String PRICACYTIPFSP ="pricacytipfsp";
    public static final String AGREEMENTCONFIRM ="agreementConfirm";

    private PrivacyUtil() {

    }

    //用于隐私协议
    public static Map<String, Boolean> isAgreePrivacy() {

        // All four flags start as false, so callers can read every key even when a step is skipped
        // or throws.
        Map<String, Boolean> params = new HashMap<>(2);
        //是否管理员
        params.put(ISADMIN, Boolean.FALSE);
        //是否报错
        params.put(ERROR, Boolean.FALSE);

        params.put(ADMINAGREE, Boolean.FALSE);
        params.put(USERAGREE, Boolean.FALSE);

        try{
            Boolean isAdmin = PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
            params.put(ISADMIN, isAdmin);

            //第一步查询AI平台管理员是否授权
            Boolean isAgree = (Boolean)DispatchServiceHelper.invokeBizService("ai","gai", "GaiPrivacyService", "isTenantAgree");
            params.put(ADMINAGREE, isAgree);
            // A null result would throw on unboxing here and be reported through ERROR. If the
            // tenant has not agreed, USERAGREE stays false and the user-level service is never
            // called.
            if(isAgree){
                //第二步获取当前用户是否授权
                Boolean isUserAgree = (Boolean)DispatchServiceHelper.invokeBizService("ai","gai", "GaiPrivacyService", "isUserAgree");
                params.put(USERAGREE, isUserAgree);
            }
        }catch (Exception ex){
            // Flags written before the failure are kept, so ISADMIN may be true while ERROR is
            // also true.
            params.put(ERROR, Boolean.TRUE);
        }
        return params;
    }

    //获取当前用户是否同意协议，出错时视为未同意
    public static boolean checkCurrUserPrivacy() {
        // Any exception, including a null service result failing to unbox, makes this return
        // false, i.e. not agreed.
        try{
            //第一步查询AI平台管理员是否授权
            boolean isAgree = (Boolean)DispatchServiceHelper.invokeBizService("ai","gai", "GaiPrivacyService", "isTenantAgree");
            // 管理员未授权则视为未同意
            if(!isAgree){
                return  false;
            }
            //获取当前用户是否授权
            return (Boolean)DispatchServiceHelper.invokeBizService("ai","gai", "GaiPrivacyService", "isUserAgree");
        }catch (Exception ex){
            return  false;
        }

    }
}
