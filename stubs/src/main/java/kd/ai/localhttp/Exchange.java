// Part of the local HTTP server that stands in for outside HTTP APIs: one request and its answer.
package kd.ai.localhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

/**
 * The request read once (method, path without the context, query and body parameters, headers,
 * body) and helpers to answer JSON, text or bytes.
 */
final class Exchange {
    final HttpExchange http;
    final String method;
    final String path;
    final String rawQuery;
    final byte[] body;
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> form = new LinkedHashMap<>();
    private JSONObject json;
    private boolean jsonRead;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = http.getRequestURI().getRawPath();
        this.rawQuery = http.getRequestURI().getRawQuery();
        try (InputStream in = http.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            this.body = out.toByteArray();
        }
        parsePairs(rawQuery, query);
        String type = header("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
            parsePairs(bodyText(), form);
        }
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; null when it is not one. */
    JSONObject json() {
        if (!jsonRead) {
            jsonRead = true;
            String t = bodyText().trim();
            if (t.startsWith("{")) {
                try {
                    json = JSON.parseObject(t);
                } catch (RuntimeException e) {
                    json = null;
                }
            }
        }
        return json;
    }

    /** A parameter from the query, the form body or the JSON body. */
    String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        JSONObject j = json();
        return j == null ? null : j.getString(name);
    }

    /** All parameters: query, then form, then JSON body fields. */
    Map<String, Object> params() {
        Map<String, Object> all = new LinkedHashMap<>(query);
        all.putAll(form);
        if (json() != null) {
            all.putAll(json());
        }
        return all;
    }

    void sendJson(int status, Object value) throws IOException {
        send(status, "application/json; charset=UTF-8",
                JSON.toJSONString(value, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    void sendText(int status, String contentType, String text) throws IOException {
        send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        if (data.length == 0) {
            http.sendResponseHeaders(status, -1);
        } else {
            http.sendResponseHeaders(status, data.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(data);
            }
        }
        http.close();
    }

    Map<String, Object> headersForEcho() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : http.getRequestHeaders().entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            if (k.equals("host") || k.equals("connection") || k.equals("content-length") || k.equals("user-agent")
                    || k.equals("accept-encoding") || k.equals("http2-settings") || k.equals("upgrade")) {
                continue;
            }
            out.put(k, e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
        }
        return out;
    }

    static void parsePairs(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
