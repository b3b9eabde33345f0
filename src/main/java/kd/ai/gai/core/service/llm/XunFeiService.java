/*
 * Adapts the Azure 3.5 service to Spark: buildParam starts from the shared Azure parameter object,
 * then clears the penalties and clamps the temperature. Results go through the OpenAI protocol
 * parser, and tokens are estimated locally without a tokenizer.
 */
package kd.ai.gai.core.service.llm;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;

/**
 * 讯飞星火 v3.0 模型服务，使用星火的 OpenAI 兼容接口（模型版本由模型服务配置给出）。
 * 星火只接受 temperature 与 top_p 两个采样参数，流式调用不支持 stream_options。失败时返回非 0 的 code 与 message。
 */
public class XunFeiService extends Azure35Service {

    /**
     * Spark takes a temperature in (0, 1]; a style temperature of 0 is sent as this value.
     */
    private static final float MIN_TEMPERATURE = 0.01f;

    public XunFeiService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String customParamJson) {
        AzureLlmParam param = new AzureLlmParam(llmStyle, customParamJson);
        // Both penalties are set to null rather than zero, so no penalty value is carried in the
        // parameters.
        param.setPresence_penalty(null);
        param.setFrequency_penalty(null);
        if (param.getTemperature() != null) {
            // Clamps the temperature to [0.01, 1]: 0 becomes 0.01, 1.5 becomes 1 and 0.7 is kept;
            // a null temperature is left null.
            param.setTemperature(Math.min(1f, Math.max(MIN_TEMPERATURE, param.getTemperature())));
        }
        return param;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }

    /**
     * Spark counts about one token per Chinese character and 1.3 per English word.
     */
    @Override
    public int getTokenCount(String text) {
        // For text with 2 English words and 2 Chinese characters this gives ceil(2 × 1.3) = 3,
        // plus 2, which is 5.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3) + GaiUtils.countChineseCharacters(text);
    }
}
