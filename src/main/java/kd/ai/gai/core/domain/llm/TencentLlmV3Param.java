/*
 * Request parameters for Tencent Hunyuan v3 chat: model name, messages, stream flag, temperature,
 * top_p and a token limit. The style constructor runs setLlmStyle, which takes values from a
 * custom JSON or from a preset; getDefaultTypeParam reads the same presets into form descriptors,
 * and toString renders the JSON. Messages use their own MessageItem4Tencent type, and the list
 * carries no custom serializer annotation.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 腾讯混元（v3 接口）请求模型参数：模型名（如 hunyuan-pro、hunyuan-turbo）、消息、流式及采样参数。
 */
public class TencentLlmV3Param extends LlmParam {

    /**
     * setLlmStyle never sets this; only setModel fills it.
     */
    private String model;
    /**
     * 大模型上下文内容
     **/
    @MaskingField
    private List<MessageItem4Tencent> messages;
    /**
     * This is a primitive, so it is always present in the serialized body.
     */
    private boolean stream;
    private Float temperature;
    private Float top_p;
    /**
     * No preset sets this. It stays null unless the custom JSON has max_tokens or the setter is
     * used.
     */
    private Integer max_tokens;

    public TencentLlmV3Param() {
    }

    public TencentLlmV3Param(LlmStyle llmStyle, String llmParamJson) {
        this.setLlmStyle(llmStyle, llmParamJson);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<MessageItem4Tencent> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Tencent> messages) {
        this.messages = messages;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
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

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * A non-empty custom JSON wins (each key present is taken). Otherwise the style decides;
     * other styles get the balanced values.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String llmParamJson) {
        if (StringUtils.isNotEmpty(llmParamJson)) {
            // An explicit null in the JSON clears the field, since the key is present and getFloat
            // returns null.
            JSONObject obj = JSON.parseObject(llmParamJson);
            if (obj.containsKey("temperature")) {
                this.temperature = obj.getFloat("temperature");
            }
            if (obj.containsKey("top_p")) {
                this.top_p = obj.getFloat("top_p");
            }
            if (obj.containsKey("max_tokens")) {
                this.max_tokens = obj.getInteger("max_tokens");
            }
            // Returning here skips the presets, so {"max_tokens":1024} leaves temperature and
            // top_p null. fastjson omits nulls by default, so those values do not appear in the
            // body.
            return;
        }
        if (llmStyle == LlmStyle.CREATIVITY) {
            // The value 1.2 lies inside the 0 to 2 temperature range the form offers below.
            this.temperature = 1.2f;
            this.top_p = 1.0f;
        } else if (llmStyle == LlmStyle.PRECISION) {
            this.temperature = 0.1f;
            this.top_p = 0.5f;
        } else {
            // BALANCE and any other style, null included, send 1.0 for both values.
            this.temperature = 1.0f;
            this.top_p = 1.0f;
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // A null style becomes BALANCE, and the null JSON forces the preset branch, so the
        // defaults shown equal what a preset request sends.
        TencentLlmV3Param preset = new TencentLlmV3Param(llmStyle == null ? LlmStyle.BALANCE : llmStyle, null);
        JSONObject normal = new JSONObject(true);
        normal.put("temperature", item(0, 2, 2, modelParamLang.TEMPERATURE_DESC, modelParamLang.TEMPERATURE_NAME,
                modelParamLang.TEMPERATURE_TITLE, preset.temperature));
        normal.put("top_p", item(0, 1, 2, modelParamLang.TOP_P_DESC, modelParamLang.TOP_P_NAME,
                modelParamLang.TOP_P_TITLE, preset.top_p));
        // The value is maxTokensKey(), which this class does not override.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    /**
     * Builds one descriptor per slider: the bounds, the ranger value as given, the localized texts
     * and the preset value.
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
