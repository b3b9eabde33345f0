/*
 * Builds the request body for the Claude Messages interface on Bedrock and describes its tunable
 * parameters for a settings screen. setLlmStyle fills temperature, top_p, top_k and max_tokens
 * either from custom JSON or from a style preset. toString turns the whole object into JSON with
 * fastjson. getDefaultTypeParam builds a throwaway instance to read a style's preset values and
 * wraps each one with its allowed range and language strings. System text and messages are set
 * separately through their setters.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * AWS Bedrock 上 Anthropic Claude Messages 接口的请求参数：系统提示词、消息及采样参数。
 */
public class AwsAnthropicClaudeMessagesParam extends LlmParam {

    /**
     * Starts with a fixed version value that setLlmStyle never changes; only setAnthropic_version
     * replaces it.
     */
    private String anthropic_version = "bedrock-2023-05-31";
    /**
     * Default limit that stays in place unless the custom JSON contains a max_tokens key.
     */
    private Integer max_tokens = 4096;
    @MaskingField
    private String system;
    @MaskingField
    private List<MessageItem4Claude3> messages;
    private Float temperature;
    private Float top_p;
    private Integer top_k;

    public AwsAnthropicClaudeMessagesParam() {
    }

    /**
     * Field initializers have already run by the time this body executes, so a max_tokens from the
     * JSON replaces the 4096 default rather than being overwritten by it.
     */
    public AwsAnthropicClaudeMessagesParam(LlmStyle llmStyle, String llmParamJson) {
        this.setLlmStyle(llmStyle, llmParamJson);
    }

    public String getAnthropic_version() {
        return anthropic_version;
    }

    public void setAnthropic_version(String anthropic_version) {
        this.anthropic_version = anthropic_version;
    }

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public List<MessageItem4Claude3> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Claude3> messages) {
        this.messages = messages;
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

    public Integer getTop_k() {
        return top_k;
    }

    public void setTop_k(Integer top_k) {
        this.top_k = top_k;
    }

    @Override
    public String toString() {
        // fastjson reads the getters, so the JSON keys keep the underscore names such as
        // max_tokens and top_p. Fields left null are not written by default.
        return JSON.toJSONString(this);
    }

    /**
     * A non-empty custom JSON wins (each key present is taken). Otherwise the style decides;
     * other styles get the balanced values.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String llmParamJson) {
        // Any non-empty text takes this branch even if it holds none of the four keys; in that
        // case the style is ignored and temperature, top_p and top_k stay null.
        if (StringUtils.isNotEmpty(llmParamJson)) {
            JSONObject obj = JSON.parseObject(llmParamJson);
            // Each key is copied only when present, and a key present with a JSON null sets the
            // field to null. For example, {"temperature":0.3} gives temperature 0.3, leaves top_p
            // and top_k null, and keeps max_tokens at 4096.
            if (obj.containsKey("temperature")) {
                this.temperature = obj.getFloat("temperature");
            }
            if (obj.containsKey("top_p")) {
                this.top_p = obj.getFloat("top_p");
            }
            if (obj.containsKey("top_k")) {
                this.top_k = obj.getInteger("top_k");
            }
            if (obj.containsKey("max_tokens")) {
                this.max_tokens = obj.getInteger("max_tokens");
            }
            // Returns early so the style presets below never mix with custom values.
            return;
        }
        // A null style falls through to the last branch. For example, BALANCE or null gives 0.5,
        // 0.95 and 250, and PRECISION gives 0.1, 0.9 and 50.
        if (llmStyle == LlmStyle.CREATIVITY) {
            this.temperature = 0.9f;
            this.top_p = 0.95f;
            this.top_k = 250;
        } else if (llmStyle == LlmStyle.PRECISION) {
            this.temperature = 0.1f;
            this.top_p = 0.9f;
            this.top_k = 50;
        } else {
            this.temperature = 0.5f;
            this.top_p = 0.95f;
            this.top_k = 250;
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // Passes null JSON so the preset always comes from the style branch. Private fields of the
        // instance are readable here because the code is in the same class.
        AwsAnthropicClaudeMessagesParam preset = new AwsAnthropicClaudeMessagesParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle, null);
        // The true flag keeps insertion order, so the keys come out as temperature, top_p, top_k,
        // max_tokens.
        JSONObject normal = new JSONObject(true);
        // Temperature and top_p are offered on 0 to 1 and top_k on 0 to 500. The third argument is
        // stored unchanged under "ranger", and each value is the preset for the chosen style.
        normal.put("temperature", item(0, 1, 2, modelParamLang.TEMPERATURE_DESC, modelParamLang.TEMPERATURE_NAME,
                modelParamLang.TEMPERATURE_TITLE, preset.temperature));
        normal.put("top_p", item(0, 1, 3, modelParamLang.TOP_P_DESC, modelParamLang.TOP_P_NAME,
                modelParamLang.TOP_P_TITLE, preset.top_p));
        normal.put("top_k", item(0, 500, 0, modelParamLang.TOP_K_DESC, modelParamLang.TOP_K_NAME,
                modelParamLang.TOP_K_TITLE, preset.top_k));
        // This entry comes from the inherited maxTokensKey, not from item, and takes no preset
        // value.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    /**
     * Builds a new unordered object holding the seven keys min, max, ranger, desc, name, title and
     * value. A null value is put in as is.
     */
    private static JSONObject item(int min, int max, int ranger, String desc, String name, String title, Number value) {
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
