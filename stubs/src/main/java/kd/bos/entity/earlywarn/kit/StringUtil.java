// Stand-in for the Kingdee Cosmic platform: string checks.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
