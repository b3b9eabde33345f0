/*
 * Holds the request parameters for a Kimi chat call, and toString turns them into JSON through
 * fastjson. Both constructors go through the three-argument setLlmStyle. That method sets n to 1
 * and fills temperature, top_p and max_tokens, either from a parameter JSON string or from
 * defaults for the chosen style. getDefaultTypeParam describes the same temperature and top_p
 * settings as form metadata, with bounds, localized labels and the default value for a style. The
 * input token count is kept on the object but left out of the JSON.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.filter.UserInputSerializer;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 *
 * 大模型参数
 */
public class KimiParam extends LlmParam {
    private String model;
    private float temperature;
    /**
     * Serialized through UserInputSerializer instead of fastjson's default list handling, so the
     * JSON from toString carries whatever form that serializer writes.
     */
    @MaskingField
    @JSONField(serializeUsing = UserInputSerializer.class)
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private boolean stream;
    private float top_p;
    private int n;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }
    /**
     * Boxed so it can stay null; setLlmStyle assigns it only from a parameter JSON string, and a
     * string without max_tokens leaves it null.
     */
    private Integer max_tokens;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Calls the overridden two-argument setLlmStyle with no JSON, so a default instance ends up
     * with n 1, temperature 0.3 and top_p 1 from the BALANCE branch.
     */
    public KimiParam() {
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    public KimiParam(LlmStyle llmStyle, LLM llm, String paramJson) {
        setLlmStyle(llmStyle, llm, paramJson);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public float getTop_p() {
        return top_p;
    }
    public void setTop_p(float top_p) {
        this.top_p = top_p;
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


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Fixes the model argument to MOONSHOT_V1_8K, and being final it cannot be overridden, so
     * subclasses keep this default-constructor path.
     */
    @Override
    final protected void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, LLM.MOONSHOT_V1_8K, paramJson);
    }
    /**
     * 输入tokens数量
     */
    @JSONField(serialize = false)
    private int inPutToken;

    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }


    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // The ordered JSONObject keeps insertion order, so temperature, top_p and max_tokens come
        // out in that sequence.
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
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
        // There is no default branch, so any other style leaves both entries without a value key;
        // the values match the field defaults from setLlmStyle, for example BALANCE gives 0.3 and
        // 1.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.7);
                topPJson.put("value", 1);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.3);
                topPJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.2);
                topPJson.put("value", 1);
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }
    /**
     * A non-empty parameter JSON wins over the style and must carry temperature and top_p, because
     * getFloat returns a Float and unboxing a missing key throws NullPointerException; max_tokens
     * may be absent and then becomes null. With an empty string the style picks the values and
     * max_tokens is left unchanged.
     */
    protected final void setLlmStyle(LlmStyle llmStyle, LLM llm, String paramJson) {
        n = 1;
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            temperature = paramObj.getFloat("temperature");
            top_p = paramObj.getFloat("top_p");
            max_tokens = paramObj.getInteger("max_tokens");
        } else {
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.7f;
                    top_p = 1f;
                    break;
                case PRECISION:
                    temperature = 0.2f;
                    top_p = 1f;
                    break;
                // BALANCE and any other style land here.
                default:
                    temperature = 0.3f;
                    top_p = 1f;
                    break;
            }
        }
    }


}
