/*
 * Holds one pooled HTTP client, built once when the class loads, and builds JSON POST requests for
 * it. A caller builds the request with buildRequest, executes it on httpClient and must close the
 * response so that its connection goes back to the pool. The pool and timeouts are fixed in the
 * static block and apply to every request that does not set its own config.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 调用外部 HTTP 回调地址的共享客户端（连接池，连接 10 秒、读取 60 秒超时）与 JSON POST 请求的构建。
 */
public final class HttpUtils {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int SOCKET_TIMEOUT_MILLIS = 60_000;

    /**
     * Shared by all callers; responses must be closed after use.
     */
    public static final CloseableHttpClient httpClient;

    static {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Up to 200 open connections in all and 50 per target route, so one slow endpoint can hold
        // at most 50 of them.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(50);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                .build();
        httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    private HttpUtils() {
    }

    /**
     * A POST of jsonBody as UTF-8 JSON (a string is sent as it is) with the given headers; null
     * header values are left out.
     */
    public static HttpPost buildRequest(String url, Map<String, String> headers, Object jsonBody) {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    // setHeader replaces any earlier header of the same name.
                    post.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        // A string is taken as ready JSON; serialising it again would wrap it as a quoted JSON
        // string, and a null body becomes the empty object "{}".
        String body = jsonBody == null ? "{}" : jsonBody instanceof String ? (String) jsonBody : JSON.toJSONString(jsonBody);
        // The UTF-8 charset both encodes the body and is named in the Content-Type header.
        post.setEntity(new StringEntity(body, ContentType.create("application/json", StandardCharsets.UTF_8)));
        return post;
    }
}
