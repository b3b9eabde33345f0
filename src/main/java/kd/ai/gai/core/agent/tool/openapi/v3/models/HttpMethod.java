/*
 * Eight verbs as constants. fromString trims its input and ignores case, so ' post ' gives POST.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * OpenAPI 路径项中的 HTTP 方法；toString 为大写的方法名。
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS,
    TRACE;

    /**
     * 忽略大小写查找；未知返回 null。
     */
    public static HttpMethod fromString(String method) {
        // Only null is caught early; blank text goes to the loop, matches nothing and also yields
        // null.
        if (method == null) {
            return null;
        }
        for (HttpMethod value : values()) {
            if (value.name().equalsIgnoreCase(method.trim())) {
                return value;
            }
        }
        return null;
    }
}
