/*
 * Every public method comes down to three steps. First, request validates the URL and builds an
 * EntityRequest for the method name. Second, formEntity, textEntity or a ByteArrayEntity builds
 * the body. Third, execute applies timeouts, headers and body, sends the request and reads the
 * reply. Header handling and Content-Type selection are therefore shared, so changes to execute or
 * applyHeaders affect every caller at once. A new HttpClient is created and closed for each call,
 * so no connections or cookies carry over between requests. Bad URLs, transport errors and non-2xx
 * statuses all reach callers as IOException.
 */
package kd.ai.gai.core.agent.tool.util;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 工具调用第三方接口用的 HTTP 请求方法（基于 Apache HttpClient），超时单位为毫秒。
 * <ul>
 * <li>Map 形式的请求体按 application/x-www-form-urlencoded 发送，空 Map 不带请求体；</li>
 * <li>文本请求体按方法名对应的类型发送（JSON、XML），字节请求体按 application/octet-stream 发送；</li>
 * <li>调用方给出的请求头优先，包括 Content-Type（Content-Length、Transfer-Encoding 由请求体决定，忽略调用方给出的值）；
 * 请求头的键和值都去掉 CRLF 变体，防止请求头注入。</li>
 * </ul>
 * 返回响应体文本（按响应声明的字符集解码，缺省 UTF-8）。响应码不是 2xx 时抛出 IOException，
 * 其消息包含响应码和响应体。
 */
public class HttpXmlUtils {

    private static final Log logger = LogFactory.getLog(HttpXmlUtils.class);

    /**
     * 不带超时参数的方法使用的超时：连接 5 秒、读取 60 秒。
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    /**
     * Used only by the put overload that takes no timeouts.
     */
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    /**
     * Compared ignoring case in applyHeaders, so a caller's "content-type" also suppresses the
     * body's own type.
     */
    private static final String CONTENT_TYPE = "Content-Type";

    private HttpXmlUtils() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> body,
                             int connectionTimeout, int readTimeout) throws IOException {
        // A non-empty map is sent as a form-encoded GET body, not as a query string, so query
        // parameters must already be in the url.
        return execute(request("GET", url), headers, formEntity(body), connectionTimeout, readTimeout);
    }

    public static String delete(String url, Map<String, String> headers, Map<String, Object> body,
                                int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("DELETE", url), headers, formEntity(body), connectionTimeout, readTimeout);
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> body,
                              int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("POST", url), headers, formEntity(body), connectionTimeout, readTimeout);
    }

    public static String put(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        // put is the only method with an overload that takes no timeouts.
        return put(url, headers, body, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String put(String url, Map<String, String> headers, Map<String, Object> body,
                             int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("PUT", url), headers, formEntity(body), connectionTimeout, readTimeout);
    }

    public static String postApplicationJSON(String url, Map<String, String> headers, String body,
                                             int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("POST", url), headers, textEntity(body, ContentType.APPLICATION_JSON),
                connectionTimeout, readTimeout);
    }

    public static String putApplicationJSON(String url, Map<String, String> headers, String body,
                                            int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("PUT", url), headers, textEntity(body, ContentType.APPLICATION_JSON),
                connectionTimeout, readTimeout);
    }

    public static String postXmlRequest(String url, Map<String, String> headers, String body,
                                        int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("POST", url), headers,
                textEntity(body, ContentType.create("application/xml", StandardCharsets.UTF_8)), connectionTimeout, readTimeout);
    }

    public static String putXmlRequest(String url, Map<String, String> headers, String body,
                                       int connectionTimeout, int readTimeout) throws IOException {
        return execute(request("PUT", url), headers,
                textEntity(body, ContentType.create("application/xml", StandardCharsets.UTF_8)), connectionTimeout, readTimeout);
    }

    public static String postOctStreamRequest(String url, Map<String, String> headers, byte[] body,
                                              int connectionTimeout, int readTimeout) throws IOException {
        // A null body becomes an empty array, so the request is still sent, with a zero-length
        // body.
        HttpEntity entity = new ByteArrayEntity(body == null ? new byte[0] : body, ContentType.APPLICATION_OCTET_STREAM);
        return execute(request("POST", url), headers, entity, connectionTimeout, readTimeout);
    }

    /**
     * 空地址或非法地址抛出 IOException，与连接失败同样处理。
     */
    private static EntityRequest request(String method, String url) throws IOException {
        // Checked before parsing, so a null or blank url fails with this clear message instead of
        // a parse error.
        if (url == null || url.trim().isEmpty()) {
            throw new IOException("request url is empty");
        }
        try {
            // URI.create throws IllegalArgumentException for malformed text, such as a URL
            // containing spaces; it is rewrapped so callers need only catch IOException.
            // Surrounding whitespace is trimmed first.
            return new EntityRequest(method, url.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid request url: " + url, e);
        }
    }

    private static HttpEntity formEntity(Map<String, Object> body) {
        // A null or empty map yields no entity, so execute sends no body and adds no Content-Type.
        if (body == null || body.isEmpty()) {
            return null;
        }
        List<NameValuePair> pairs = new ArrayList<>(body.size());
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            Object value = entry.getValue();
            // Null values become empty strings, so {a: null, b: 2} encodes as a=&b=2; pairs follow
            // the map's iteration order.
            pairs.add(new BasicNameValuePair(entry.getKey(), value == null ? "" : String.valueOf(value)));
        }
        return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
    }

    private static HttpEntity textEntity(String body, ContentType contentType) {
        // A null body is sent as an empty string, and the given content type still applies.
        return new StringEntity(body == null ? "" : body, contentType);
    }

    private static String execute(HttpEntityEnclosingRequestBase request, Map<String, String> headers, HttpEntity entity,
                                  int connectionTimeout, int readTimeout) throws IOException {
        // The connect timeout also bounds the wait for a connection from the pool. The socket
        // timeout bounds the silence between received packets, not the whole response, and 0 means
        // no limit in HttpClient.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(readTimeout)
                .build();
        request.setConfig(config);
        // Headers go on before the entity so the check below knows whether the caller already
        // supplied a Content-Type.
        boolean hasContentType = applyHeaders(request, headers);
        if (entity != null) {
            request.setEntity(entity);
            // The entity's type is added only when the caller gave none; a caller's "text/plain"
            // on a JSON body is kept as-is.
            if (!hasContentType && entity.getContentType() != null) {
                request.setHeader(entity.getContentType());
            }
        }
        // Only the method and URI are logged, never headers or body.
        logger.info("HTTP {} {}", request.getMethod(), request.getURI());
        // try-with-resources closes the response and then the client on every path, including the
        // non-2xx exception.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            // The body is read before the status check so that an error response's text can go
            // into the exception message.
            String text = responseEntity == null ? "" : EntityUtils.toString(responseEntity, charsetOf(responseEntity));
            if (status < 200 || status >= 300) {
                // Only statuses 200 to 299 pass; for example, a 404 with body "not found" throws
                // "HTTP 404 not found".
                throw new IOException(String.format("HTTP %d %s", status, text));
            }
            return text;
        }
    }

    /**
     * 设置请求头，返回调用方是否给出了 Content-Type。
     */
    private static boolean applyHeaders(HttpRequestBase request, Map<String, String> headers) {
        boolean hasContentType = false;
        if (headers == null) {
            // Null headers count as none, so the entity's own Content-Type will then be applied.
            return false;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The name is sanitized first, and the blank check below runs on the sanitized result.
            String name = EnhancedCrlfValidator.sanitizeHeaderValue(header.getKey());
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // Skipped because the client derives these from the entity, and a caller-supplied
            // value could contradict the actual body length.
            if ("Content-Length".equalsIgnoreCase(name.trim()) || "Transfer-Encoding".equalsIgnoreCase(name.trim())) {
                // the client computes these from the body
                continue;
            }
            String value = EnhancedCrlfValidator.sanitizeHeaderValue(header.getValue());
            // Names are trimmed but values are not. setHeader replaces any header of the same name
            // regardless of case, so names differing only in case leave the last one in map order.
            request.setHeader(name.trim(), value == null ? "" : value);
            if (CONTENT_TYPE.equalsIgnoreCase(name.trim())) {
                hasContentType = true;
            }
        }
        return hasContentType;
    }

    private static Charset charsetOf(HttpEntity entity) {
        try {
            // ContentType.get parses the entity's header and can throw on a malformed type or an
            // unsupported charset; that case and a missing charset both fall back to UTF-8.
            ContentType contentType = ContentType.get(entity);
            if (contentType != null && contentType.getCharset() != null) {
                return contentType.getCharset();
            }
        } catch (RuntimeException e) {
            logger.info("unreadable response content type: {}", e.getMessage());
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * 任意方法名、可带请求体的请求（GET、DELETE 也可带请求体）。
     */
    private static final class EntityRequest extends HttpEntityEnclosingRequestBase {

        /**
         * Returned by getMethod, which HttpClient uses as the verb in the request line; any string
         * is accepted, and the callers here pass uppercase names.
         */
        private final String method;

        EntityRequest(String method, String url) {
            this.method = method;
            // URI.create may throw IllegalArgumentException, which request converts into
            // IOException.
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return method;
        }
    }
}
