/*
 * Reads one system parameter value by key from the idi_param_config records.
 */
package kd.fi.fgptas.business.audit.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *  系统参数配置
 *
 */
public class ParameterConfig {

    public static String getParameterValue(String parameterKey){
        String parameterValue = null;
        DynamicObject generalConfig = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                new QFilter[]{new QFilter("param_key", "=", parameterKey)});
        // When no record matches, the result stays null.
        if (generalConfig != null){
            parameterValue = generalConfig.getString("param_val");
        }
        return parameterValue;
    }

}
