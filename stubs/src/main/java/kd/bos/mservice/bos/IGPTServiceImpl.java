// Stand-in for a business app's micro-service IGPTService (bos/<app>/IGPTService): runs a class of
// that app by name, as the host does for GPT actions and web-API data conversion.
package kd.bos.mservice.bos;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * invokeGptAction(className, methodName, params) makes an instance of the class (no-argument
 * constructor) and calls its public method of that name taking the params (e.g. an IGPTAction's
 * invokeAction(action, params), WebApiDataConvertService.convertData(formId, appId[, pkId], data)),
 * answering what it returns. A class that does not exist fails with an IllegalStateException
 * caused by the ClassNotFoundException; what the method throws is thrown on as it is.
 */
public class IGPTServiceImpl {

    public Object invokeGptAction(String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        Class<?> type;
        try {
            type = Class.forName(className == null ? "" : className.trim());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + className + " in this app", e);
        }
        Method method = find(type, methodName, args);
        try {
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(className + "." + methodName + " failed: " + cause, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + methodName + ": " + e, e);
        }
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        Method byCount = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            if (byCount == null) {
                byCount = m;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        if (byCount == null) {
            throw new IllegalArgumentException("no method " + name + " with " + args.length + " parameters on " + type.getName());
        }
        return byCount;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (a == null ? types[i].isPrimitive() : !t.isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) {
            return Integer.class;
        }
        if (p == long.class) {
            return Long.class;
        }
        if (p == boolean.class) {
            return Boolean.class;
        }
        if (p == double.class) {
            return Double.class;
        }
        if (p == float.class) {
            return Float.class;
        }
        if (p == short.class) {
            return Short.class;
        }
        if (p == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
