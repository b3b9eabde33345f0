/*
 * Holds request parameters for models called through an OpenAI-style protocol, serialized with
 * fastjson from its getters. The three-argument constructor reads the stored params JSON of the
 * aicc_llm record whose number matches the model. It copies model, frequency_penalty, temperature
 * and top_p from it and falls back to setLlmStyle when either sampling value is zero. setLlmStyle
 * then takes values from the passed parameter JSON or from fixed defaults. getDefaultTypeParam
 * returns form metadata for temperature, top_p and max_tokens with matching defaults.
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
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * OpenAi协议通用
 */
public class OpenAIProtocolLLMParam extends LlmParam {
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private String model;
    private float temperature;
    private float top_p;

    public OpenAIProtocolLLMParam() {
    }

    /**
     * The stored params are parsed into a separate instance built by the empty constructor, so
     * keys missing there read as 0 or null. If params is null, no field is set and temperature and
     * top_p stay 0.
     */
    public OpenAIProtocolLLMParam(LlmStyle llmStyle, LLM llm, String paramJson) {
        String llmNumber = llm.getNumber();
        QFilter filter = new QFilter("number", "=", llmNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aicc_llm", filter.toArray());
        String params = dynamicObject.getString("params");
        if (params != null) {
            OpenAIProtocolLLMParam openAIProtocolLLMParam = JSON.parseObject(params, OpenAIProtocolLLMParam.class);
            this.model = openAIProtocolLLMParam.getModel();
            // Only these four values are copied; presence_penalty, repetition_penalty and
            // max_tokens keep their field defaults unless setLlmStyle sets them.
            this.frequency_penalty = openAIProtocolLLMParam.getFrequency_penalty();
            this.temperature = openAIProtocolLLMParam.getTemperature();
            this.top_p = openAIProtocolLLMParam.getTop_p();
            // A zero, including a missing key, triggers the fallback, which overwrites both
            // values. Stored params {"temperature":0.5} leave top_p at 0, so with an empty
            // paramJson the result is temperature 0.01 and top_p 0.8, while model still comes from
            // the stored params.
            if(this.temperature == 0 || this.top_p == 0){
                setLlmStyle(llmStyle, paramJson);
            }
        }
    }

    /**
     * Penalty defaults are 0 for frequency and presence and 1 for repetition; the constructor may
     * replace frequency_penalty with the stored value.
     */
    private float frequency_penalty = 0f;
    private float presence_penalty = 0f;
    private float repetition_penalty = 1f;
    private String user;
    private boolean stream;
    /**
     * Besides its setter, only the paramJson branch of setLlmStyle assigns it, and a string
     * without max_tokens sets it back to null.
     */
    private Integer max_tokens;

    private JSONArray tools;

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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public float getFrequency_penalty() {
        return frequency_penalty;
    }

    public void setFrequency_penalty(float frequency_penalty) {
        this.frequency_penalty = frequency_penalty;
    }

    public float getPresence_penalty() {
        return presence_penalty;
    }

    public void setPresence_penalty(float presence_penalty) {
        this.presence_penalty = presence_penalty;
    }

    public float getRepetition_penalty() {
        return repetition_penalty;
    }

    public void setRepetition_penalty(float repetition_penalty) {
        this.repetition_penalty = repetition_penalty;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }


    /**
     * A non-empty paramJson must contain temperature and top_p. A missing one unboxes null and
     * throws NullPointerException. presence_penalty and frequency_penalty may be absent and then
     * keep their current values. max_tokens may be absent and then stays null.
     */
    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            temperature = paramObj.getFloat("temperature");
            top_p = paramObj.getFloat("top_p");
            presence_penalty = paramObj.containsKey("presence_penalty") ? paramObj.getFloat("presence_penalty") : presence_penalty;
            frequency_penalty = paramObj.containsKey("frequency_penalty") ? paramObj.getFloat("frequency_penalty") : frequency_penalty;
            max_tokens = paramObj.getInteger("max_tokens");
        } else {
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.01f;
                    top_p = 0.8f;
                    break;
                case PRECISION:
                    temperature = 0.01f;
                    top_p = 0.8f;
                    break;
                default:
                    temperature = 0.01f;
                    top_p = 0.8f;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);
        // Temperature is offered from 0 to 2 here, a wider range than top_p's 0 to 1.
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 3);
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

        JSONObject presenceJson = new JSONObject();
        presenceJson.put("min", -2);
        presenceJson.put("max", 2);
        presenceJson.put("ranger", 3);
        presenceJson.put("desc", modelParamLang.PRESENCE_PENALTY_DESC);
        presenceJson.put("name", modelParamLang.PRESENCE_PENALTY_NAME);
        presenceJson.put("title", modelParamLang.PRESENCE_PENALTY_TITLE);

        JSONObject frequencyJson = new JSONObject();
        frequencyJson.put("min", -2);
        frequencyJson.put("max", 2);
        frequencyJson.put("ranger", 3);
        frequencyJson.put("desc", modelParamLang.FREQUENCY_PENALTY_DESC);
        frequencyJson.put("name", modelParamLang.FREQUENCY_PENALTY_NAME);
        frequencyJson.put("title", modelParamLang.FREQUENCY_PENALTY_TITLE);
        // With only a default branch, every style receives the same values, and they match the
        // empty-paramJson defaults of setLlmStyle.
        switch (llmStyle) {
            default:
                temperatureJson.put("value", 0.01);
                topPJson.put("value", 0.8);
                presenceJson.put("value", 0);
                frequencyJson.put("value", 0);
                break;
        }
        // The result holds only temperature, top_p and the max_tokens entry from maxTokensKey, in
        // that order, because the outer JSONObject keeps insertion order.
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }
}
