/*
 * Mutable bean with two constructors: a no-argument one for binding and a three-argument one for
 * building the config in code. The three strings are stored as given; nothing checks that location
 * is an allowed value or that the name is non-empty.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * API Key 鉴权（authtype=service）。location 为 header、query 或 cookie，
 * paramName 为键名，paramValue 为键值（可能是加密后的文本，使用前经 ToolUtils.decoderToolAuthSecret 解密）。
 * 字段由 fastjson 从工具配置的 serviceConfig 绑定。
 */
public class APIKeyAuthConfig implements AuthConfig {

    private static final long serialVersionUID = 1L;

    private String location;

    private String paramName;

    private String paramValue;

    public APIKeyAuthConfig() {
    }

    /**
     * Stores location, name and value in that order, without validation.
     */
    public APIKeyAuthConfig(String location, String paramName, String paramValue) {
        this.location = location;
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
