// Stand-in for the host platform class kd.bos.openapi.common.util.OpenApiSdkUtil: calls an OpenAPI of
// the host over HTTP. A relative API URL is resolved against the system property "openapi.baseUrl",
// else the request's client context path. The parameters go as a JSON body with the given headers.
// Made inside the host, a call is the request context's current user's: it carries that user's
// session token (header accesstoken, unless the headers give one); with no current user it has none.
// An answer shaped as the OpenAPI envelope (has "status") comes back as an OpenApiResult, any other
// JSON as maps and lists, other text as it is; a failed call or a non-2xx status throws OpenApiException.
package kd.bos.openapi.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.localhttp.LocalHttpServer;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;

public final class OpenApiSdkUtil {
    private OpenApiSdkUtil() {
    }

    public static Object invoke(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        return call(apiUrl, params, header);
    }

    public static Object invokeOpenApi(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        return call(apiUrl, params, header);
    }

    /** A paged query: the body is {"data": params, "pageSize": n, "pageNo": n}. */
    public static Object query(String apiUrl, Map<String, Object> params, int pageSize, int pageNo) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", params);
        body.put("pageSize", pageSize);
        body.put("pageNo", pageNo);
        return call(apiUrl, body, null);
    }

    private static Object call(String apiUrl, Map<String, Object> body, Map<String, String> header) {
        String url = resolve(apiUrl);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body == null ? new LinkedHashMap<>() : body),
                        StandardCharsets.UTF_8));
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getUserId() != null && !rc.getUserId().isEmpty()) {
            b.header("accesstoken", LocalHttpServer.sessionToken());
        }
        if (header != null) {
            header.forEach((k, v) -> {
                if (k != null && v != null && !"content-length".equalsIgnoreCase(k) && !"host".equalsIgnoreCase(k)) {
                    b.setHeader(k, v);
                }
            });
        }
        HttpResponse<String> response;
        try {
            response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
                    .send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new OpenApiException("500", "OpenAPI call to " + url + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpenApiException("500", "OpenAPI call to " + url + " interrupted", e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new OpenApiException(String.valueOf(response.statusCode()),
                    "OpenAPI " + url + " answered HTTP " + response.statusCode() + ": " + response.body());
        }
        String text = response.body();
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Object parsed;
        try {
            parsed = JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
        if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("status")) {
            JSONObject env = (JSONObject) parsed;
            OpenApiResult r = new OpenApiResult();
            r.setStatus(Boolean.TRUE.equals(env.getBoolean("status")));
            r.setErrorCode(env.getString("errorCode"));
            r.setMessage(env.getString("message"));
            r.setData(env.get("data"));
            return r;
        }
        return parsed;
    }

    private static String resolve(String apiUrl) {
        if (apiUrl == null) {
            throw new OpenApiException("400", "OpenAPI url is empty");
        }
        if (apiUrl.startsWith("http://") || apiUrl.startsWith("https://")) {
            return apiUrl;
        }
        String base = System.getProperty("openapi.baseUrl");
        if (base == null && RequestContext.get() != null) {
            base = RequestContext.get().getClientFullContextPath();
        }
        if (base == null) {
            throw new OpenApiException("400", "No OpenAPI base URL for " + apiUrl + " (set openapi.baseUrl)");
        }
        return base.replaceAll("/+$", "") + "/" + apiUrl.replaceAll("^/+", "");
    }
}
