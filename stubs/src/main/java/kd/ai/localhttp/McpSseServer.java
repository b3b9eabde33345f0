// Part of the local HTTP server that stands in for outside HTTP APIs: an MCP server over HTTP with
// server-sent events, offering two tools that compute their answer from their arguments.
package kd.ai.localhttp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.TextVectors;

/**
 * The MCP "HTTP with SSE" transport: GET {@value #SSE} opens the event stream, whose first event
 * ("endpoint") names the address to POST JSON-RPC messages to ({@value #MESSAGE}?sessionId=...);
 * answers come back as "message" events on the stream. Methods: initialize, ping, tools/list,
 * tools/call (notifications get no answer). Tools: "add" (numbers a and b: their sum) and
 * "word_count" (text: its characters, words and lines). With the setting local.http.mcp.token,
 * the stream asks for the header "Authorization: Bearer &lt;token&gt;".
 */
final class McpSseServer {
    static final String SSE = "/mcp/sse";
    static final String MESSAGE = "/mcp/message";
    private static final String POISON = "\u0000close";
    private static final Map<String, BlockingQueue<String>> SESSIONS = new ConcurrentHashMap<>();

    private McpSseServer() {
    }

    static void stream(Exchange ex) throws IOException {
        String token = System.getProperty("local.http.mcp.token");
        if (token != null && !token.isEmpty() && !("Bearer " + token).equals(ex.header("Authorization"))) {
            ex.sendJson(401, error("unauthorized"));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        SESSIONS.put(session, queue);
        ex.http.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.http.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.http.sendResponseHeaders(200, 0);
        OutputStream out = ex.http.getResponseBody();
        try {
            event(out, "endpoint", MESSAGE + "?sessionId=" + session);
            while (true) {
                String msg = queue.poll(15, TimeUnit.SECONDS);
                if (msg == null) {
                    out.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    continue;
                }
                if (POISON.equals(msg)) {
                    break;
                }
                event(out, "message", msg);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            SESSIONS.remove(session);
            try {
                out.close();
            } catch (IOException ignored) {
                // already closed
            }
            ex.http.close();
        }
    }

    static void message(Exchange ex) throws IOException {
        String session = ex.query.get("sessionId");
        BlockingQueue<String> queue = session == null ? null : SESSIONS.get(session);
        if (queue == null) {
            ex.sendJson(404, error("no session " + session));
            return;
        }
        JSONObject req = ex.json();
        if (req == null) {
            ex.sendJson(400, error("the body is not a JSON-RPC message"));
            return;
        }
        ex.send(202, "text/plain", new byte[0]);
        if (!req.containsKey("id") || req.get("method") == null) {
            return;
        }
        JSONObject resp = new JSONObject(true);
        resp.put("jsonrpc", "2.0");
        resp.put("id", req.get("id"));
        JSONObject params = req.getJSONObject("params") == null ? new JSONObject() : req.getJSONObject("params");
        switch (req.getString("method")) {
            case "initialize":
                JSONObject result = new JSONObject(true);
                result.put("protocolVersion", params.getString("protocolVersion") == null ? "2024-11-05"
                        : params.getString("protocolVersion"));
                JSONObject tools = new JSONObject(true);
                tools.put("listChanged", false);
                JSONObject caps = new JSONObject(true);
                caps.put("tools", tools);
                result.put("capabilities", caps);
                JSONObject info = new JSONObject(true);
                info.put("name", "local-mcp");
                info.put("version", "1.0.0");
                result.put("serverInfo", info);
                resp.put("result", result);
                break;
            case "ping":
                resp.put("result", new JSONObject());
                break;
            case "tools/list":
                JSONObject list = new JSONObject(true);
                list.put("tools", toolList());
                resp.put("result", list);
                break;
            case "tools/call":
                resp.put("result", call(params.getString("name"), params.getJSONObject("arguments")));
                break;
            default:
                JSONObject err = new JSONObject(true);
                err.put("code", -32601);
                err.put("message", "method not found: " + req.getString("method"));
                resp.put("error", err);
                break;
        }
        queue.add(resp.toJSONString());
    }

    static void closeAll() {
        for (BlockingQueue<String> q : SESSIONS.values()) {
            q.add(POISON);
        }
    }

    private static JSONArray toolList() {
        JSONArray tools = new JSONArray();
        tools.add(tool("add", "Adds two numbers and answers their sum.", "a", "number", "the first number", "b", "number",
                "the second number"));
        tools.add(tool("word_count", "Counts the characters, words and lines of a text.", "text", "string",
                "the text to count", null, null, null));
        return tools;
    }

    private static JSONObject tool(String name, String description, String p1, String t1, String d1, String p2, String t2,
            String d2) {
        JSONObject props = new JSONObject(true);
        JSONArray required = new JSONArray();
        for (String[] p : new String[][]{{p1, t1, d1}, {p2, t2, d2}}) {
            if (p[0] == null) {
                continue;
            }
            JSONObject prop = new JSONObject(true);
            prop.put("type", p[1]);
            prop.put("description", p[2]);
            props.put(p[0], prop);
            required.add(p[0]);
        }
        JSONObject schema = new JSONObject(true);
        schema.put("type", "object");
        schema.put("properties", props);
        schema.put("required", required);
        JSONObject t = new JSONObject(true);
        t.put("name", name);
        t.put("description", description);
        t.put("inputSchema", schema);
        return t;
    }

    private static JSONObject call(String name, JSONObject args) {
        JSONObject a = args == null ? new JSONObject() : args;
        String text;
        boolean isError = false;
        try {
            if ("add".equals(name)) {
                if (a.get("a") == null || a.get("b") == null) {
                    throw new IllegalArgumentException("add needs the numbers a and b");
                }
                java.math.BigDecimal sum = a.getBigDecimal("a").add(a.getBigDecimal("b"));
                text = sum.stripTrailingZeros().toPlainString();
            } else if ("word_count".equals(name)) {
                String t = a.getString("text");
                if (t == null) {
                    throw new IllegalArgumentException("word_count needs the text");
                }
                Map<String, Object> counts = new LinkedHashMap<>();
                counts.put("characters", t.codePointCount(0, t.length()));
                counts.put("words", TextVectors.tokens(t));
                counts.put("lines", t.isEmpty() ? 0 : t.split("\\r?\\n", -1).length);
                text = JSON.toJSONString(counts);
            } else {
                throw new IllegalArgumentException("no tool " + name);
            }
        } catch (RuntimeException e) {
            text = e.getMessage();
            isError = true;
        }
        LocalHttpServer.record("mcp", "tools/call " + name + " " + a.toJSONString(), text);
        JSONObject part = new JSONObject(true);
        part.put("type", "text");
        part.put("text", text);
        JSONArray content = new JSONArray();
        content.add(part);
        JSONObject result = new JSONObject(true);
        result.put("content", content);
        result.put("isError", isError);
        return result;
    }

    private static void event(OutputStream out, String name, String data) throws IOException {
        StringBuilder sb = new StringBuilder("event: ").append(name).append('\n');
        for (String line : data.split("\n", -1)) {
            sb.append("data: ").append(line).append('\n');
        }
        sb.append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }
}
