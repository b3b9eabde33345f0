/*
 * A plain bean whose fields use the protocol's snake_case spelling, with matching getters such as
 * getTop_p, so bean-based JSON tools keep those keys. The nested RoleMessage describes one
 * message. Fields typed Object, JSONObject or JSONArray are passed through without further
 * structure.
 */
package kd.ai.gai.core.domain.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * OpenAI 协议的对话请求参数（/chat/completions 请求体）。It is parsed from the caller's JSON,
 * masked by the trust layer (the message contents carry @MaskingField), then serialised as it is
 * and handed to the model gateway, so the property names are the protocol's own. Unset optional
 * values stay null and are left out of the JSON.
 */
public class OpenAIChatParams implements Serializable {

    private static final long serialVersionUID = 1L;

    // 模型（即服务编码）
    private String model;
    /**
     * The annotation on the list marks messages for the trust layer; inside each element only
     * content carries it.
     */
    @MaskingField
    private List<RoleMessage> messages;
    /**
     * Every option uses a boxed type, so an unset value is null and stays distinct from false or
     * 0.
     */
    private Boolean stream;
    private Float temperature;
    private Float top_p;
    private Integer max_tokens;
    private Float presence_penalty;
    private Float frequency_penalty;
    /**
     * Typed Object because the protocol accepts either a single string or a list of strings.
     */
    private Object stop;
    /**
     * A raw JSONObject, such as {"include_usage": true}, so any keys pass through unchanged.
     */
    private JSONObject stream_options;
    /**
     * A raw JSONArray of tool definitions; their structure is not mapped to types here.
     */
    private JSONArray tools;
    /**
     * Typed Object because tool_choice is either a string such as "auto" or "none", or an object
     * naming one function.
     */
    private Object tool_choice;
    /**
     * A raw JSONObject, such as {"type": "json_object"}, passed through as given.
     */
    private JSONObject response_format;
    private String user;

    public OpenAIChatParams() {
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<RoleMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<RoleMessage> messages) {
        this.messages = messages;
    }

    public Boolean getStream() {
        return stream;
    }

    public void setStream(Boolean stream) {
        this.stream = stream;
    }

    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public Float getTop_p() {
        return top_p;
    }

    public void setTop_p(Float top_p) {
        this.top_p = top_p;
    }

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public Float getPresence_penalty() {
        return presence_penalty;
    }

    public void setPresence_penalty(Float presence_penalty) {
        this.presence_penalty = presence_penalty;
    }

    public Float getFrequency_penalty() {
        return frequency_penalty;
    }

    public void setFrequency_penalty(Float frequency_penalty) {
        this.frequency_penalty = frequency_penalty;
    }

    public Object getStop() {
        return stop;
    }

    public void setStop(Object stop) {
        this.stop = stop;
    }

    public JSONObject getStream_options() {
        return stream_options;
    }

    public void setStream_options(JSONObject stream_options) {
        this.stream_options = stream_options;
    }

    public JSONArray getTools() {
        return tools;
    }

    public void setTools(JSONArray tools) {
        this.tools = tools;
    }

    public Object getTool_choice() {
        return tool_choice;
    }

    public void setTool_choice(Object tool_choice) {
        this.tool_choice = tool_choice;
    }

    public JSONObject getResponse_format() {
        return response_format;
    }

    public void setResponse_format(JSONObject response_format) {
        this.response_format = response_format;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * 一条对话消息：角色（user/system/assistant/tool）与内容；tool 消息带 tool_call_id，assistant
     * 消息可带 tool_calls。
     */
    public static class RoleMessage implements Serializable {

        private static final long serialVersionUID = 1L;

        private String role;
        @MaskingField
        private String content;
        /**
         * Optional; left null by both constructors.
         */
        private String name;
        /**
         * On a tool message, holds the id of the tool call it answers.
         */
        private String tool_call_id;
        /**
         * Reuses FunctionCallResponse, so an assistant message's tool calls serialise in the same
         * shape as tool calls in answers.
         */
        private List<FunctionCallResponse> tool_calls;

        public RoleMessage() {
        }

        /**
         * Leaves name, tool_call_id and tool_calls null.
         */
        public RoleMessage(String role, String content) {
            this.role = role;
            this.content = content;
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

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTool_call_id() {
            return tool_call_id;
        }

        public void setTool_call_id(String tool_call_id) {
            this.tool_call_id = tool_call_id;
        }

        public List<FunctionCallResponse> getTool_calls() {
            return tool_calls;
        }

        public void setTool_calls(List<FunctionCallResponse> tool_calls) {
            this.tool_calls = tool_calls;
        }
    }
}
