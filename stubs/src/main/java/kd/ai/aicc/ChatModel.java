// Part of the stand-in for the model gateway app (ai/aicc): the plain chat model behind it. It
// answers from the request and the rules of ModelRules; it holds no answers of its own.
package kd.ai.aicc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads a chat request in any of the vendor shapes the gateway passes on (messages with string or
 * part-list content, DashScope "input.messages", a Claude "system" and "messages", a Claude 2
 * "prompt", Tencent "Messages"), and answers it: the first rule of {@link ModelRules} that
 * applies, else the last user message echoed.
 */
public final class ChatModel {

    /** A chat request as the model sees it. */
    public static final class Request {
        private final List<String[]> messages = new ArrayList<>();
        private final Set<String> functions = new LinkedHashSet<>();
        private final Map<String, String> descriptions = new LinkedHashMap<>();
        private String prompt;
        private String system;
        private boolean lastNamed;

        /** role, text pairs in order. */
        public List<String[]> getMessages() {
            return messages;
        }

        /** Names of the functions (tools) the request offers. */
        public Set<String> getFunctions() {
            return functions;
        }

        /** The first offered function whose description contains the text, or null. */
        public String functionDescribed(String text) {
            for (Map.Entry<String, String> e : descriptions.entrySet()) {
                if (e.getValue() != null && e.getValue().contains(text)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /** All the text of the request, for rule matching. */
        public String text() {
            StringBuilder sb = new StringBuilder();
            if (system != null) {
                sb.append(system).append('\n');
            }
            if (prompt != null) {
                sb.append(prompt).append('\n');
            }
            for (String[] m : messages) {
                sb.append(m[1]).append('\n');
            }
            return sb.toString();
        }

        public String lastUserMessage() {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if ("user".equalsIgnoreCase(messages.get(i)[0])) {
                    return messages.get(i)[1];
                }
            }
            if (prompt != null) {
                int h = prompt.lastIndexOf("Human:");
                String p = h >= 0 ? prompt.substring(h + "Human:".length()) : prompt;
                int a = p.lastIndexOf("Assistant:");
                return (a >= 0 ? p.substring(0, a) : p).trim();
            }
            return system == null ? "" : system;
        }

        public boolean lastIsFunctionResult() {
            if (messages.isEmpty()) {
                return false;
            }
            String role = messages.get(messages.size() - 1)[0];
            // a function's result comes back as a tool or function message, or a message named for the function
            return "tool".equalsIgnoreCase(role) || "function".equalsIgnoreCase(role) || lastNamed;
        }
    }

    /** What the model answers. */
    public static final class Reply {
        private String content = "";
        private String think;
        private String function;
        private String arguments;
        private String callId;
        private String rule;
        private long promptTokens;
        private long completionTokens;

        public String getContent() {
            return content;
        }

        public String getThink() {
            return think;
        }

        public String getFunction() {
            return function;
        }

        public String getArguments() {
            return arguments;
        }

        public String getCallId() {
            return callId;
        }

        /** The rule that answered, or null when the model echoed. */
        public String getRule() {
            return rule;
        }

        public boolean isFunctionCall() {
            return function != null;
        }

        public long getPromptTokens() {
            return promptTokens;
        }

        public long getCompletionTokens() {
            return completionTokens;
        }

        public long getTotalTokens() {
            return promptTokens + completionTokens;
        }
    }

    private ChatModel() {
    }

    public static Request parse(JSONObject body) {
        Request r = new Request();
        if (body == null) {
            return r;
        }
        Object sys = body.get("system");
        if (sys != null) {
            r.system = text(sys);
        }
        if (body.get("prompt") instanceof String) {
            r.prompt = body.getString("prompt");
        }
        JSONArray msgs = body.getJSONArray("messages");
        if (msgs == null && body.get("input") instanceof JSONObject) {
            msgs = body.getJSONObject("input").getJSONArray("messages");
            if (msgs == null && body.getJSONObject("input").get("prompt") != null) {
                r.prompt = body.getJSONObject("input").getString("prompt");
            }
        }
        if (msgs == null) {
            msgs = body.getJSONArray("Messages");
        }
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                Object m = msgs.get(i);
                if (!(m instanceof JSONObject)) {
                    continue;
                }
                JSONObject o = (JSONObject) m;
                String role = o.getString("role") != null ? o.getString("role") : o.getString("Role");
                Object content = o.containsKey("content") ? o.get("content") : o.get("Content");
                r.messages.add(new String[]{role == null ? "user" : role, text(content)});
                r.lastNamed = o.getString("name") != null && !o.getString("name").isEmpty();
            }
        }
        addFunctions(r, body.getJSONArray("tools"));
        addFunctions(r, body.getJSONArray("functions"));
        if (body.get("parameters") instanceof JSONObject) {
            addFunctions(r, body.getJSONObject("parameters").getJSONArray("tools"));
        }
        return r;
    }

    /** The model's answer to the request. */
    public static Reply answer(Request req) {
        Reply reply = new Reply();
        String text = req.text();
        for (ModelRules.Rule rule : ModelRules.all()) {
            if (!rule.matches(text)) {
                continue;
            }
            if (rule.isFunctionCall()) {
                String function = rule.getFunction() != null && !rule.getFunction().isEmpty() ? rule.getFunction()
                        : req.functionDescribed(rule.getFunctionDescribed());
                if (function == null || !req.getFunctions().contains(function) || req.lastIsFunctionResult()) {
                    continue;
                }
                reply.function = function;
                reply.arguments = rule.getArguments();
                reply.callId = "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                reply.content = "";
            } else {
                reply.content = rule.getAnswer() == null ? "" : rule.getAnswer();
                reply.think = rule.getThink();
            }
            reply.rule = rule.toString();
            break;
        }
        if (reply.rule == null) {
            reply.content = req.lastUserMessage();
        }
        reply.promptTokens = TextVectors.tokens(text);
        reply.completionTokens = TextVectors.tokens(reply.content) + TextVectors.tokens(reply.think)
                + (reply.function == null ? 0 : TextVectors.tokens(reply.function + " " + reply.arguments));
        return reply;
    }

    private static void addFunctions(Request r, JSONArray tools) {
        if (tools == null) {
            return;
        }
        for (int i = 0; i < tools.size(); i++) {
            Object t = tools.get(i);
            if (!(t instanceof JSONObject)) {
                continue;
            }
            JSONObject o = (JSONObject) t;
            JSONObject fn = o.getJSONObject("function");
            String name = fn != null ? fn.getString("name") : o.getString("name");
            if (name != null) {
                r.functions.add(name);
                r.descriptions.put(name, fn != null ? fn.getString("description") : o.getString("description"));
            }
        }
    }

    /** The text of a message content: a string, or the text parts of a part list. */
    static String text(Object content) {
        if (content == null) {
            return "";
        }
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object part : (JSONArray) content) {
                if (part instanceof JSONObject) {
                    JSONObject p = (JSONObject) part;
                    String t = p.getString("text");
                    if (t == null && p.get("content") != null) {
                        t = text(p.get("content"));
                    }
                    if (t != null) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(t);
                    }
                } else if (part instanceof String) {
                    sb.append(part);
                }
            }
            return sb.toString();
        }
        return JSON.toJSONString(content);
    }
}
