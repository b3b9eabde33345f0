/*
 * Keeps the inherited OpenAI-format request building unchanged, overriding only reply parsing (the
 * shared OpenAI parser) and the token estimate, which counts characters and words instead of
 * tokenizing.
 */
package kd.ai.gai.core.service.llm;

import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.util.GaiUtils;

/**
 * 自研行业大模型（财务大模型、代码大模型）服务。模型网关以 OpenAI 兼容协议提供，接入点由模型服务配置给出；
 * 输入长度较小，按字数估算 token。
 */
public class KingdeeModelService extends Azure35Service {

    public KingdeeModelService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }

    /**
     * One token per Chinese character plus one per English word.
     */
    @Override
    public int getTokenCount(String text) {
        return GaiUtils.countChineseCharacters(text) + GaiUtils.countEnglishWords(text);
    }
}
