// Stand-in for the host platform class kd.bos.service.ServiceFactory: host services by interface.
// A registered implementation wins; otherwise the first one declared for java.util.ServiceLoader.
package kd.bos.service;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type, impl);
    }

    /** The service of this type; throws when there is none. */
    public static <T> T getService(Class<T> type) {
        Object impl = SERVICES.computeIfAbsent(type, t -> {
            Iterator<?> it = ServiceLoader.load(t).iterator();
            return it.hasNext() ? it.next() : null;
        });
        if (impl == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(impl);
    }
}
