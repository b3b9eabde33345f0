/*
 * Holds the address of an MCP SSE service split into two parts: the base address and the endpoint
 * path. A caller can pass both to the two-argument constructor or set them one at a time.
 */
package kd.ai.gai.core.domain.dto.mcp;

import java.io.Serializable;

/**
 * MCP SSE 服务地址：基础地址（scheme://host[:port]）与 SSE 端点路径。
 */
public class SseUrlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseUri;
    private String endpoint;

    public SseUrlInfo() {
    }

    /**
     * Stores both parts as given; it does not join them, check their format, or trim slashes at
     * the join.
     */
    public SseUrlInfo(String baseUri, String endpoint) {
        this.baseUri = baseUri;
        this.endpoint = endpoint;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
