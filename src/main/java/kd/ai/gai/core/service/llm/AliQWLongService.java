/*
 * Builds a request for the compatible-mode endpoint. It runs the parent's native prompt building
 * only to get its message list and token estimate, then copies these into a new flat AliLlmParam.
 * That param also gets the model name, stream flag, sampling values and tool definitions. Replies
 * are read by the shared OpenAI-format parser.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.ai.gai.core.domain.llm.AliLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 通义千问 Long / Max / Plus / Turbo / 2.5 模型服务，使用百炼的 OpenAI 兼容模式：请求体为顶层 model、messages、
 * 采样参数与 stream（不再包一层 input），回复为 OpenAI 格式。消息的组织与通义千问服务相同。
 */
public class AliQWLongService extends AliQWService {

    public AliQWLongService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        // The parent's result is used only for its messages and input-token estimate; its sampling
        // settings are dropped, because a new param is built below.
        AliLlmParam nativeParam = (AliLlmParam) super.buildPrompt(promptBuildParam);
        // When the parent leaves input null, messages stays null and null is what gets set on the
        // new param.
        List<MessageItem4AzureBaiduTencentXf> messages = nativeParam.getInput() == null ? null
                : nativeParam.getInput().getMessages();

        String customParamJson = promptBuildParam.getCustomParamJson();
        AliLlmParam param = new AliLlmParam(getLlm(), customParamJson);
        // A non-empty custom JSON string goes to the constructor above, and the style values are
        // then not applied over it.
        if (StringUtils.isEmpty(customParamJson)) {
            applyStyle(param, promptBuildParam.getLlmStyle());
        }
        param.setModel(getModelName());
        param.setStream(promptBuildParam.isStream());
        param.setMessages(messages);
        param.setInPutToken(nativeParam.getInPutToken());
        // toTools gives null when there is no usable "function" variable, so tools stays unset.
        JSONArray tools = OpenAIProtocolService.toTools(promptBuildParam.getVariableMap());
        if (tools != null) {
            param.setTools(tools);
        }
        return param;
    }

    /**
     * The sampling values AliLlmParam sends for a style when no custom JSON is given: CREATIVITY
     * 0.8 / 0.9, PRECISION 0 / 1, any other style 0 / 0.95.
     */
    private static void applyStyle(AliLlmParam param, LlmStyle llmStyle) {
        if (llmStyle == LlmStyle.CREATIVITY) {
            param.setTemperature(0.8f);
            param.setTop_p(0.9f);
        } else if (llmStyle == LlmStyle.PRECISION) {
            param.setTemperature(0f);
            param.setTop_p(1f);
        } else {
            param.setTemperature(0f);
            param.setTop_p(0.95f);
        }
    }

    /**
     * The compatible-mode model name of this model.
     */
    String getModelName() {
        // Any constant not listed, as well as ALI_GPT_QWEN_LONG, reaches the default and gets
        // "qwen-long"; a newly added model needs its own case or it is sent under that name.
        switch (getLlm()) {
            case ALI_GPT_QWEN_MAX:
                return "qwen-max";
            case ALI_GPT_QWEN_PLUS:
                return "qwen-plus";
            case ALI_GPT_QWEN_TURBO:
                return "qwen-turbo";
            case ALI_GPT_QWEN_25:
                return "qwen2.5-72b-instruct";
            case ALI_GPT_QWEN_LONG:
            default:
                return "qwen-long";
        }
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return OpenAIProtocolService.parseOpenAIResult(getLlm(), modelResultParam);
    }
}
