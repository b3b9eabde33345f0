/*
 * Describes one platform OpenAPI endpoint: address, name, description, number, HTTP method,
 * headers, and the request and response parameter lists. Every value is set through a setter and
 * returned as stored, with no parsing of the address or method.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 平台 OpenAPI 的接口信息：地址、名称、描述、编码、请求方式、请求头及请求、响应参数。
 */
public class CosmicOpenAPIInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private String name;
    private String description;
    private String number;
    /**
     * The method is free text, so its case and allowed values depend on whoever sets it.
     */
    private String httpMethod;
    /**
     * Each header is a map of strings, and the list keeps several such maps in the order given.
     */
    private List<Map<String, String>> headers;
    /**
     * Request and response parameters are separate lists of CosmicOpenAPIParam and are null until
     * set.
     */
    private List<CosmicOpenAPIParam> request;
    private List<CosmicOpenAPIParam> response;

    public CosmicOpenAPIInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public List<Map<String, String>> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Map<String, String>> headers) {
        this.headers = headers;
    }

    public List<CosmicOpenAPIParam> getRequest() {
        return request;
    }

    public void setRequest(List<CosmicOpenAPIParam> request) {
        this.request = request;
    }

    public List<CosmicOpenAPIParam> getResponse() {
        return response;
    }

    public void setResponse(List<CosmicOpenAPIParam> response) {
        this.response = response;
    }
}
