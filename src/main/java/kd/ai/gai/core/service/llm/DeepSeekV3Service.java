/*
 * Keeps the reasoning-model service's messages, tools and reply parsing, and changes only how
 * sampling values are chosen.
 */
package kd.ai.gai.core.service.llm;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * DeepSeek V3 模型服务。与 R1 相同的 OpenAI 兼容协议与消息组织，但它是对话模型，接受按风格或自定义 JSON 给出的采样参数。
 */
public class DeepSeekV3Service extends DeepSeekService {

    public DeepSeekV3Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Sampling values from the custom JSON when given, otherwise from the style.
     */
    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String customParamJson) {
        // Style and custom JSON both go to the AzureLlmParam constructor, rather than keeping only
        // max_tokens and thinking.
        return new AzureLlmParam(llmStyle, customParamJson);
    }
}
