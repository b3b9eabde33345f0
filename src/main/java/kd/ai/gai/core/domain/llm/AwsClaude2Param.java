/*
 * Request parameters for Claude 2 text completion: one prompt string plus sampling values. The
 * two-argument constructor runs setLlmStyle, which fills the values either from a custom JSON or
 * from a style preset. getDefaultTypeParam builds a fresh preset for a style and turns its values
 * into form descriptors, so the form defaults and the values sent come from the same branch of
 * setLlmStyle. toString renders the object as JSON.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * AWS Bedrock 上 Claude 2 文本补全接口的请求参数：整段提示词（"\n\nHuman: ...\n\nAssistant:"）及采样参数。
 */
public class AwsClaude2Param extends LlmParam {

    @MaskingField
    private String prompt;
    /**
     * The field initializer runs before the constructor body, so 4096 is already set when
     * setLlmStyle runs. A custom JSON without either token key keeps 4096, while
     * {"max_tokens_to_sample":null} replaces it with null, because the key is present and
     * getInteger returns null.
     */
    private Integer max_tokens_to_sample = 4096;
    private Float temperature;
    private Float top_p;
    private Integer top_k;

    public AwsClaude2Param() {
    }

    public AwsClaude2Param(LlmStyle llmStyle, String llmParamJson) {
        this.setLlmStyle(llmStyle, llmParamJson);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public Integer getMax_tokens_to_sample() {
        return max_tokens_to_sample;
    }

    public void setMax_tokens_to_sample(Integer max_tokens_to_sample) {
        this.max_tokens_to_sample = max_tokens_to_sample;
    }

    /**
     * The token limit is sent as max_tokens_to_sample by this model.
     */
    @Override
    public String maxTokensKey() {
        return "max_tokens_to_sample";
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
        return JSON.toJSONString(this);
    }

    /**
     * A non-empty custom JSON wins (each key present is taken). Otherwise the style decides;
     * other styles get the balanced values.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String llmParamJson) {
        // Both null and "" skip to the style presets.
        if (StringUtils.isNotEmpty(llmParamJson)) {
            JSONObject obj = JSON.parseObject(llmParamJson);
            if (obj.containsKey("temperature")) {
                this.temperature = obj.getFloat("temperature");
            }
            if (obj.containsKey("top_p")) {
                this.top_p = obj.getFloat("top_p");
            }
            if (obj.containsKey("top_k")) {
                this.top_k = obj.getInteger("top_k");
            }
            // max_tokens_to_sample is checked first, so
            // {"max_tokens_to_sample":2000,"max_tokens":1000} gives 2000. The fallback lets the
            // generic max_tokens key, the one getDefaultTypeParam writes, set this field.
            if (obj.containsKey("max_tokens_to_sample")) {
                this.max_tokens_to_sample = obj.getInteger("max_tokens_to_sample");
            } else if (obj.containsKey("max_tokens")) {
                this.max_tokens_to_sample = obj.getInteger("max_tokens");
            }
            // Returning here ignores the style entirely: {"temperature":0.3} leaves top_p and
            // top_k null rather than taking preset values.
            return;
        }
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
        // A null style falls back to BALANCE, and the null JSON forces the preset branch, so the
        // preset instance holds exactly what a preset request would send.
        AwsClaude2Param preset = new AwsClaude2Param(llmStyle == null ? LlmStyle.BALANCE : llmStyle, null);
        // Passing true gives an ordered JSONObject, so the keys come out in insertion order.
        JSONObject normal = new JSONObject(true);
        normal.put("temperature", item(0, 1, 2, modelParamLang.TEMPERATURE_DESC, modelParamLang.TEMPERATURE_NAME,
                modelParamLang.TEMPERATURE_TITLE, preset.temperature));
        normal.put("top_p", item(0, 1, 3, modelParamLang.TOP_P_DESC, modelParamLang.TOP_P_NAME,
                modelParamLang.TOP_P_TITLE, preset.top_p));
        // top_k is an Integer, which is why item takes a Number rather than a Float.
        normal.put("top_k", item(0, 500, 0, modelParamLang.TOP_K_DESC, modelParamLang.TOP_K_NAME,
                modelParamLang.TOP_K_TITLE, preset.top_k));
        // This entry holds a key name, not a limit: its value is "max_tokens_to_sample", from the
        // override above.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    /**
     * Builds one form descriptor from the bounds min and max, the third argument (stored under
     * ranger as given), the three localized texts and the preset value.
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
