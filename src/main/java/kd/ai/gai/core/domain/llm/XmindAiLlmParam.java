/*
 * Holds the parameters of one model request and exposes them through getters, so fastjson
 * serialization yields keys such as top_p and max_tokens. All three constructors call setLlmStyle.
 * That method either copies sampling values from a JSON string or, when the string is empty,
 * applies fixed presets for a style. getDefaultTypeParam separately describes each tunable setting
 * for a style: its range, its labels and its default value.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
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
 * xmind请求模型参数
 */
public class XmindAiLlmParam extends LlmParam {
    //请求时间戳
    private long timeStamp;
    //业务标识号
    private String tppBizNo = "cosmic-gai";
    //租户标识
    private String endUser;

    /**
     * Underscored names give getters like getTop_p, which fastjson turns into matching JSON keys;
     * stream stays false unless setStream is called.
     */
    private boolean stream;
    private float top_p;
    private float frequency_penalty;
    private float presence_penalty;
    private float temperature;
    /**
     * Boxed so it can be null: the preset branch of setLlmStyle never sets it, and the JSON branch
     * yields null when the key is absent.
     */
    private Integer max_tokens;

    /**
     * 大模型上下文内容
     **/
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * Hides the LlmParam field of the same name. The overridden accessors below use only this
     * copy, and it is left out of JSON.
     */
    @JSONField(serialize = false)
    private int inPutToken;
    /**
     * Takes 5 from the no-arg constructor and the argument from the int constructor; the style
     * constructor never sets it, so it stays 0.
     */
    private int model;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * BALANCE presets give temperature 0.5, top_p 0.95 and both penalties 0; max_tokens stays
     * null.
     */
    public XmindAiLlmParam() {
        this.setLlmStyle(LlmStyle.BALANCE, null);
        this.model= 5;
    }
    public XmindAiLlmParam(int model) {
        this.setLlmStyle(LlmStyle.BALANCE, null);
        this.model=model;
    }

    /**
     * A non-empty JSON string overrides the style entirely.
     */
    public XmindAiLlmParam(LlmStyle aiReferStyle, String llmParamJson) {
        this.setLlmStyle(aiReferStyle, llmParamJson);
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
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

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTppBizNo() {
        return tppBizNo;
    }

    public void setTppBizNo(String tppBizNo) {
        this.tppBizNo = tppBizNo;
    }

    public String getEndUser() {
        return endUser;
    }

    public void setEndUser(String endUser) {
        this.endUser = endUser;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * Each setting becomes an object with min, max, ranger, three localized texts and a
     * style-dependent value; for PRECISION, for example, temperature is 0 and top_p is 0.90. The
     * outer object is created ordered, so its keys come out as temperature, top_p,
     * presence_penalty, frequency_penalty and max_tokens.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject normal = new JSONObject(true);
        JSONObject temperature = new JSONObject();
        temperature.put("min", 0);
        temperature.put("max", 2);
        temperature.put("ranger", 3);
        temperature.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperature.put("name", modelParamLang.TEMPERATURE_NAME);
        temperature.put("title", modelParamLang.TEMPERATURE_TITLE);

        JSONObject topP = new JSONObject();
        topP.put("min", 0);
        topP.put("max", 1);
        topP.put("ranger", 3);
        topP.put("desc", modelParamLang.TOP_P_DESC);
        topP.put("name", modelParamLang.TOP_P_NAME);
        topP.put("title", modelParamLang.TOP_P_TITLE);

        JSONObject presence = new JSONObject();
        presence.put("min", -2);
        presence.put("max", 2);
        presence.put("ranger", 3);
        presence.put("desc", modelParamLang.PRESENCE_PENALTY_DESC);
        presence.put("name", modelParamLang.PRESENCE_PENALTY_NAME);
        presence.put("title", modelParamLang.PRESENCE_PENALTY_TITLE);

        JSONObject frequency = new JSONObject();
        frequency.put("min", -2);
        frequency.put("max", 2);
        frequency.put("ranger", 3);
        frequency.put("desc", modelParamLang.FREQUENCY_PENALTY_DESC);
        frequency.put("name", modelParamLang.FREQUENCY_PENALTY_NAME);
        frequency.put("title", modelParamLang.FREQUENCY_PENALTY_TITLE);

        // There is no default branch, so a style other than these three leaves every value key
        // unset, and a null style throws NullPointerException.
        switch (llmStyle) {
            case CREATIVITY:
                temperature.put("value", 0.80);
                topP.put("value", 0.95);
                presence.put("value", 0.10);
                frequency.put("value", 0.10);
                break;
            case PRECISION:
                temperature.put("value", 0);
                topP.put("value", 0.90);
                presence.put("value", 0);
                frequency.put("value", 0);
                break;
            case BALANCE:
                temperature.put("value", 0.50);
                topP.put("value", 0.95);
                presence.put("value", 0);
                frequency.put("value", 0);
                break;
        }
        normal.put("temperature", temperature);
        normal.put("top_p", topP);
        normal.put("presence_penalty", presence);
        normal.put("frequency_penalty", frequency);
        // Here the value is the plain string from maxTokensKey, not a nested description object.
        normal.put("max_tokens", this.maxTokensKey());
        return normal;
    }

    @Override
    protected final void setLlmStyle(LlmStyle aiStyle, String llmParamJson) {
        if (StringUtils.isNotEmpty(llmParamJson)) {
            JSONObject obj = JSON.parseObject(llmParamJson);
            this.temperature = obj.getFloat("temperature");
            this.top_p = obj.getFloat("top_p");
            this.presence_penalty = obj.getFloat("presence_penalty");
            this.frequency_penalty = obj.getFloat("frequency_penalty");
            this.max_tokens = obj.getInteger("max_tokens");
        } else {
            // Presets leave max_tokens unchanged, and a null style throws NullPointerException at
            // this switch.
            switch (aiStyle) {
                case CREATIVITY:
                    this.temperature = 0.80f;
                    this.top_p = 0.90f;
                    this.presence_penalty = 0.10f;
                    this.frequency_penalty = 0.10f;
                    break;
                case PRECISION:
                    this.temperature = 0f;
                    this.top_p = 0.95f;
                    this.presence_penalty = 0.50f;
                    this.frequency_penalty = 0.50f;
                    break;
                // default falls through into BALANCE, so any other style gets 0.5, 0.95, 0 and 0.
                default:
                case BALANCE:
                    this.temperature = 0.5f;
                    this.top_p = 0.95f;
                    this.presence_penalty = 0.00f;
                    this.frequency_penalty = 0.00f;
                    break;
            }
        }
    }

}
