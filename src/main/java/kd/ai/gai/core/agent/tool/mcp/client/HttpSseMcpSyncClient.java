/*
 * Wraps the MCP Java SDK in two steps. createMcpTransport builds an SSE transport with an optional
 * endpoint path and optional headers. withClient then builds a sync client over that transport,
 * runs the caller's code and closes the client. The class keeps no instance state; only the static
 * timeouts and client info are shared, so one instance can serve many callers. Callers create the
 * transport first and make initialize and all later requests inside the consumer.
 */
package kd.ai.gai.core.agent.tool.mcp.client;

import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MCP客户端（HTTP SSE传输，同步调用）
 *
 * Connects to an MCP server over HTTP with server-sent events: the client opens the SSE endpoint,
 * the server answers with the endpoint to post JSON-RPC messages to, and replies arrive on the
 * event stream. Each withClient call opens one session and closes it afterwards.
 */
public class HttpSseMcpSyncClient {

    private static final Log logger = LogFactory.getLog(HttpSseMcpSyncClient.class);

    /**
     * Time allowed for one request (tools/list, tools/call) and for the initialize handshake.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);
    /**
     * The initialize handshake must finish within 30 seconds, while each later request may take up
     * to 120 seconds.
     */
    private static final Duration INIT_TIMEOUT = Duration.ofSeconds(30);

    /**
     * The name and version this client reports to the server during the initialize handshake.
     */
    private static final McpSchema.Implementation CLIENT_INFO = new McpSchema.Implementation("ai-gai-core", "1.0");

    /**
     * Builds the SSE transport for baseUri (scheme://host[:port]) and the SSE endpoint path (which
     * may carry a query string). Every header given is sent on the SSE request and on every
     * message post.
     */
    public McpClientTransport createMcpTransport(String baseUri, String endpoint, Map<String, String> headers) {
        HttpClientSseClientTransport.Builder builder = HttpClientSseClientTransport.builder(baseUri);
        // A null or empty endpoint leaves the builder's default SSE path in place.
        if (endpoint != null && !endpoint.isEmpty()) {
            builder.sseEndpoint(endpoint);
        }
        // The request customizer is registered only when at least one header is given.
        if (headers != null && !headers.isEmpty()) {
            // The caller's map is captured itself, not copied.
            builder.customizeRequest(requestBuilder -> headers.forEach((name, value) -> {
                // Entries with a null name or value are skipped, because the HTTP request builder
                // throws on a null header name or value.
                if (name != null && value != null) {
                    requestBuilder.header(name, value);
                }
            }));
        }
        return builder.build();
    }

    /**
     * Opens a sync client on the transport, hands it to the consumer and closes it afterwards,
     * also when the consumer throws. The consumer calls initialize() before any other request.
     */
    public void withClient(McpClientTransport transport, Consumer<McpSyncClient> consumer) {
        // A new client is built on every call; nothing is reused between withClient calls.
        McpSyncClient client = McpClient.sync(transport)
                .clientInfo(CLIENT_INFO)
                .requestTimeout(REQUEST_TIMEOUT)
                .initializationTimeout(INIT_TIMEOUT)
                .build();
        try {
            // An exception from the consumer still reaches the caller, after the finally block has
            // run.
            consumer.accept(client);
        } finally {
            try {
                // A graceful close is tried first; close() runs only when closeGracefully returns
                // false.
                if (!client.closeGracefully()) {
                    client.close();
                }
            } catch (Exception e) {
                logger.warn("close mcp client failed: {}", e.getMessage());
            }
        }
    }
}
