// Stand-in for kd.ai.httpsse.core.SSEServiceInfo of the maker's HTTP-SSE library.
package kd.ai.httpsse.core;

/**
 * An SSE service published by an app: its implementing class, its app and the path, relative to a
 * node's context path, at which it takes POST requests and answers with an event stream.
 */
public class SSEServiceInfo {

    private final String serviceClass;
    private final String appId;
    private final String path;

    public SSEServiceInfo(String serviceClass, String appId, String path) {
        this.serviceClass = serviceClass;
        this.appId = appId;
        this.path = path;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getAppId() {
        return appId;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "SSEServiceInfo{" + appId + ":" + serviceClass + " at " + path + "}";
    }
}
