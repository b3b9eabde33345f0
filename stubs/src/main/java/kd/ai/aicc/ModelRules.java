// Part of the stand-in for the chat model behind the model gateway (ai/aicc): the rules a scenario
// or test gives the model. The model holds no answers of its own.
package kd.ai.aicc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Rules of the chat model stand-in, tried in order (those added here first, then those of the
 * setting {@value #SETTING}); the first that applies answers:
 * <ul>
 * <li>{@link #add(String, String)}: when the request contains the text, answer the answer;</li>
 * <li>{@link #add(String, String, String)}: the same with a reasoning text given first;</li>
 * <li>{@link #addFunctionCall(String, String, String)}: when the request contains the text and
 * offers the function, call it with the arguments (JSON text). Such a rule does not apply to a
 * request whose last message is already a function's result, so the model answers that one
 * with the next rule or by echoing.</li>
 * <li>{@link #addFunctionCallDescribed(String, String, String)}: the same for the offered function
 * whose description contains a text (for functions offered under generated names).</li>
 * </ul>
 * "The request contains" looks at the texts of all its messages (system, user, assistant, tool)
 * or its prompt; an empty or null text matches every request. In the setting, "contains" may be
 * a list of texts that the request must all contain. With no rule applying, the model
 * echoes the last user message.
 * <p>
 * The setting is a JSON array of rules, e.g.
 * {@code [{"contains":"weather","answer":"It is sunny."},
 * {"contains":"add","function":"add","arguments":{"a":1,"b":2}},
 * {"contains":"why","think":"Let me see.","answer":"Because."},
 * {"contains":"sum","functionDescribed":"adds numbers","arguments":{"a":1}}]}
 * ("arguments" may be an object or its JSON text).
 */
public final class ModelRules {
    public static final String SETTING = "model.rules";

    /** One rule. */
    public static final class Rule {
        private final List<String> contains;
        private final String answer;
        private final String think;
        private final String function;
        private final String arguments;
        private final String functionDescribed;

        public Rule(String contains, String answer, String think, String function, String arguments) {
            this(contains, answer, think, function, arguments, null);
        }

        public Rule(String contains, String answer, String think, String function, String arguments,
                String functionDescribed) {
            this(contains == null ? List.of() : List.of(contains), answer, think, function, arguments, functionDescribed);
        }

        Rule(List<String> contains, String answer, String think, String function, String arguments,
                String functionDescribed) {
            this.contains = contains;
            this.answer = answer;
            this.think = think;
            this.function = function;
            this.arguments = arguments;
            this.functionDescribed = functionDescribed;
        }

        public String getContains() {
            return String.join("\" and \"", contains);
        }

        public String getAnswer() {
            return answer;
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

        /** A text of the description of the function to call (instead of its name), or null. */
        public String getFunctionDescribed() {
            return functionDescribed;
        }

        public boolean isFunctionCall() {
            return function != null && !function.isEmpty() || functionDescribed != null && !functionDescribed.isEmpty();
        }

        boolean matches(String requestText) {
            return contains.stream().allMatch(text -> requestText != null && requestText.contains(text));
        }

        @Override
        public String toString() {
            String callee = function != null && !function.isEmpty() ? function : "the function described \"" + functionDescribed + "\"";
            return isFunctionCall() ? "when \"" + getContains() + "\" call " + callee + "(" + arguments + ")"
                    : "when \"" + getContains() + "\" answer \"" + answer + "\"";
        }
    }

    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();

    private ModelRules() {
    }

    /** When the request contains the text, answer the answer. */
    public static void add(String contains, String answer) {
        RULES.add(new Rule(contains, answer, null, null, null));
    }

    /** When the request contains the text, answer with this reasoning and then this answer. */
    public static void add(String contains, String answer, String think) {
        RULES.add(new Rule(contains, answer, think, null, null));
    }

    /** When the request contains the text and offers the function, call it with the arguments (JSON). */
    public static void addFunctionCall(String contains, String name, String argsJson) {
        RULES.add(new Rule(contains, null, null, name, argsJson == null || argsJson.isEmpty() ? "{}" : argsJson));
    }

    /** When the request contains the text and offers a function whose description contains described, call it. */
    public static void addFunctionCallDescribed(String contains, String described, String argsJson) {
        RULES.add(new Rule(contains, null, null, null, argsJson == null || argsJson.isEmpty() ? "{}" : argsJson, described));
    }

    /** Forgets the rules added here (the setting stays). */
    public static void clear() {
        RULES.clear();
    }

    /** The rules in the order they are tried. */
    public static List<Rule> all() {
        List<Rule> out = new ArrayList<>(RULES);
        out.addAll(fromSetting(System.getProperty(SETTING)));
        return out;
    }

    static List<Rule> fromSetting(String json) {
        List<Rule> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return out;
        }
        Object parsed = JSON.parse(json);
        JSONArray arr = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            arr.add(parsed);
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Object args = o.get("arguments");
            String argText = args == null ? null : args instanceof String ? (String) args : JSON.toJSONString(args);
            String function = o.getString("function");
            String described = o.getString("functionDescribed");
            Object contains = o.get("contains");
            out.add(new Rule(contains instanceof JSONArray ? ((JSONArray) contains).toJavaList(String.class)
                    : contains == null ? List.of() : List.of(contains.toString()), o.getString("answer"), o.getString("think"), function,
                    function == null && described == null ? null : argText == null ? "{}" : argText, described));
        }
        return out;
    }
}
