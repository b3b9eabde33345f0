/*
 * Request parameters for Baidu's chat model: messages, stream flag, end-user id, temperature,
 * top_p, penalty_score, an output token limit and function definitions. Constructing with a style
 * runs setLlmStyle, which takes values from a custom JSON or from a preset; getDefaultTypeParam
 * builds the form descriptors from those same presets. toString serializes the object as JSON,
 * where the token limit travels as max_output_tokens.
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
 * 百度文心一言请求模型参数：temperature 取 (0, 1]，top_p 取 [0, 1]，penalty_score 取 [1, 2]。
 */
public class BaiduLlmParam extends LlmParam {

    /**
     * 大模型上下文内容
     **/
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * This is a primitive boolean, so stream always appears in the body, false included.
     */
    private boolean stream;
    // 终端用户标识
    private String user_id;
    private Float temperature;
    private Float top_p;
    private Float penalty_score;
    /**
     * This stays null under a style preset; only a custom JSON or the setter sets it.
     */
    private Integer max_output_tokens;
    // 函数定义，原样透传
    private JSONArray functions;

    public BaiduLlmParam() {
    }

    public BaiduLlmParam(LlmStyle llmStyle, String llmParamJson) {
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

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public Float getPenalty_score() {
        return penalty_score;
    }

    public void setPenalty_score(Float penalty_score) {
        this.penalty_score = penalty_score;
    }

    public Integer getMax_output_tokens() {
        return max_output_tokens;
    }

    public void setMax_output_tokens(Integer max_output_tokens) {
        this.max_output_tokens = max_output_tokens;
    }

    public JSONArray getFunctions() {
        return functions;
    }

    public void setFunctions(JSONArray functions) {
        this.functions = functions;
    }

    /**
     * The token limit is sent as max_output_tokens by this model.
     */
    @Override
    public String maxTokensKey() {
        return "max_output_tokens";
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * A non-empty custom JSON wins (each key present is taken; max_tokens fills max_output_tokens
     * when that key is absent). Otherwise the style decides; other styles get the balanced values.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String llmParamJson) {
        if (StringUtils.isNotEmpty(llmParamJson)) {
            JSONObject obj = JSON.parseObject(llmParamJson);
            // Keys are copied only when present. An explicit null in the JSON still clears the
            // field, since containsKey is true and getFloat returns null.
            if (obj.containsKey("temperature")) {
                this.temperature = obj.getFloat("temperature");
            }
            if (obj.containsKey("top_p")) {
                this.top_p = obj.getFloat("top_p");
            }
            if (obj.containsKey("penalty_score")) {
                this.penalty_score = obj.getFloat("penalty_score");
            }
            // max_output_tokens beats max_tokens: {"max_output_tokens":800,"max_tokens":500} gives
            // 800, while {"max_tokens":500} alone gives 500.
            if (obj.containsKey("max_output_tokens")) {
                this.max_output_tokens = obj.getInteger("max_output_tokens");
            } else if (obj.containsKey("max_tokens")) {
                this.max_output_tokens = obj.getInteger("max_tokens");
            }
            return;
        }
        // All three styles send penalty_score 1.0, the bottom of the form's 1 to 2 range. Only
        // temperature and top_p differ, for example 0.1 and 0.5 for PRECISION against 0.8 and 0.8
        // for the balanced branch.
        if (llmStyle == LlmStyle.CREATIVITY) {
            this.temperature = 0.95f;
            this.top_p = 0.9f;
            this.penalty_score = 1.0f;
        } else if (llmStyle == LlmStyle.PRECISION) {
            this.temperature = 0.1f;
            this.top_p = 0.5f;
            this.penalty_score = 1.0f;
        } else {
            this.temperature = 0.8f;
            this.top_p = 0.8f;
            this.penalty_score = 1.0f;
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // A null style becomes BALANCE, and the null JSON forces the preset branch, so the
        // descriptor values match what a preset request sends.
        BaiduLlmParam preset = new BaiduLlmParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle, null);
        JSONObject normal = new JSONObject(true);
        normal.put("temperature", item(0, 1, 2, modelParamLang.TEMPERATURE_DESC, modelParamLang.TEMPERATURE_NAME,
                modelParamLang.TEMPERATURE_TITLE, preset.temperature));
        normal.put("top_p", item(0, 1, 2, modelParamLang.TOP_P_DESC, modelParamLang.TOP_P_NAME,
                modelParamLang.TOP_P_TITLE, preset.top_p));
        // Unlike the other sliders, this one starts at 1, matching the range the class doc gives
        // for penalty_score.
        normal.put("penalty_score", item(1, 2, 2, modelParamLang.PENALTY_SCORE_DESC, modelParamLang.PENALTY_SCORE_NAME,
                modelParamLang.PENALTY_SCORE_TITLE, preset.penalty_score));
        // This entry holds the key name "max_output_tokens" from the override above, not a number.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    /**
     * Builds one descriptor; the third argument is stored under ranger as given.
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
