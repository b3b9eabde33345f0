/*
 * Four string fields that name a target cloud, app, service and method. Each is null until set,
 * and nothing here checks or calls them.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 微服务回调信息：结果推送到由 cloudId/appId/serviceName/methodName 指定的微服务。
 * Bound from JSON such as {"cloudId":"ai","appId":"gai","serviceName":"XxxService","methodName":"callback"}.
 */
public class CallBackInfo implements Serializable {

    /**
     * Fixed version id; changing it breaks deserialising instances that were serialised earlier.
     */
    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;

    public CallBackInfo() {
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
