// Stand-in for the outside HTTP APIs the module calls (REST/OpenAPI tools, an MCP server, OAuth and
// vendor token endpoints, OCR/search/moderation vendors, an OpenAI-style chat API) and for the
// host's file addresses: a small HTTP server on 127.0.0.1 that answers from the request it gets.
package kd.ai.localhttp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.aicc.TextVectors;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.FileUrls;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.runner.HostRecord;

/**
 * {@link #start()} starts the server (port: setting local.http.port, default any free port) and
 * publishes its base address as the setting {@value #BASE_SETTING} ("http://127.0.0.1:port"); it
 * also points the settings that would otherwise name outside hosts at it when they are not set:
 * host.domain.url (base + "/ierp"), TmsClient.Endpoint and LkeClient.Endpoint (base).
 * <p>
 * Routes (a path may carry any context prefix; "param" = query, form or JSON body field):
 * <ul>
 * <li>Host files: GET .../attachment/download.do?path=, .../attachment/preview.do?path=,
 * .../image/{path}, .../tempfile/download.do?id= (the file service and temp file cache).</li>
 * <li>REST tools: ANY /echo/** answers {method, path, query, headers, body, authenticated};
 * /calc/{add|sub|mul|div} with params a, b answers {a, b, op, result}; /text/{upper|lower|length|
 * reverse|words} with param text answers {text, op, result}; /secure/** is /echo/** that asks for
 * a token issued here (bearer, accesstoken header or access_token param), else 401;
 * GET /openapi.json is an OpenAPI 3 document of these, with this server's address.</li>
 * <li>Host OpenAPI: POST .../kapi/oauth2/getToken (client_id, client_secret, accountId) answers
 * {errorCode "0", data {access_token}}; POST .../api/getAppToken.do (appId, appSecret, accountId)
 * answers {state, data {app_token}}; POST .../api/login.do (user, apptoken, accountId) answers
 * {state, data {access_token}}; ANY .../kapi/** else needs header accesstoken and answers
 * {status, errorCode "0", message, data: the echo}.</li>
 * <li>OAuth client credentials: POST /oauth/token, /oauth2/token, /oauth/2.0/token (grant_type,
 * client_id, client_secret, scope) answer {access_token, token_type, expires_in, scope}, or
 * {error, error_description}; with the setting local.http.clients ({id: secret}) only those
 * clients pass.</li>
 * <li>Sign-on code check: GET .../auth/user/auth_code/validation (client_id, client_secret,
 * auth_code) answers {errcode "0", data {auth_code}} for a code of the setting local.http.auth.codes
 * (comma list) and a valid client, else {errcode "40001", errmsg}.</li>
 * <li>Voice token: POST /api/v1/sts/token (header "Authorization: Bearer; key", body {appid,
 * duration}) answers {jwt_token}.</li>
 * <li>Moderation (YiDun): POST /v5/text/check and /v5/text/batch-check; words of the setting
 * local.http.moderation.words are rejected.</li>
 * <li>OCR: POST /ai/service/v1/pdf_to_markdown (TextIn; body = file) answers {code 200, result
 * {markdown}}; Tencent Cloud API 3.0 (any POST with header X-TC-Action): SearchCommon over the
 * search documents ({@link #addSearchDocument}, setting local.http.search.docs) and
 * ReconstructDocument (FileBase64 or FileUrl).</li>
 * <li>MCP over HTTP SSE: GET /mcp/sse and POST /mcp/message (see {@link McpSseServer}).</li>
 * <li>Chat: POST .../v1/chat/completions, OpenAI style, answered by the chat model stand-in.</li>
 * <li>Callbacks: ANY /callback/** records the request (kind "http") and answers {code 0}.</li>
 * </ul>
 * Computing routes are recorded with HostRecord (kind "http").
 */
public final class LocalHttpServer {
    public static final String BASE_SETTING = "local.http.base";
    private static final Log LOG = LogFactory.getLog(LocalHttpServer.class);
    private static final List<JSONObject> SEARCH_DOCS = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static ExecutorService executor;
    private static String base;

    private LocalHttpServer() {
    }

    /** A session token of the host for its signed-in user (the host's OpenAPI SDK calls as the current user with it). */
    public static String sessionToken() {
        return VendorApis.issue();
    }

    /** Starts the server once and answers its base address. */
    public static synchronized String start() {
        if (server != null) {
            return base;
        }
        try {
            int port = Integer.getInteger("local.http.port", 0);
            // The server binds the loopback address only and speaks plain HTTP without TLS, unlike
            // the outside HTTPS services it stands for, so only clients on this machine reach it.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the local HTTP server: " + e.getMessage(), e);
        }
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-http-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", http -> {
            try {
                route(new Exchange(http));
            } catch (Throwable e) {
                LOG.error("local HTTP " + http.getRequestURI() + " failed", e);
                try {
                    // Every failing route is answered with status 500 and the one body {error,
                    // error_description}, whatever service the route imitates, while the real
                    // vendor APIs each report errors in their own shape.
                    Map<String, Object> err = new LinkedHashMap<>();
                    err.put("error", "server_error");
                    err.put("error_description", String.valueOf(e.getMessage()));
                    byte[] data = JSON.toJSONString(err).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    http.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    http.sendResponseHeaders(500, data.length);
                    http.getResponseBody().write(data);
                } catch (IOException | RuntimeException ignored) {
                    // the answer was already under way
                } finally {
                    http.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(BASE_SETTING, base);
        setIfAbsent("host.domain.url", base + "/ierp");
        setIfAbsent("TmsClient.Endpoint", base);
        setIfAbsent("LkeClient.Endpoint", base);
        return base;
    }

    /** The base address, or null when not started. */
    public static synchronized String base() {
        return base;
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        McpSseServer.closeAll();
        server.stop(0);
        executor.shutdownNow();
        server = null;
        base = null;
        System.clearProperty(BASE_SETTING);
    }

    /** Adds a document the search vendor route can find. */
    public static void addSearchDocument(String title, String url, String content) {
        JSONObject d = new JSONObject(true);
        d.put("title", title);
        d.put("url", url);
        d.put("content", content);
        SEARCH_DOCS.add(d);
    }

    /** The search documents sharing words with the query, best first, at most count. */
    static List<JSONObject> searchDocuments(String query, int count) {
        List<JSONObject> docs = new ArrayList<>(SEARCH_DOCS);
        String setting = System.getProperty("local.http.search.docs");
        if (setting != null && !setting.trim().isEmpty()) {
            JSONArray arr = JSON.parseArray(setting);
            for (int i = 0; i < arr.size(); i++) {
                docs.add(arr.getJSONObject(i));
            }
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject d : docs) {
            String text = d.getString("title") + "\n" + d.getString("content");
            if (TextVectors.overlap(query, text) <= 0) {
                continue;
            }
            JSONObject h = new JSONObject(true);
            h.put("vrid", Integer.toHexString((d.getString("url") + d.getString("title")).hashCode()));
            h.put("title", d.getString("title"));
            h.put("url", d.getString("url"));
            h.put("content", d.getString("content"));
            h.put("date", d.getString("date"));
            h.put("score", Math.round(TextVectors.similarity(query, text) * 10000) / 10000d);
            hits.add(h);
        }
        hits.sort((a, b) -> Double.compare(b.getDoubleValue("score"), a.getDoubleValue("score")));
        return hits.subList(0, Math.min(count, hits.size()));
    }

    static void record(String route, String request, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("route", route);
        m.put("request", request);
        if (result != null) {
            m.put("result", result);
        }
        HostRecord.record("http", m);
    }

    // ---------------------------------------------------------------- routing

    private static void route(Exchange ex) throws IOException {
        String p = ex.path;
        // One host serves every Tencent Cloud action: a POST is picked by its X-TC-Action header
        // alone, before any path check, whereas the real API 3.0 is reached at a separate host for
        // each product.
        if (ex.header("X-TC-Action") != null && "POST".equals(ex.method)) {
            VendorApis.tencent(ex);
        } else if (p.endsWith("/attachment/download.do") || p.endsWith("/attachment/preview.do")) {
            String path = ex.query.get("path");
            hostFile(ex, FileServiceFactory.getAttachmentFileService(), path);
        } else if (p.contains("/image/")) {
            String raw = p.substring(p.indexOf("/image/") + "/image".length());
            StringBuilder path = new StringBuilder();
            for (String seg : raw.split("/")) {
                if (!seg.isEmpty()) {
                    path.append('/').append(Exchange.decode(seg.replace("+", "%2B")));
                }
            }
            hostFile(ex, FileServiceFactory.getImageFileService(), path.toString());
        } else if (p.endsWith("/tempfile/download.do")) {
            tempFile(ex);
        } else if (p.endsWith(McpSseServer.SSE) && "GET".equals(ex.method)) {
            McpSseServer.stream(ex);
        } else if (p.endsWith(McpSseServer.MESSAGE)) {
            McpSseServer.message(ex);
        } else if (p.endsWith("/v1/chat/completions")) {
            VendorApis.chatCompletions(ex);
        } else if (p.endsWith("/kapi/oauth2/getToken")) {
            VendorApis.hostGetToken(ex);
        } else if (p.endsWith("/api/getAppToken.do")) {
            VendorApis.hostAppToken(ex);
        } else if (p.endsWith("/api/login.do")) {
            VendorApis.hostLogin(ex);
        } else if (p.contains("/kapi/")) {
            hostOpenApi(ex);
        } else if (p.equals("/oauth/token") || p.equals("/oauth2/token") || p.equals("/oauth/2.0/token")) {
            VendorApis.oauthToken(ex);
        } else if (p.endsWith("/auth/user/auth_code/validation")) {
            VendorApis.authCode(ex);
        } else if (p.equals("/api/v1/sts/token")) {
            VendorApis.stsToken(ex);
        } else if (p.equals("/v5/text/check")) {
            VendorApis.yidun(ex, false);
        } else if (p.equals("/v5/text/batch-check")) {
            VendorApis.yidun(ex, true);
        } else if (p.equals("/ai/service/v1/pdf_to_markdown")) {
            VendorApis.textIn(ex);
        } else if (p.equals("/openapi.json")) {
            ex.sendJson(200, openApi());
        } else if (p.startsWith("/calc/")) {
            VendorApis.calc(ex, p.substring("/calc/".length()));
        } else if (p.startsWith("/text/")) {
            VendorApis.text(ex, p.substring("/text/".length()));
        } else if (p.startsWith("/echo")) {
            record("echo", ex.method + " " + p, null);
            ex.sendJson(200, echo(ex));
        } else if (p.startsWith("/secure")) {
            if (!VendorApis.valid(VendorApis.tokenOf(ex))) {
                // The refusal carries the invalid_token code only in a JSON body and sets no
                // WWW-Authenticate header, which the bearer-token standard asks of a resource
                // server that turns a request away.
                ex.sendJson(401, VendorApis.oauthError("invalid_token", "a valid access token is required"));
                return;
            }
            record("secure", ex.method + " " + p, null);
            ex.sendJson(200, echo(ex));
        } else if (p.startsWith("/callback")) {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("route", "callback");
            rec.put("request", ex.method + " " + p);
            rec.put("body", ex.json() != null ? ex.json() : ex.bodyText());
            HostRecord.record("http", rec);
            Map<String, Object> ok = new LinkedHashMap<>();
            ok.put("code", 0);
            ok.put("message", "ok");
            ex.sendJson(200, ok);
        } else {
            // An unknown route gets 404 in the same OAuth-style error shape, not the not-found
            // answer of whichever service the caller meant to reach.
            ex.sendJson(404, VendorApis.oauthError("not_found", "no route " + ex.method + " " + p));
        }
    }

    private static Map<String, Object> echo(Exchange ex) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("method", ex.method);
        out.put("path", ex.path);
        out.put("query", ex.query);
        out.put("headers", ex.headersForEcho());
        Object body = ex.json() != null ? ex.json() : !ex.form.isEmpty() ? ex.form : ex.bodyText();
        out.put("body", body);
        out.put("authenticated", VendorApis.valid(VendorApis.tokenOf(ex)));
        return out;
    }

    private static void hostOpenApi(Exchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!VendorApis.valid(ex.header("accesstoken")) && !VendorApis.valid(VendorApis.tokenOf(ex))) {
            out.put("status", false);
            out.put("errorCode", "401");
            out.put("message", "accesstoken is missing or invalid");
            out.put("data", null);
            ex.sendJson(200, out);
            return;
        }
        record("kapi", ex.method + " " + ex.path, null);
        out.put("status", true);
        out.put("errorCode", "0");
        out.put("message", "");
        out.put("data", echo(ex));
        ex.sendJson(200, out);
    }

    private static void hostFile(Exchange ex, FileService files, String path) throws IOException {
        if (path == null || path.isEmpty() || !files.exists(path)) {
            ex.sendJson(404, VendorApis.oauthError("not_found", "no file " + path));
            return;
        }
        try (InputStream in = files.getInputStream(path)) {
            ex.send(200, contentType(path), in.readAllBytes());
        }
    }

    private static void tempFile(Exchange ex) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = "tempfile/download.do?" + (ex.rawQuery == null ? "" : ex.rawQuery);
        if (!cache.exists(url)) {
            ex.sendJson(404, VendorApis.oauthError("not_found", "no temp file " + ex.rawQuery));
            return;
        }
        try (InputStream in = cache.getInputStream(url)) {
            ex.send(200, "application/octet-stream", in.readAllBytes());
        }
    }

    private static String contentType(String path) {
        String t = URLConnection.guessContentTypeFromName(FileUrls.normalize(path));
        return t == null ? "application/octet-stream" : t;
    }

    private static JSONObject openApi() {
        JSONObject doc = JSON.parseObject("{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Local tools\",\"version\":\"1.0\"},"
                + "\"paths\":{"
                + "\"/calc/add\":{\"get\":{\"operationId\":\"add\",\"summary\":\"Add two numbers\",\"parameters\":["
                + "{\"name\":\"a\",\"in\":\"query\",\"required\":true,\"schema\":{\"type\":\"number\"}},"
                + "{\"name\":\"b\",\"in\":\"query\",\"required\":true,\"schema\":{\"type\":\"number\"}}],"
                + "\"responses\":{\"200\":{\"description\":\"the sum\",\"content\":{\"application/json\":{\"schema\":"
                + "{\"type\":\"object\",\"properties\":{\"result\":{\"type\":\"string\"}}}}}}}}},"
                + "\"/text/upper\":{\"post\":{\"operationId\":\"upper\",\"summary\":\"Upper-case a text\",\"requestBody\":"
                + "{\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\",\"properties\":{\"text\":"
                + "{\"type\":\"string\"}},\"required\":[\"text\"]}}}},\"responses\":{\"200\":{\"description\":\"the text\"}}}},"
                + "\"/echo\":{\"post\":{\"operationId\":\"echo\",\"summary\":\"Echo the request\",\"requestBody\":"
                + "{\"content\":{\"application/json\":{\"schema\":{\"type\":\"object\"}}}},"
                + "\"responses\":{\"200\":{\"description\":\"the request\"}}}}}}");
        JSONArray servers = new JSONArray();
        JSONObject s = new JSONObject();
        s.put("url", base);
        servers.add(s);
        doc.put("servers", servers);
        return doc;
    }

    private static void setIfAbsent(String key, String value) {
        String v = System.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            System.setProperty(key, value);
        }
    }
}
