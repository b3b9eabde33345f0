/*
 * Models one path entry of an OpenAPI 3 document: one field per HTTP method holds that method's
 * Operation, and the shared parameters and servers sit alongside them. readOperationsMap turns the
 * eight method fields into an ordered map without the absent methods. Callers can then iterate
 * only the operations actually defined, in a fixed order, instead of testing each getter.
 * Path-level parameters are stored separately and are not merged into the operations here. Servers
 * stay as raw JSON maps.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3 Path Item 对象：一个路径下各 HTTP 方法的接口，以及对所有方法都生效的公共参数。
 */
public class Path implements Serializable {

    private static final long serialVersionUID = 1L;

    private String summary;

    private String description;

    private Operation get;

    private Operation put;

    private Operation post;

    private Operation delete;

    private Operation options;

    private Operation head;

    private Operation patch;

    private Operation trace;

    /**
     * Declared once for the whole path; readOperationsMap does not copy them into the Operation
     * objects, so a caller that needs them per operation must combine the two lists itself.
     */
    private List<Parameter> parameters;

    /**
     * Kept as untyped maps, so each entry holds whatever keys the JSON had.
     */
    private List<Map<String, Object>> servers;

    /**
     * 按 GET、POST、PUT、DELETE、PATCH、HEAD、OPTIONS、TRACE 的顺序列出已定义的接口。
     */
    public Map<HttpMethod, Operation> readOperationsMap() {
        // The LinkedHashMap's insertion order is what fixes the iteration order, and a capacity of
        // 8 covers every method. POST is inserted before PUT even though the fields are declared
        // the other way round, so the order comes from these calls, not from the field order. A
        // path with only put and get yields {GET, PUT}, and a path with no operations yields an
        // empty map, never null.
        Map<HttpMethod, Operation> map = new LinkedHashMap<>(8);
        putIfPresent(map, HttpMethod.GET, get);
        putIfPresent(map, HttpMethod.POST, post);
        putIfPresent(map, HttpMethod.PUT, put);
        putIfPresent(map, HttpMethod.DELETE, delete);
        putIfPresent(map, HttpMethod.PATCH, patch);
        putIfPresent(map, HttpMethod.HEAD, head);
        putIfPresent(map, HttpMethod.OPTIONS, options);
        putIfPresent(map, HttpMethod.TRACE, trace);
        return map;
    }

    private static void putIfPresent(Map<HttpMethod, Operation> map, HttpMethod method, Operation operation) {
        // Null operations are skipped, so every key in the returned map maps to a non-null
        // Operation.
        if (operation != null) {
            map.put(method, operation);
        }
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPut() {
        return put;
    }

    public void setPut(Operation put) {
        this.put = put;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }

    public Operation getDelete() {
        return delete;
    }

    public void setDelete(Operation delete) {
        this.delete = delete;
    }

    public Operation getOptions() {
        return options;
    }

    public void setOptions(Operation options) {
        this.options = options;
    }

    public Operation getHead() {
        return head;
    }

    public void setHead(Operation head) {
        this.head = head;
    }

    public Operation getPatch() {
        return patch;
    }

    public void setPatch(Operation patch) {
        this.patch = patch;
    }

    public Operation getTrace() {
        return trace;
    }

    public void setTrace(Operation trace) {
        this.trace = trace;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<Map<String, Object>> getServers() {
        return servers;
    }

    public void setServers(List<Map<String, Object>> servers) {
        this.servers = servers;
    }
}
