// Stand-in for the host platform class kd.bos.dataentity.TypesContainer.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Makes objects by class name: a new one each time, or one shared instance per class.
 */
public final class TypesContainer {
    private static final ErrorCode CREATE_FAILED = new ErrorCode("bos.createInstanceFailed", "Cannot create an instance of %s");
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    /** A new instance of the named class, made with its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            Class<?> type = Class.forName(className, true, loader());
            java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (T) ctor.newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, CREATE_FAILED, className);
        }
    }

    /** The one shared instance of the named class, made on first request. */
    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : TypesContainer.class.getClassLoader();
    }
}
