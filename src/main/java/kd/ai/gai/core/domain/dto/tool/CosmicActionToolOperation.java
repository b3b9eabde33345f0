/*
 * Carries the operation details of a platform action tool on top of the fields inherited from
 * ToolOperation. These are the owning app id, the service, the action name, and a map of extra
 * string settings. All fields stay null until set.
 */
package kd.ai.gai.core.domain.dto.tool;

import java.util.Map;

/**
 * 平台动作工具的操作定义：所属应用、服务（动作类）、动作名及附加配置。
 */
public class CosmicActionToolOperation extends ToolOperation {

    private String appId;
    private String service;
    private String action;
    /**
     * Null until set and stored as passed. The getter returns the same map, so callers that change
     * it change this object.
     */
    private Map<String, String> configs;

    public CosmicActionToolOperation() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, String> configs) {
        this.configs = configs;
    }
}
