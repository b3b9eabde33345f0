// Stand-in for the host platform class kd.bos.mservice.endpoint.EndPointDispatchServiceHelper.
package kd.bos.mservice.endpoint;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls a method of a class on a named host instance. The only instance is this process, so the
 * host must be one of ServiceInfoManger's; the method is called here: a static method directly,
 * otherwise on the class's shared instance (TypesContainer).
 */
public final class EndPointDispatchServiceHelper {
    private static final ErrorCode NO_HOST = new ErrorCode("bos.endpointNotFound", "No host instance at %s");

    private EndPointDispatchServiceHelper() {
    }

    public static Object invoke(String host, String className, String methodName, Object[] args) {
        boolean known = false;
        for (ServiceInfo info : ServiceInfoManger.getInstance().getServiceList()) {
            known |= info.getHostIp().equals(host);
        }
        if (!known) {
            throw new KDException(NO_HOST, host);
        }
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("bos.endpointClassNotFound", "No class %s"), className);
        }
        Object[] params = args == null ? new Object[0] : args;
        Method m = DispatchServiceHelper.findMethod(type, methodName, params.length);
        Object target = Modifier.isStatic(m.getModifiers()) ? null : TypesContainer.getOrRegisterSingletonInstance(className);
        try {
            m.setAccessible(true);
            return m.invoke(target, params);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
