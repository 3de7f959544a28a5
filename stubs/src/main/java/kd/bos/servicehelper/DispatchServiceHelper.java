// Stand-in for the Kingdee Cosmic platform: dispatch to micro-services. "fi"/"fgptas" goes through
// kd.fi.fgptas.servicehelper.ServiceFactory; any other cloud/app to the stand-in class kd.bos.stub.<cloud>.<app>.<service>;
// BOS services to kd.bos.stub.bos.<app>.<service>. The public method is found by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> STUBS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        if ("fi".equals(cloudId) && "fgptas".equals(appId)) {
            service = invoke(null, find(forName("kd.fi.fgptas.servicehelper.ServiceFactory"), "getService", new Object[]{serviceName}),
                    new Object[]{serviceName});
        } else {
            // Each cloud and app other than fi/fgptas is served by a local class,
            // kd.bos.stub.<cloud>.<app>.<service>. One instance of it is created on first use and
            // kept in STUBS. The platform instead routes the call to that app's micro-service.
            service = stub("kd.bos.stub." + cloudId + "." + appId + "." + serviceName);
        }
        return (T) call(service, methodName, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return (T) call(stub("kd.bos.stub.bos." + appId + "." + serviceName), methodName, args);
    }

    private static Object call(Object service, String methodName, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        return invoke(service, find(service.getClass(), methodName, a), a);
    }

    private static Object stub(String className) {
        return STUBS.computeIfAbsent(className, n -> {
            try {
                return forName(n).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, new ErrorCode("dispatch", "cannot create service " + n + ": " + e));
            }
        });
    }

    private static Class<?> forName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("dispatch", "service not found: " + className));
        }
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        List<Method> byCount = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                byCount.add(m);
            }
        }
        for (Method m : byCount) {
            // When only one public method has the right name and argument count, it is taken
            // without checking argument types. A mismatch then surfaces from invoke as a
            // KDException wrapping an IllegalArgumentException.
            if (byCount.size() == 1 || accepts(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new KDException(new ErrorCode("dispatch",
                "no method " + type.getName() + "." + name + " with " + args.length + " argument(s)"));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null ? t.isPrimitive() : !box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }

    private static Object invoke(Object target, Method m, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("dispatch", String.valueOf(cause)));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new KDException(e, new ErrorCode("dispatch", m + ": " + e));
        }
    }
}
