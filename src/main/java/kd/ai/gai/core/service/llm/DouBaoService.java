/*
 * Builds an OpenAI-format request whose sampling values come from the inherited buildParam. The
 * messages are filled via addHistoryMessage, with a function-call input's name put on the last
 * message. Tool definitions are attached, and replies are read by the shared OpenAI parser.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;

/**
 * 豆包（火山方舟）大模型服务，OpenAI 兼容协议；推理接入点（模型）由模型服务配置给出。
 * 采样参数取自风格或自定义 JSON（可含深度思考开关 thinking），回复中的 reasoning_content 作为思考内容返回。
 */
public class DouBaoService extends Azure35Service {

    public DouBaoService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        // buildParam is not overridden here, so the parent's handling of style and custom JSON
        // applies.
        AzureLlmParam param = buildParam(promptBuildParam.getLlmStyle(), promptBuildParam.getCustomParamJson());
        param.setStream(promptBuildParam.isStream());
        param.setUser(promptBuildParam.getUser());
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        // For example, "functioncall&f&{...}" sends only "{...}" as input text, and "f" is set as
        // the name afterwards.
        String[] functionCall = OpenAIProtocolService.splitFunctionCallInput(userInput);
        if (functionCall != null) {
            userInput = functionCall[1];
        }
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // Passes false for the flag that DeepSeekService passes as true.
        int tokenCount = addHistoryMessage(promptBuildParam.getReference(), promptBuildParam.getSystemPromptTemplate(),
                promptBuildParam.getVariableMap(), promptBuildParam.getHistory(), promptBuildParam.getChunkList(),
                userInput, list, false, promptBuildParam);
        // The name goes on the last message only when addHistoryMessage added at least one.
        if (functionCall != null && !list.isEmpty()) {
            list.get(list.size() - 1).setName(functionCall[0]);
        }
        param.setInPutToken(tokenCount);
        param.setMessages(list);
        JSONArray tools = OpenAIProtocolService.toTools(promptBuildParam.getVariableMap());
        if (tools != null) {
            param.setTools(tools);
        }
        return param;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }
}
