/*
 * Bridges an API-style LLM request to the generic LLM handler and relays the answers back to the
 * caller. process wraps the request in an LLMMessage whose callback message carries the chat
 * session id, runs it through HandlerFactory and flags the result as callback-driven. Each later
 * answer arrives through callback, gets a per-task sequence number and is packaged as APILLMData.
 * pushMessage then either streams that JSON over the session's SSE token channel or, when there is
 * no channel, stores it in GaiCache under a key built from task id and sequence number.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.APILLMData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.sse.cache.LLMTokenSSEPublisher;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 调用LLM
 */
public class APILLMHandler implements IMessageHandler<APILLMMessage>, IActionCallBack<APICallbackMessage> {

    private static final Log logger = LogFactory.getLog(APILLMHandler.class);

    @Override
    public void callback(APICallbackMessage apiCallbackMessage) {
        logger.info(String.format("【GPT提示-OpenApi服务】API回调，回调信息：%s ", JSON.toJSONString(apiCallbackMessage)));

        // 1.获取回调信息
        // 获取会话id
        String chatSessionId = apiCallbackMessage.getChatSessionId();
        // 当前任务id
        String taskId = apiCallbackMessage.getTaskId();
        // 为当前任务分配序号
        long seqNo = GaiCache.counter(taskId);
        // 引用知识
        List<KnowledgeCitationData> citationInfos = apiCallbackMessage.getCitationInfos();
        // Citations are converted to the API reference shape and serialized to one JSON string so
        // they travel inside APILLMData.
        List<APIReferenceData> referenceData = KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);

        // 2.构建应答数据
        APILLMData llmData = new APILLMData(
                apiCallbackMessage.getTaskId(),
                apiCallbackMessage.getErrCode(),
                apiCallbackMessage.getErrMsg(),
                seqNo,
                apiCallbackMessage.isStream(),
                apiCallbackMessage.isEnd(),
                apiCallbackMessage.getLlmValue(),
                apiCallbackMessage.getLlmThink(),
                JsonUtil.toJson(referenceData));
        // pushMessage finds the flow context and its SSE channel through this session id, so it
        // must be set before pushing.
        llmData.setSessionId(chatSessionId);

        // 3.计算结果
        // 应答结果
        pushMessage(llmData);

        // Runs after the push and uses the flow context cached for the same session.
        TraceUtil.saveIfStreamAsyncLLMLog(FlowCacheData.getContext(chatSessionId), apiCallbackMessage);
    }

    @Override
    public Result process(Context context, APILLMMessage msg) {
        // 1.构建回调消息
        APICallbackMessage callbackMessage = new APICallbackMessage();
        // The session id is the only field set here; it is what lets callback later find the flow
        // context and push channel for the answers.
        callbackMessage.setChatSessionId(context.getChatSessionId());

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        // 这里是用户查询输入
        llmMessage.setUserInput(msg.getUserInput());
        // 提示词
        llmMessage.setPromptId(msg.getPromptId());
        llmMessage.setStream(msg.isStream());
        llmMessage.setParamMap(msg.getParamMap());
        llmMessage.setRepoIdList(msg.getRepoIdList());
        llmMessage.setUseKnowledgeTopK(msg.getUseKnowledgeTopK());

        // 2.执行LLMMessage方法
        Result result = HandlerFactory.runHandler(context, llmMessage);

        // 3.设置回调
        result.setCallback(true);
        return result;
    }

    /**
     * Publishes one answer; a non-OK error code forces the end flag, so the channel is finished
     * right after an error message, after the last streamed chunk, or straight after a
     * non-streamed answer.
     */
    private void pushMessage(APILLMData llmData) {
        // 1.异常判定
        if (!llmData.getErrCode().equals(Errors.OK.getCode())) {
            llmData.setEnd(true);
        }

        // 2.应答消息
        String llmDataStr = JSON.toJSONString(llmData);

        // 3.推送消息
        Context context = FlowCacheData.getContext(llmData.getSessionId());
        // Without a registered SSE handler for the session the JSON is cached instead, so a reader
        // can fetch it by task id and sequence number.
        if (LLMTokenSSEPublisher.has(context.getLlmTokenPushHandler())) {
            // 3.1.推送消息
            LLMTokenSSEPublisher.pub(context.getLlmTokenPushHandler(), llmDataStr);
            // 3.2.判定是否结束
            if (llmData.isEnd() || !llmData.isStream()) {
                LLMTokenSSEPublisher.finish(context.getLlmTokenPushHandler());
            }
        } else {
            // 无推送通道时写入缓存
            String apiKey = GaiCache.buildOpenApiKey(llmData.getTaskId(), llmData.getSeqNo());
            GaiCache.put(apiKey, llmDataStr);
        }
    }
}
