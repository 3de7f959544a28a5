// Stand-in for the Kingdee Cosmic platform: gives a stderr logger per class.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
