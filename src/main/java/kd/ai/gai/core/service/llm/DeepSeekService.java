/*
 * Builds an OpenAI-format request for a reasoning model. buildParam supplies only max_tokens and
 * thinking, and buildMessages fills the messages through the inherited addHistoryMessage, putting
 * a function-call input's name on the last message. Tool definitions come from the "function"
 * variable, and replies go to the shared OpenAI parser. Subclasses override buildParam to change
 * the sampling settings and keep everything else.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;

/**
 * DeepSeek R1（深度思考）模型服务，OpenAI 兼容协议。推理模型不接受采样参数，只发送最大输出长度与深度思考开关；
 * 知识内容只随系统提示发送，不再单独作为一条系统消息。回复中的 reasoning_content 作为思考内容返回。
 */
public class DeepSeekService extends Azure35Service {

    public DeepSeekService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * The reasoning model ignores temperature, top_p and the penalties, so only max_tokens and
     * thinking are taken from the custom JSON.
     */
    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String customParamJson) {
        // The param starts empty, so without custom JSON no sampling or length value is set at
        // all, and the style argument is never used.
        AzureLlmParam param = new AzureLlmParam();
        if (StringUtils.isNotEmpty(customParamJson)) {
            // Only max_tokens and thinking are read; a malformed string makes the parse throw out
            // of buildPrompt.
            JSONObject custom = JSON.parseObject(customParamJson);
            if (custom.containsKey("max_tokens")) {
                param.setMax_tokens(custom.getInteger("max_tokens"));
            }
            if (custom.containsKey("thinking")) {
                param.setThinking(custom.getJSONObject("thinking"));
            }
        }
        return param;
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        // buildParam is called virtually, so an override in a subclass takes effect here.
        AzureLlmParam param = buildParam(promptBuildParam.getLlmStyle(), promptBuildParam.getCustomParamJson());
        param.setStream(promptBuildParam.isStream());
        param.setUser(promptBuildParam.getUser());
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        int tokenCount = buildMessages(promptBuildParam, list);
        param.setInPutToken(tokenCount);
        param.setMessages(list);
        JSONArray tools = OpenAIProtocolService.toTools(promptBuildParam.getVariableMap());
        if (tools != null) {
            param.setTools(tools);
        }
        return param;
    }

    /**
     * The messages in OpenAI format, with the knowledge only inside the system prompt. A
     * function-call input is sent as its arguments with the function name on the message.
     */
    int buildMessages(PromptBuildParam promptBuildParam, List<MessageItem4AzureBaiduTencentXf> list) {
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        // For "functioncall&name&args" only args is sent as the input text; the name is attached
        // after the messages are built.
        String[] functionCall = OpenAIProtocolService.splitFunctionCallInput(userInput);
        if (functionCall != null) {
            userInput = functionCall[1];
        }
        // Passes true for the flag that OpenAIProtocolService.addMessages calls noSeparateContext,
        // where DouBaoService and KimiService pass false.
        int tokenCount = addHistoryMessage(promptBuildParam.getReference(), promptBuildParam.getSystemPromptTemplate(),
                promptBuildParam.getVariableMap(), promptBuildParam.getHistory(), promptBuildParam.getChunkList(),
                userInput, list, true, promptBuildParam);
        if (functionCall != null && !list.isEmpty()) {
            // The last message is taken to be the current input, and the function name is set on
            // it.
            list.get(list.size() - 1).setName(functionCall[0]);
        }
        return tokenCount;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }
}
