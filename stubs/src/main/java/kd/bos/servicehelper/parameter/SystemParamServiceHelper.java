// Stand-in for the Kingdee Cosmic platform: app parameters, read from the system property "kd.appparam.<name>"
// ("true"/"false" answer a Boolean, other text as is, absent null).
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        // The AppParam is ignored here, unlike the platform, which reads the value for the app and
        // organisation it names.
        String v = System.getProperty("kd.appparam." + name);
        if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
            return Boolean.valueOf(v);
        }
        return v;
    }
}
