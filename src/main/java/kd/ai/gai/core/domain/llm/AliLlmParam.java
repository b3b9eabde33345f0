/*
 * Request parameters for an Ali-style chat model call. It extends LlmParam with the model name,
 * input, free-form parameters, stream flag, messages, tools and the sampling values temperature,
 * top_p and max_tokens. Sampling values come from a JSON string of saved settings, or, through
 * setLlmStyle, from style presets when no JSON is given. getDefaultTypeParam works separately and
 * builds per-parameter metadata: range, step, default value and localized texts. The no-argument
 * constructor seeds parameters with two switches set to zero, while the JSON constructor leaves
 * parameters null.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.filter.UserInputSerializer;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class AliLlmParam extends LlmParam {

    private String model;
    @MaskingField
    private AliLlmParamInput input;
    private JSONObject parameters;
    //流式
    private boolean stream;
    /**
     * Serialized through UserInputSerializer instead of the default JSON writer, and marked for
     * masking like input.
     */
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private JSONArray tools;

    /**
     * The snake-case names are kept because fastjson derives keys from the getters, so getTop_p
     * and getMax_tokens map to the keys top_p and max_tokens.
     */
    private Float top_p;

    private Float temperature;

    private Integer max_tokens;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public Float getTop_p() {
        return top_p;
    }

    public void setTop_p(Float top_p) {
        this.top_p = top_p;
    }

    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public void setParameters(JSONObject parameters) {
        this.parameters = parameters;
    }

    public AliLlmParamInput getInput() {
        return input;
    }

    public void setInput(AliLlmParamInput input) {
        this.input = input;
    }

    public JSONArray getTools() {
        return tools;
    }

    public void setTools(JSONArray tools) {
        this.tools = tools;
    }

    /**
     * Both switches are written as integer 0. parameters is the only field filled here, so the
     * sampling values stay null until setLlmStyle or the setters run.
     */
    public AliLlmParam() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("M6_SEARCH_IN_FIRST_QUERY", 0);
        jsonObject.put("M6_NUM_WEB_SEARCH", 0);
        this.parameters = jsonObject;
    }


    /**
     * Copies temperature, top_p and max_tokens from the JSON, and a missing key yields null. With
     * empty JSON all three stay null. In both cases parameters is not initialised here.
     */
    public AliLlmParam(LLM llm, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = paramObj.getFloat("temperature");
            this.top_p = paramObj.getFloat("top_p");
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            this.temperature = null;
            this.top_p = null;
        }
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    /**
     * Saved JSON takes precedence over the style. With non-empty JSON the three keys are copied as
     * in the constructor; otherwise the style picks presets and leaves max_tokens untouched.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = paramObj.getFloat("temperature");
            this.top_p = paramObj.getFloat("top_p");
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            // For example, CREATIVITY gives temperature 0.8 and top_p 0.9, PRECISION gives 0 and
            // 1, and any other style, BALANCE included, gives 0 and 0.95.
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperature = 0.8f;
                    this.top_p = 0.9f;
                    break;
                case PRECISION:
                    this.temperature = 0f;
                    this.top_p = 1f;
                    break;
                default:
                    this.temperature = 0f;
                    this.top_p = 0.95f;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {

        // Passing true makes fastjson keep insertion order, so temperature, top_p and max_tokens
        // are output in that order.
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 1);
        temperatureJson.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name", modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title", modelParamLang.TEMPERATURE_TITLE);
        JSONObject topPJson = new JSONObject();
        topPJson.put("min", 0);
        topPJson.put("max", 1);
        topPJson.put("ranger", 3);
        topPJson.put("desc", modelParamLang.TOP_P_DESC);
        topPJson.put("name", modelParamLang.TOP_P_NAME);
        topPJson.put("title", modelParamLang.TOP_P_TITLE);
        // These displayed defaults are separate from the setLlmStyle presets. CREATIVITY shows 0.8
        // and 1, PRECISION shows 0 and 0.9, BALANCE shows 0 and 0.95, and any other style leaves
        // out the value key entirely.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8D);
                topPJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0);
                topPJson.put("value", 0.9D);
                break;
            case BALANCE:
                temperatureJson.put("value", 0);
                topPJson.put("value", 0.95D);
                break;
            default:
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        // The max_tokens entry comes from the inherited maxTokensKey helper, as the modelParamLang
        // texts above come from the base class.
        typeParam.put("max_tokens", this.maxTokensKey());
        return typeParam;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
