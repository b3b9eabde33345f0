// Part of the local HTTP server that stands in for outside HTTP APIs: the vendor services the module
// calls (OAuth and host OpenAPI tokens, TTS token, YiDun text moderation, TextIn and Tencent Cloud
// document reading and search, an OpenAI-style chat endpoint), answering from the request.
package kd.ai.localhttp;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.ChatFormats;
import kd.ai.aicc.ChatModel;
import kd.ai.aicc.FileText;
import kd.ai.aicc.TextVectors;
import kd.bos.runner.HostRecord;

/**
 * See {@link LocalHttpServer} for the routes.
 */
final class VendorApis {
    private static final long TOKEN_SECONDS = 7200;
    /** token → expiry (ms). */
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    private VendorApis() {
    }

    // ---------------------------------------------------------------- tokens

    static String issue() {
        String t = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(t, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        return t;
    }

    static boolean valid(String token) {
        if (token == null) {
            return false;
        }
        String t = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        Long exp = TOKENS.get(t);
        return exp != null && exp > System.currentTimeMillis();
    }

    /** The token a request carries: bearer header, "accesstoken" / "access_token" header or parameter. */
    static String tokenOf(Exchange ex) {
        String auth = ex.header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            return auth.substring(7).trim();
        }
        for (String h : new String[]{"accesstoken", "access_token", "access-token"}) {
            if (ex.header(h) != null) {
                return ex.header(h);
            }
        }
        return ex.param("access_token") != null ? ex.param("access_token") : ex.param("accesstoken");
    }

    /** OAuth 2 client credentials (also the Baidu token address). */
    static void oauthToken(Exchange ex) throws IOException {
        String grant = ex.param("grant_type");
        String id = ex.param("client_id");
        String secret = ex.param("client_secret");
        // A grant_type other than client_credentials gets the error invalid_request here, while an
        // OAuth 2 server answers an unsupported grant type with unsupported_grant_type; only a
        // missing parameter gets invalid_request there.
        if (!"client_credentials".equals(grant) || empty(id) || empty(secret)) {
            ex.sendJson(400, oauthError("invalid_request",
                    "grant_type client_credentials with client_id and client_secret is required"));
            return;
        }
        if (!clientOk(id, secret)) {
            ex.sendJson(401, oauthError("invalid_client", "client is invalid"));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", issue());
        out.put("token_type", "bearer");
        out.put("expires_in", TOKEN_SECONDS);
        out.put("scope", ex.param("scope") == null ? "" : ex.param("scope"));
        LocalHttpServer.record("oauth", "token for " + id, null);
        ex.sendJson(200, out);
    }

    /** Host OpenAPI access token (6.0 and later): {errorCode, data: {access_token}}. */
    static void hostGetToken(Exchange ex) throws IOException {
        String id = ex.param("client_id");
        String secret = ex.param("client_secret");
        Map<String, Object> out = new LinkedHashMap<>();
        if (empty(id) || empty(secret) || empty(ex.param("accountId")) || !clientOk(id, secret)) {
            out.put("status", false);
            out.put("errorCode", "401");
            out.put("message", "client_id, client_secret and accountId must be valid");
            ex.sendJson(200, out);
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", issue());
        data.put("expire_time", System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        out.put("status", true);
        out.put("errorCode", "0");
        out.put("message", "");
        out.put("data", data);
        ex.sendJson(200, out);
    }

    /** Host app token (before 6.0): {state, data: {app_token}}. */
    static void hostAppToken(Exchange ex) throws IOException {
        String id = ex.param("appId");
        String secret = ex.param("appSecret");
        if (empty(id) || empty(secret) || empty(ex.param("accountId")) || !clientOk(id, secret)) {
            ex.sendJson(200, state(false, "appId, appSecret and accountId must be valid", null));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app_token", issue());
        ex.sendJson(200, state(true, null, data));
    }

    /** Host login by app token (before 6.0): {state, data: {access_token}}. */
    static void hostLogin(Exchange ex) throws IOException {
        if (!valid(ex.param("apptoken")) || empty(ex.param("user"))) {
            ex.sendJson(200, state(false, "apptoken is invalid or user is missing", null));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", issue());
        ex.sendJson(200, state(true, null, data));
    }

    /** Voice (STS) token: {"jwt_token"} for header "Authorization: Bearer; &lt;key&gt;" and body {appid}. */
    static void stsToken(Exchange ex) throws IOException {
        String auth = ex.header("Authorization");
        JSONObject body = ex.json();
        if (auth == null || !auth.startsWith("Bearer;") || auth.substring(7).trim().isEmpty() || body == null
                || empty(body.getString("appid"))) {
            ex.sendJson(401, oauthError("unauthorized", "Authorization \"Bearer; <key>\" and appid are required"));
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jwt_token", issue());
        out.put("duration", body.getIntValue("duration") <= 0 ? 300 : body.getIntValue("duration"));
        ex.sendJson(200, out);
    }

    // ---------------------------------------------------------------- moderation

    /**
     * YiDun text check (single and batch): a text holding a word of the setting
     * local.http.moderation.words (comma-separated) is rejected (suggestion 2, label 200), others
     * pass (suggestion 0, label 100). With the setting local.http.yidun.secretKey the signature is
     * checked.
     */
    static void yidun(Exchange ex, boolean batch) throws IOException {
        Map<String, Object> params = ex.params();
        Map<String, Object> out = new LinkedHashMap<>();
        if (empty(str(params.get("secretId"))) || empty(str(params.get("businessId")))) {
            out.put("code", 401);
            out.put("msg", "secretId and businessId are required");
            ex.sendJson(200, out);
            return;
        }
        String key = System.getProperty("local.http.yidun.secretKey");
        if (key != null && !key.isEmpty() && !signatureOk(params, key)) {
            out.put("code", 414);
            out.put("msg", "signature is invalid");
            ex.sendJson(200, out);
            return;
        }
        out.put("code", 200);
        out.put("msg", "ok");
        if (batch) {
            JSONArray texts = JSON.parseArray(str(params.get("texts")));
            JSONArray results = new JSONArray();
            for (int i = 0; texts != null && i < texts.size(); i++) {
                JSONObject t = texts.getJSONObject(i);
                JSONObject r = new JSONObject(true);
                r.put("antispam", antispam(t.getString("dataId"), t.getString("content")));
                results.add(r);
            }
            out.put("result", results);
        } else {
            JSONObject r = new JSONObject(true);
            r.put("antispam", antispam(str(params.get("dataId")), str(params.get("content"))));
            out.put("result", r);
        }
        ex.sendJson(200, out);
    }

    private static JSONObject antispam(String dataId, String content) {
        List<String> hits = new ArrayList<>();
        String words = System.getProperty("local.http.moderation.words", "");
        for (String w : words.split(",")) {
            if (!w.trim().isEmpty() && content != null && content.contains(w.trim())) {
                hits.add(w.trim());
            }
        }
        JSONObject a = new JSONObject(true);
        a.put("taskId", UUID.randomUUID().toString().replace("-", ""));
        a.put("dataId", dataId);
        a.put("suggestion", hits.isEmpty() ? 0 : 2);
        a.put("label", hits.isEmpty() ? 100 : 200);
        a.put("resultType", 1);
        a.put("hitWords", hits);
        LocalHttpServer.record("moderation", hits.isEmpty() ? "pass" : "reject " + hits, null);
        return a;
    }

    private static boolean signatureOk(Map<String, Object> params, String key) {
        String given = str(params.get("signature"));
        List<String> keys = new ArrayList<>(params.keySet());
        keys.remove("signature");
        keys.sort(null);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append(params.get(k));
        }
        sb.append(key);
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : d.digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(given);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- documents and search

    /** TextIn PDF to markdown: the body is the file; headers x-ti-app-id and x-ti-secret-code. */
    static void textIn(Exchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        String secret = System.getProperty("local.http.textin.secret");
        // Without the setting local.http.textin.secret, any non-blank app id and secret code pass,
        // and the app id is never checked at all. TextIn instead checks the pair against the
        // account it was issued for.
        if (empty(ex.header("x-ti-app-id")) || empty(ex.header("x-ti-secret-code"))
                || secret != null && !secret.isEmpty() && !secret.equals(ex.header("x-ti-secret-code"))) {
            out.put("code", 40101);
            out.put("message", "x-ti-app-id or x-ti-secret-code is missing or invalid");
            ex.sendJson(200, out);
            return;
        }
        try {
            FileText.Extracted file = FileText.extract(ex.body, "upload");
            String md = markdown(file);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("markdown", md);
            result.put("total_page_number", file.getPages().size());
            out.put("code", 200);
            out.put("message", "success");
            out.put("result", result);
            LocalHttpServer.record("textin", "pdf_to_markdown", file.getType());
        } catch (RuntimeException e) {
            out.put("code", 40003);
            out.put("message", e.getMessage());
        }
        ex.sendJson(200, out);
    }

    /** Tencent Cloud API 3.0 (action in X-TC-Action): SearchCommon and ReconstructDocument. */
    static void tencent(Exchange ex) throws IOException {
        String action = ex.header("X-TC-Action");
        String requestId = UUID.randomUUID().toString();
        JSONObject resp = new JSONObject(true);
        String auth = ex.header("Authorization");
        JSONObject body = ex.json() == null ? new JSONObject() : ex.json();
        // Only the prefix of the Authorization header is looked at. The credential, the signed
        // headers, the timestamp and the signature are never checked. Tencent Cloud API 3.0
        // instead rejects a request whose TC3-HMAC-SHA256 signature does not match, so a wrongly
        // signed request passes here but would fail there.
        if (auth == null || !auth.startsWith("TC3-HMAC-SHA256 Credential=")) {
            resp.put("Error", tcError("AuthFailure.SignatureFailure", "the request is not signed"));
        } else if ("SearchCommon".equals(action)) {
            String query = body.getString("Query");
            if (empty(query)) {
                resp.put("Error", tcError("InvalidParameter", "Query is required"));
            } else {
                int cnt = body.getIntValue("Cnt") <= 0 ? 10 : body.getIntValue("Cnt");
                JSONArray pages = new JSONArray();
                for (JSONObject doc : LocalHttpServer.searchDocuments(query, cnt)) {
                    JSONObject page = new JSONObject(true);
                    page.put("Vrid", doc.getString("vrid"));
                    doc.remove("vrid");
                    page.put("Display", doc.toJSONString());
                    page.put("Extra", "");
                    pages.add(page);
                }
                resp.put("Query", query);
                resp.put("Pages", pages);
                LocalHttpServer.record("search", query, pages.size());
            }
        } else if ("ReconstructDocument".equals(action)) {
            try {
                FileText.Extracted file;
                if (!empty(body.getString("FileBase64"))) {
                    file = FileText.extract(Base64.getDecoder().decode(body.getString("FileBase64")), "upload");
                } else if (!empty(body.getString("FileUrl"))) {
                    file = FileText.extract(body.getString("FileUrl"));
                } else {
                    throw new IllegalArgumentException("FileBase64 or FileUrl is required");
                }
                JSONArray info = new JSONArray();
                for (int i = 0; i < file.getPages().size(); i++) {
                    JSONObject p = new JSONObject(true);
                    p.put("PageNumber", i + 1);
                    p.put("Angle", 0);
                    p.put("Content", file.getPages().get(i));
                    info.add(p);
                }
                resp.put("MarkdownBase64", Base64.getEncoder().encodeToString(markdown(file).getBytes(StandardCharsets.UTF_8)));
                resp.put("InsetImagePackage", null);
                resp.put("DocumentRecognizeInfo", info);
                LocalHttpServer.record("tencent", "ReconstructDocument", file.getType());
            } catch (RuntimeException e) {
                resp.put("Error", tcError("FailedOperation.FileDecodeFailed", e.getMessage()));
            }
        } else {
            resp.put("Error", tcError("InvalidAction", "unknown action " + action));
        }
        resp.put("RequestId", requestId);
        JSONObject out = new JSONObject(true);
        out.put("Response", resp);
        ex.sendJson(200, out);
    }

    // ---------------------------------------------------------------- chat

    /**
     * OpenAI-style chat completions answered by the chat model stand-in of the gateway: whole, or
     * as an SSE stream when the body has "stream": true. With the setting
     * local.http.chat.key the bearer key must match.
     */
    static void chatCompletions(Exchange ex) throws IOException {
        String key = System.getProperty("local.http.chat.key");
        // Without the setting local.http.chat.key, every request is answered, even one with no
        // Authorization header. The OpenAI API instead rejects a request that has no valid key
        // with 401.
        if (key != null && !key.isEmpty() && !("Bearer " + key).equals(ex.header("Authorization"))) {
            ex.sendJson(401, oauthError("invalid_api_key", "the API key is invalid"));
            return;
        }
        JSONObject body = ex.json();
        if (body == null) {
            ex.sendJson(400, oauthError("invalid_request", "the body is not JSON"));
            return;
        }
        ChatModel.Request req = ChatModel.parse(body);
        ChatModel.Reply reply = ChatModel.answer(req);
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("kind", "chat");
        rec.put("service", "http:" + ex.path);
        rec.put("stream", body.getBooleanValue("stream"));
        rec.put("input", req.lastUserMessage());
        rec.put(reply.isFunctionCall() ? "function" : "answer", reply.isFunctionCall() ? reply.getFunction() : reply.getContent());
        rec.put("rule", reply.getRule() == null ? "echo" : reply.getRule());
        HostRecord.record("model", rec);
        String id = UUID.randomUUID().toString().replace("-", "");
        String model = body.getString("model") == null ? "" : body.getString("model");
        if (!body.getBooleanValue("stream")) {
            ex.sendText(200, "application/json; charset=UTF-8", ChatFormats.whole(ChatFormats.Protocol.OPENAI, reply, id, model));
            return;
        }
        ex.http.getResponseHeaders().set("Content-Type", "text/event-stream; charset=UTF-8");
        ex.http.sendResponseHeaders(200, 0);
        try (java.io.OutputStream out = ex.http.getResponseBody()) {
            for (String line : ChatFormats.stream(ChatFormats.Protocol.OPENAI, reply, id, model, 8)) {
                out.write((line + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        ex.http.close();
    }

    // ---------------------------------------------------------------- small computing APIs

    /** Arithmetic on the numbers a and b (query, form or JSON): add, sub, mul, div. */
    static void calc(Exchange ex, String op) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            BigDecimal a = new BigDecimal(String.valueOf(ex.param("a")).trim());
            BigDecimal b = new BigDecimal(String.valueOf(ex.param("b")).trim());
            BigDecimal r;
            switch (op) {
                case "add":
                    r = a.add(b);
                    break;
                case "sub":
                    r = a.subtract(b);
                    break;
                case "mul":
                    r = a.multiply(b);
                    break;
                case "div":
                    r = a.divide(b, 10, java.math.RoundingMode.HALF_UP);
                    break;
                default:
                    ex.sendJson(404, oauthError("not_found", "no operation " + op));
                    return;
            }
            out.put("a", a);
            out.put("b", b);
            out.put("op", op);
            out.put("result", r.stripTrailingZeros().toPlainString());
            LocalHttpServer.record("calc", op, out.get("result"));
            ex.sendJson(200, out);
        } catch (RuntimeException e) {
            ex.sendJson(400, oauthError("invalid_request", "numbers a and b are required: " + e.getMessage()));
        }
    }

    /** Text operations on the parameter text: upper, lower, length, reverse, words. */
    static void text(Exchange ex, String op) throws IOException {
        String t = ex.param("text");
        if (t == null) {
            ex.sendJson(400, oauthError("invalid_request", "the parameter text is required"));
            return;
        }
        Object r;
        switch (op) {
            case "upper":
                r = t.toUpperCase();
                break;
            case "lower":
                r = t.toLowerCase();
                break;
            case "length":
                r = t.codePointCount(0, t.length());
                break;
            case "reverse":
                r = new StringBuilder(t).reverse().toString();
                break;
            case "words":
                r = TextVectors.tokens(t);
                break;
            default:
                ex.sendJson(404, oauthError("not_found", "no operation " + op));
                return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("text", t);
        out.put("op", op);
        out.put("result", r);
        LocalHttpServer.record("text", op, r);
        ex.sendJson(200, out);
    }

    // ---------------------------------------------------------------- helpers

    static String markdown(FileText.Extracted file) {
        StringBuilder sb = new StringBuilder(file.getText());
        if (!"text".equals(file.getType()) && !"pdf".equals(file.getType())) {
            for (List<List<String>> table : file.getTables()) {
                sb.append("\n\n");
                for (int r = 0; r < table.size(); r++) {
                    sb.append("| ").append(String.join(" | ", table.get(r))).append(" |\n");
                    if (r == 0) {
                        sb.append('|');
                        for (int c = 0; c < table.get(0).size(); c++) {
                            sb.append(" --- |");
                        }
                        sb.append('\n');
                    }
                }
            }
        }
        return sb.toString().trim();
    }

    /** Outside sign-on: checks an auth code of the setting local.http.auth.codes for a valid client. */
    static void authCode(Exchange ex) throws IOException {
        String code = ex.param("auth_code");
        boolean known = !empty(code) && java.util.Arrays.asList(System.getProperty("local.http.auth.codes", "").split(","))
                .contains(code);
        Map<String, Object> out = new LinkedHashMap<>();
        if (known && !empty(ex.param("client_id")) && clientOk(ex.param("client_id"), ex.param("client_secret"))) {
            out.put("errcode", "0");
            out.put("data", java.util.Collections.singletonMap("auth_code", code));
        } else {
            out.put("errcode", "40001");
            out.put("errmsg", "auth code or client is invalid");
        }
        LocalHttpServer.record("authcode", "validation of " + code, out.get("errcode"));
        ex.sendJson(200, out);
    }

    /**
     * When local.http.clients is unset or blank, every id and secret is accepted, so the token
     * endpoints here issue tokens to any caller, unlike a real OAuth 2 authorization server, which
     * rejects unregistered clients. When it is set, it is parsed as a JSON object that maps each
     * client id to its secret.
     */
    private static boolean clientOk(String id, String secret) {
        String clients = System.getProperty("local.http.clients");
        if (clients == null || clients.trim().isEmpty()) {
            return true;
        }
        JSONObject registered = JSON.parseObject(clients);
        return registered.containsKey(id) && secret.equals(registered.getString(id));
    }

    private static Map<String, Object> state(boolean ok, String error, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", ok ? "success" : "error");
        m.put("errorCode", ok ? "0" : "401");
        m.put("errorMsg", error);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> oauthError(String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return m;
    }

    private static JSONObject tcError(String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("Code", code);
        e.put("Message", message);
        return e;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
