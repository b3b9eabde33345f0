/*
 * Runs a stored prompt synchronously for a chat session and wraps the engine's reply as a
 * BaseResult. The public syncCall fetches the session's Context from FlowCacheData and, when that
 * context requires it, checks the prompt license. It then delegates to the private overload, which
 * builds a non-streaming LLMMessage that skips the knowledge base and runs it through
 * HandlerFactory. MserviceResultHelper turns the engine Result into a map, and its errCode, errMsg
 * and data.llmValue are copied into the returned BaseResult.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc:GPT提示词执行
 **/
public class GPTPromptService {

    private static final Log logger = LogFactory.getLog(GPTPromptService.class);

    /**
     * 同步Mservice调用
     *
     * @param gptPrompt     gpt提示词请求参数
     * @param chatSessionId 聊天会话id
     * @return 聊天响应结果
     */
    public static BaseResult syncCall(GptPrompt gptPrompt, String chatSessionId) {
        logger.info("同步调用GPT提示词Request:{}", JSONObject.toJSONString(gptPrompt));
        long promptId = gptPrompt.getPromptId();

        Context context = FlowCacheData.getContext(chatSessionId);
        // A license failure is turned into a failed BaseResult carrying the error code's message
        // instead of propagating the KDBizException.
        if (Context.needCheckLicense(context)) {
            try {
                // 确认许可证
                GPTLicenseHelper.checkLic(GaiFormIdEnum.GAI_PROMPT.getId(), promptId);
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                return BaseResult.fail(e.getErrorCode().getMessage());
            }
        }
        String input = gptPrompt.getInput();
        Map<String, String> varParams = gptPrompt.getVarParams();
        Map<String, Object> result = syncCall(promptId, input, varParams, context);
        logger.info("同步调用GPT提示词Response:{}", JSONObject.toJSONString(result));
        // A null map gives a bare failure. Otherwise errCode and errMsg pass through unchanged,
        // and only llmValue is kept from data, so dataJo stays empty when data is absent.
        if (result != null) {
            String errCode = (String) result.get("errCode");
            String errMsg = (String) result.get("errMsg");
            Map<String, String> data = (Map<String, String>) result.get("data");
            JSONObject dataJo = new JSONObject();
            if (data != null) {
                dataJo.put("llmValue", data.get("llmValue"));
            }
            BaseResult br = new BaseResult(dataJo);
            br.setErrCode(errCode);
            br.setErrMsg(errMsg);
            return br;
        }
        return BaseResult.fail();
    }

    private static Map<String, Object> syncCall(long promptId, String input, Map<String, String> varParams, Context context) {
        // The chat session id doubles as the request id, both in the log line and in the map built
        // by MserviceResultHelper.
        String requestId = context.getChatSessionId();
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setUserInput(input);
        llmMessage.setPromptId(promptId);
        // 不查询知识库
        llmMessage.setRepoIdList(Collections.emptyList());
        // 默认不使用流式输出结果
        llmMessage.setStream(Boolean.FALSE);
        // 提示词变量
        llmMessage.setParamMap(varParams);
        //设置同步调用
        llmMessage.setSync(true);
        /* 执行handler */
        Result result = HandlerFactory.runHandler(context, llmMessage);
        logger.info(String.format("【GPT提示】同步调用-结束，chatSessionId（requestId）:%s ，PromptID：%s,llm结果：%s", requestId, promptId, JSON.toJSONString(result)));
        //put数据，并处理下
        return MserviceResultHelper.build(requestId, result);
    }
}
