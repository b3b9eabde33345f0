/*
 * Builds the request as a KimiParam carrying a model name derived from the LLM constant, the
 * messages from addHistoryMessage and the estimated input tokens. Replies go to the shared OpenAI
 * parser, and default type parameters come from KimiParam. Unlike the other OpenAI-format services
 * here, no tools are attached and a function-call input is not split.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.ai.gai.core.domain.llm.KimiParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 月之暗面 Kimi（moonshot-v1 8k/32k/128k）模型服务，OpenAI 兼容协议。模型名由模型常量得出，如
 * MOONSHOT_V1_8K 为 moonshot-v1-8k。
 */
public class KimiService extends Azure35Service {

    public KimiService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        // A null style defaults to BALANCE.
        LlmStyle style = promptBuildParam.getLlmStyle() == null ? LlmStyle.BALANCE : promptBuildParam.getLlmStyle();
        KimiParam param = new KimiParam(style, getLlm(), promptBuildParam.getCustomParamJson());
        param.setModel(getModelName());
        param.setStream(promptBuildParam.isStream());
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The input is passed on unchanged, so a "functioncall&..." string is sent as plain text.
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        int tokenCount = addHistoryMessage(promptBuildParam.getReference(), promptBuildParam.getSystemPromptTemplate(),
                promptBuildParam.getVariableMap(), promptBuildParam.getHistory(), promptBuildParam.getChunkList(),
                userInput, list, false, promptBuildParam);
        param.setInPutToken(tokenCount);
        param.setMessages(list);
        return param;
    }

    /**
     * The vendor's model name: the model number in lower case with dashes, e.g. "moonshot-v1-32k".
     */
    String getModelName() {
        // Locale.ROOT keeps the lower-casing independent of the server's locale; for example,
        // "MOONSHOT_V1_128K" becomes "moonshot-v1-128k".
        return getLlm().getNumber().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh KimiParam is used only for its defaults; a null style defaults to BALANCE.
        return new KimiParam().getDefaultTypeParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle);
    }
}
