// Stand-in for kd.ai.httpsse.service.ServiceInfoRepo of the maker's HTTP-SSE library.
package kd.ai.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.httpsse.core.SSEServiceInfo;

/**
 * Registry of the SSE services known to this node. A service that was not registered is published
 * at the library's default path {@code /sse/<appId>/<serviceClass>}.
 */
public final class ServiceInfoRepo {

    private static final ServiceInfoRepo CURRENT = new ServiceInfoRepo();

    private final Map<String, SSEServiceInfo> services = new ConcurrentHashMap<>();

    private ServiceInfoRepo() {
    }

    public static ServiceInfoRepo current() {
        return CURRENT;
    }

    public void register(SSEServiceInfo info) {
        services.put(key(info.getServiceClass(), info.getAppId()), info);
    }

    public SSEServiceInfo getServiceInfo(String serviceClass, String appId) {
        if (serviceClass == null || serviceClass.isEmpty()) {
            throw new IllegalArgumentException("service class is empty");
        }
        return services.computeIfAbsent(key(serviceClass, appId),
                k -> new SSEServiceInfo(serviceClass, appId, "/sse/" + appId + "/" + serviceClass));
    }

    private static String key(String serviceClass, String appId) {
        return appId + "/" + serviceClass;
    }
}
