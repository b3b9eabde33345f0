// Stand-in for the host platform's micro-service dispatcher: a registry of services by
// cloud/app/service name. Services are declared in the resource files "kd-mservices.properties"
// ("cloud/app/Service = implementation class"; "cloud/*/Service" serves any app with no line of its
// own): the module's own in the main code, the outside apps' replacements in the stubs. register()
// adds one at run time.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    public static final String DECLARATIONS = "kd-mservices.properties";
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, String> DECLARED = new ConcurrentHashMap<>();

    static {
        try {
            Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(DECLARATIONS);
            while (urls.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
                p.forEach((k, v) -> DECLARED.put(k.toString().trim(), v.toString().trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(String cloudId, String appId, String serviceName, Object impl) {
        SERVICES.put(key(cloudId, appId, serviceName), impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return (T) invoke(service(key(cloudId, appId, serviceName)), methodName, params);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return (T) invoke(service(key("bos", appId, serviceName)), methodName, params);
    }

    /** The service registered or declared under this key, made once. */
    public static Object service(String key) {
        return SERVICES.computeIfAbsent(key, k -> {
            String cls = DECLARED.get(k);
            String[] parts = k.split("/", 3);
            if (cls == null && parts.length == 3) {
                // a declaration for any app: "cloud/*/Service"
                cls = DECLARED.get(parts[0] + "/*/" + parts[2]);
            }
            if (cls == null) {
                throw new IllegalArgumentException("no micro-service registered as " + k);
            }
            try {
                return Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create micro-service " + k + ": " + cls, e);
            }
        });
    }

    public static Method findMethod(Class<?> type, String methodName, int argCount) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && (m.getParameterCount() == argCount
                    || m.isVarArgs() && argCount >= m.getParameterCount() - 1)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + "/" + argCount + " on " + type.getName());
    }

    public static Object invoke(Object target, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Method m = findMethod(target.getClass(), methodName, args.length);
        if (m.isVarArgs() && !(args.length == m.getParameterCount()
                && (args[args.length - 1] == null || m.getParameterTypes()[args.length - 1].isInstance(args[args.length - 1])))) {
            int fixed = m.getParameterCount() - 1;
            Class<?> comp = m.getParameterTypes()[fixed].getComponentType();
            Object rest = java.lang.reflect.Array.newInstance(comp, args.length - fixed);
            for (int i = fixed; i < args.length; i++) {
                java.lang.reflect.Array.set(rest, i - fixed, args[i]);
            }
            Object[] packed = new Object[fixed + 1];
            System.arraycopy(args, 0, packed, 0, fixed);
            packed[fixed] = rest;
            args = packed;
        }
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
