/*
 * Request parameters for OpenAI-protocol chat calls: the message list, stream flag, end-user id,
 * sampling and penalty values, token limit, tool definitions and a thinking switch. The
 * two-argument constructor runs setLlmStyle, which fills the sampling values from a custom JSON or
 * from a style preset; within this class, messages, stream, user and tools are filled only through
 * setters. getDefaultTypeParam reuses the same presets to build form descriptors with their
 * ranges, and toString serializes the whole object as JSON.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.filter.UserInputSerializer;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Azure OpenAI（OpenAI 协议）请求模型参数。Also used by the services that speak the same protocol
 * (DeepSeek, Volcano agents). Unset optional values stay null and are left out of the JSON body.
 */
public class AzureLlmParam extends LlmParam {

    /**
     * 大模型上下文内容
     **/
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * This is a primitive, so it is always serialized, false included, unlike the nullable fields.
     */
    private boolean stream;
    private String user;
    private Float temperature;
    private Float top_p;
    private Float presence_penalty;
    private Float frequency_penalty;
    /**
     * Only a custom JSON's max_tokens key or the setter fills this; no style preset does, so under
     * a preset it stays null and is left out of the body. tools is likewise never read from the
     * custom JSON and comes only from setTools.
     */
    private Integer max_tokens;
    // 函数调用定义，形如 [{"type":"function","function":{...}}]
    private JSONArray tools;
    // 深度思考开关，如 {"type":"enabled"}
    private JSONObject thinking;

    public AzureLlmParam() {
    }

    public AzureLlmParam(LlmStyle llmStyle, String llmParamJson) {
        this.setLlmStyle(llmStyle, llmParamJson);
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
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

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public JSONArray getTools() {
        return tools;
    }

    public void setTools(JSONArray tools) {
        this.tools = tools;
    }

    public JSONObject getThinking() {
        return thinking;
    }

    public void setThinking(JSONObject thinking) {
        this.thinking = thinking;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * A non-empty custom JSON wins and the style is ignored: each key present is taken, the others
     * stay unset. Without it the style gives the values (any style other than CREATIVITY and
     * PRECISION gets the balanced ones).
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String llmParamJson) {
        if (StringUtils.isNotEmpty(llmParamJson)) {
            // Each key is copied only when present. An explicit null such as {"top_p":null} still
            // sets the field to null, since containsKey is true and getFloat then returns null.
            JSONObject obj = JSON.parseObject(llmParamJson);
            if (obj.containsKey("temperature")) {
                this.temperature = obj.getFloat("temperature");
            }
            if (obj.containsKey("top_p")) {
                this.top_p = obj.getFloat("top_p");
            }
            if (obj.containsKey("presence_penalty")) {
                this.presence_penalty = obj.getFloat("presence_penalty");
            }
            if (obj.containsKey("frequency_penalty")) {
                this.frequency_penalty = obj.getFloat("frequency_penalty");
            }
            if (obj.containsKey("max_tokens")) {
                this.max_tokens = obj.getInteger("max_tokens");
            }
            // thinking is read as a nested object, for example {"thinking":{"type":"enabled"}}.
            if (obj.containsKey("thinking")) {
                this.thinking = obj.getJSONObject("thinking");
            }
            return;
        }
        // Example: CREATIVITY sends temperature 0.8, top_p 0.9 and both penalties 0.1. BALANCE or
        // a null style lands in the else branch, with 0.5, 0.95 and zero penalties.
        if (llmStyle == LlmStyle.CREATIVITY) {
            this.temperature = 0.8f;
            this.top_p = 0.9f;
            this.presence_penalty = 0.1f;
            this.frequency_penalty = 0.1f;
        } else if (llmStyle == LlmStyle.PRECISION) {
            // 0f is a real value, not null, so PRECISION still sends temperature 0 in the body.
            this.temperature = 0f;
            this.top_p = 0.95f;
            this.presence_penalty = 0f;
            this.frequency_penalty = 0f;
        } else {
            this.temperature = 0.5f;
            this.top_p = 0.95f;
            this.presence_penalty = 0f;
            this.frequency_penalty = 0f;
        }
    }

    /**
     * Form descriptors for temperature, top_p, presence_penalty and frequency_penalty, each with
     * the value the style sends, plus the max-tokens key.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // A throwaway instance is built only to read the preset values. This instance's own fields
        // are untouched, so calling this on a configured param does not change its request.
        AzureLlmParam preset = new AzureLlmParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle, null);
        JSONObject normal = new JSONObject(true);
        // Temperature spans 0 to 2, wider than top_p's 0 to 1. The two penalties span -2 to 2, so
        // they may go negative.
        normal.put("temperature", item(0, 2, 3, modelParamLang.TEMPERATURE_DESC, modelParamLang.TEMPERATURE_NAME,
                modelParamLang.TEMPERATURE_TITLE, preset.temperature));
        normal.put("top_p", item(0, 1, 3, modelParamLang.TOP_P_DESC, modelParamLang.TOP_P_NAME,
                modelParamLang.TOP_P_TITLE, preset.top_p));
        normal.put("presence_penalty", item(-2, 2, 3, modelParamLang.PRESENCE_PENALTY_DESC,
                modelParamLang.PRESENCE_PENALTY_NAME, modelParamLang.PRESENCE_PENALTY_TITLE, preset.presence_penalty));
        normal.put("frequency_penalty", item(-2, 2, 3, modelParamLang.FREQUENCY_PENALTY_DESC,
                modelParamLang.FREQUENCY_PENALTY_NAME, modelParamLang.FREQUENCY_PENALTY_TITLE, preset.frequency_penalty));
        // The value is whatever maxTokensKey returns. This class does not override it, so the key
        // name comes from LlmParam.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    /**
     * Builds the same descriptor shape as the other param classes. It is typed Float because every
     * value passed here is a Float.
     */
    private static JSONObject item(int min, int max, int ranger, String desc, String name, String title, Float value) {
        JSONObject item = new JSONObject();
        item.put("min", min);
        item.put("max", max);
        item.put("ranger", ranger);
        item.put("desc", desc);
        item.put("name", name);
        item.put("title", title);
        item.put("value", value);
        return item;
    }
}
