/*
 * Mutable root of a parsed OpenAPI 3 document. Only paths and components are typed models; info,
 * servers and security stay generic maps. Every getter returns null for a section the document
 * lacks.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3 文档的根对象：版本、信息、服务地址、路径与公共组件。
 */
public class OpenAPI implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Version text from the document, such as '3.0.1'; nothing here checks that it is a 3.x value.
     */
    private String openapi;

    private Map<String, Object> info;

    /**
     * Each entry is a server object as a generic map; reading its url needs a lookup by key and a
     * cast.
     */
    private List<Map<String, Object>> servers;

    /**
     * Keyed by path template, such as '/users/{id}'; each value is the Path model for that key.
     */
    private Map<String, Path> paths;

    private Components components;

    private List<Map<String, Object>> security;

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public List<Map<String, Object>> getServers() {
        return servers;
    }

    public void setServers(List<Map<String, Object>> servers) {
        this.servers = servers;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }

    public List<Map<String, Object>> getSecurity() {
        return security;
    }

    public void setSecurity(List<Map<String, Object>> security) {
        this.security = security;
    }
}
