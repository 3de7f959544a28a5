/*
 * Looks up one configuration value by key in idi_param_config and returns its param_val string, or
 * null when no row matches.
 */
package kd.fi.fgptas.business.audit.data.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *  系统参数
 *
 */
public class SystemParamHelper {

    public static Object getParam(String key){
        DynamicObject paramConfig = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                new QFilter[]{new QFilter("param_key", "=", key)});
        return paramConfig == null ? null : paramConfig.getString("param_val");
    }

}
