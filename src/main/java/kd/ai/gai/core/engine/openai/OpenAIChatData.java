/*
 * Models one chat completion response as the Java object that OpenAIChatHandler serializes. Fields
 * and accessors keep snake_case names such as finish_reason and reasoning_content, so the property
 * names the serializer derives from the getters match the OpenAI keys. The outer object carries
 * identity, type, timing and model. Each Choice holds one Delta with the content, reasoning and
 * tool calls, plus a finish_reason.
 */
package kd.ai.gai.core.engine.openai;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;

/**
 * One chat completion answer in the OpenAI wire form, serialized as JSON by OpenAIChatHandler:
 * {"id","object","created","model","choices":[{"index","delta":{"role","content",
 * "reasoning_content","tool_calls"},"finish_reason"}]}. object is "chat.completion.chunk" for a
 * streamed piece and "chat.completion" for a whole answer; created is in seconds.
 */
public class OpenAIChatData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String object;
    /**
     * Seconds, not milliseconds: a millisecond clock reading has to be divided by 1000 first, so
     * 12345 ms gives 12.
     */
    private long created;
    private String model;
    /**
     * Holds the Choice objects in send order; they are written out as the choices array.
     */
    private List<Choice> choices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    /**
     * One answer choice; this module always sends a single choice with index 0.
     */
    public static class Choice implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A primitive int, so an unset index serializes as 0, which is the index the single choice
         * uses.
         */
        private int index;
        private Delta delta;
        private String finish_reason;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public Delta getDelta() {
            return delta;
        }

        public void setDelta(Delta delta) {
            this.delta = delta;
        }

        public String getFinish_reason() {
            return finish_reason;
        }

        public void setFinish_reason(String finish_reason) {
            this.finish_reason = finish_reason;
        }
    }

    /**
     * The text of a choice: answer content, reasoning (reasoning_content) and tool calls. Unset
     * parts stay null and are left out of the JSON.
     */
    public static class Delta implements Serializable {

        private static final long serialVersionUID = 1L;

        private String role;
        private String content;
        private String reasoning_content;
        /**
         * Serialized as the delta's tool_calls array, one FunctionCallResponse per call.
         */
        private List<FunctionCallResponse> tool_calls;

        public Delta() {
        }

        /**
         * The argument order is content, reasoning, role, which differs from the field order;
         * swapping two of these String arguments still compiles. This constructor leaves
         * tool_calls null.
         */
        public Delta(String content, String reasoningContent, String role) {
            this.content = content;
            this.reasoning_content = reasoningContent;
            this.role = role;
        }

        public Delta(String content, String reasoningContent, String role, List<FunctionCallResponse> toolCalls) {
            // Delegates to the three-argument constructor so the text fields are set in one place,
            // then adds the tool calls.
            this(content, reasoningContent, role);
            this.tool_calls = toolCalls;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getReasoning_content() {
            return reasoning_content;
        }

        public void setReasoning_content(String reasoning_content) {
            this.reasoning_content = reasoning_content;
        }

        public List<FunctionCallResponse> getTool_calls() {
            return tool_calls;
        }

        public void setTool_calls(List<FunctionCallResponse> tool_calls) {
            this.tool_calls = tool_calls;
        }
    }
}
