/*
 * Runs a prompt against a language model for an engine message, either synchronously, returning
 * the answer in the result data, or asynchronously, returning only a task id. process resolves the
 * prompt and checks vision support and licences. It then decrypts the prompt, gathers history and
 * branches on message.isSync(). The asynchronous branch puts the callback message, model number,
 * masking context and prompt into local caches keyed by the task id. Both branches write chat
 * history and trace logs and append the LLM parameters to the current thread's round context;
 * callback hands raw model output to LLMCallbackProcessor.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.llm.callback.LLMCallbackProcessor;
import kd.ai.gai.core.engine.llm.callback.LLMPromptJsonMapUtils;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.VLMessageUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class LLMHandler implements IMessageHandler<LLMMessage>, IActionCallBack<LLMRawMessage> {

    private static final Log logger = LogFactory.getLog(LLMHandler.class);

    private static final String STOP_RESULT_KEY_MESSAGESENDED = "stop_result_messagesended";

    @Override
    public void callback(LLMRawMessage result) {
        // All handling of the raw model message is delegated; this handler keeps no state of its
        // own between process and callback.
        LLMCallbackProcessor.process(result);
    }

    // 检测当前模型是否支持视觉理解
    private void checkVisionEnable(LLMMessage message) {
        // Messages without images return here, so text-only requests never read the model service
        // list.
        if (message == null || message.getImages() == null || message.getImages().size() <= 0) {
            return;
        }
        Prompt prompt = message.getPrompt();
        if (prompt == null) {
            return;
        }
        // The prompt's service number is matched against each service entry's "number"; when no
        // entry matches, the check passes silently.
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        Optional<Map<String, Object>> objectMap =
            serviceList.stream().filter(s -> prompt.getServiceNumber().equals(s.get("number"))).findFirst();
        if (objectMap.isPresent()) {
            String tag = (String)objectMap.get().get("servicetag");
            // Vision is treated as enabled when the service tag contains "D": a tag of "AD"
            // passes, while a tag of "A" throws the business exception below.
            boolean isVisionSupported = tag.contains("D");
            if (!isVisionSupported) {
                throw new KDBizException(ResManager.loadKDString(
                    "当前模型不支持视觉理解输入，请与模型厂商确认该模型是否具备此能力，若具备请前往 “配置中心-模型服务” 找到该模型开启 “图片理解” 功能", "LLMHandler_1001",
                    "ai-gai-core"));
            }
        }
    }

    @Override
    public Result process(Context context, LLMMessage message) {
        logger.info("gai耗时记录 1.process,chatsessionid:{}，roundid:{} ", context.getChatSessionId(),
            context.getRoundId());

        // The check reads the message's own prompt, so it runs before any prompt is loaded by id;
        // a message carrying only a prompt id returns from the check at the null-prompt test.
        checkVisionEnable(message);
        String chatSessionId = context.getChatSessionId();
        Prompt prompt = message.getPrompt();
        Result result = new Result();
        // Without an attached prompt object the prompt is loaded by id, and its promptType is
        // forced to 0 further down.
        if (message.getPrompt() == null) {
            long promptId = message.getPromptId();
            prompt = PromptService.getById(promptId);
            if (message.getRepoIdList() != null && !message.getRepoIdList().isEmpty()) {
                // Merging goes through a HashSet, so duplicates collapse and order is not kept:
                // message ids [1, 2] with prompt ids [2, 3] give the three ids 1, 2 and 3.
                Set<Long> allRepoSet = new HashSet<>(message.getRepoIdList());
                if (prompt.getRepoIds() != null) {
                    allRepoSet.addAll(prompt.getRepoIds());
                }
                logger.info("合并知识库，原来：{}，传递{},结果{}", prompt.getRepoIds(), message.getRepoIdList(), allRepoSet);
                prompt.setRepoIds(new ArrayList<>(allRepoSet));
            }

            prompt.setPromptType(0);
        }
        // The prompt licence is always checked here, and the knowledge-retrieval licence only when
        // the prompt has repository ids. A failure returns a result holding just the error code,
        // before any model call or history write.
        if (Context.needCheckLicense(context)) {
            try {
                GPTLicenseHelper.checkLic("gai_prompt", prompt.getId());
                if (prompt.getRepoIds() != null && prompt.getRepoIds().size() > 0) {
                    GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
                }
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                result.setErrorCode(e.getErrorCode());
                return result;
            }
        }

        RequestContext requestContext = RequestContext.get();
        IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(requestContext.getTraceId()));

        // The source code is written only when this trace has none yet, so the first handler in a
        // request decides it, e.g. "PROMPT_42" for prompt id 42.
        if (StringUtils.isEmpty(sourceCache.get("sourceCode", String.class))) {
            sourceCache.put("sourceCode", "PROMPT_" + prompt.getId());
        }
        logger.info("llmHandler trace:{} ,", requestContext.getTraceId());

        Decrypt.decrypt(prompt);

        List<UserHistoryMessage> history;
        // History passed in with the message takes precedence; otherwise it is read from chat
        // history, limited by the prompt's remembercount.
        if (message.getHistory() != null) {
            history = message.getHistory();
        } else {
            history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), prompt.getId());
        }
        boolean sync = message.isSync();
        long start = System.currentTimeMillis();
        long traceId = TraceUtil.buildTraceId(context, message);
        Result2User result2User;
        if (sync) { // 同步
            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            long flowId = 0;
            int nodeId = 0;
            // Without a callback message, the flow and node ids sent to the model service stay 0.
            if (callbackMessage != null) {
                flowId = callbackMessage.getFlowId();
                nodeId = callbackMessage.getNodeId();
            }
            result2User = LlmService.syncGpt(prompt, message.getParamMap(), history, message.getUserInput(),
                chatSessionId, traceId, message.getUseKnowledgeTopK(), flowId, nodeId, message.getImages());
            // When the service reports no start time (0), the handler's own start time is used, so
            // the logged duration still covers the call.
            long startLlm = result2User.getStartLlm() == 0 ? start : result2User.getStartLlm();
            long end = System.currentTimeMillis();
            String think = result2User.getThink();
            String content = result2User.getContent();

            Long promptTokens = result2User.getPromptTokens();
            Long completionTokens = result2User.getCompletionTokens();
            Long totalTokens = result2User.getTotalTokens();
            // 保存消息到历史
            ChatHistoryService.save(chatSessionId, prompt.getId(),
                Collections.singletonList(new ChatItem(0, VLMessageUtils.getUserInput(message))));
            // The answer is stored as item type 1 with its think text, right after the user's type
            // 0 item. It is stored before citation indexes are replaced below, so history keeps
            // the raw content while llmValue carries the replaced text.
            ChatHistoryService.save(chatSessionId, prompt.getId(),
                Collections.singletonList(new ChatItem(1, content, think)));
            String taskId = result2User.getTaskId();
            content = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, prompt.getChunkIdList(),
                content); // 正文序号替换

            List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
            List<APIReferenceData> apiReferenceData =
                KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);

            Map<String, String> data = new HashMap<>(2);
            data.put("taskId", taskId);
            data.put("think", think);
            data.put("llmValue", content);

            // String.valueOf on a null Long yields the text "null", so missing token counts come
            // through as "null" rather than being left out.
            data.put("promptTokens", String.valueOf(promptTokens));
            data.put("completionTokens", String.valueOf(completionTokens));
            data.put("totalTokens", String.valueOf(totalTokens));
            data.put("referenceInfos", SerializationUtils.toJsonString(apiReferenceData));

            // Structured output is produced only when the callback message asks for it. If the
            // JSON parsed from the content is empty, the whole content goes under the GPT output
            // variable; otherwise fields are mapped through the prompt's output variable list.
            if (message.getCallbackMessage() != null && message.getCallbackMessage().isParseOutput()) {
                JSONObject jsonObject = GaiUtils.toJson(content);
                Map<String, String> outMap =
                    jsonObject.isEmpty() ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), content)
                        : LLMPromptJsonMapUtils.getPromptJsonMap(content, jsonObject, prompt.getPromptOutVarList());
                data.put("jsonValue", SerializationUtils.toJsonString(outMap));
            }
            data.put("citationInfos", SerializationUtils.toJsonString(citationInfos));
            // The searchInfos key is added only for a non-empty search list, so its absence means
            // no search results.
            if (result2User.getSearchInfoList() != null && !result2User.getSearchInfoList().isEmpty()) {
                data.put("searchInfos", SerializationUtils.toJsonString(result2User.getSearchInfoList()));
            }
            result.setData(data);
            // 用户输入、何时调用、何时返回，写日志
            TraceUtil.saveSyncLLMLog(result2User.getTaskId(), context, message, content, think, prompt, traceId,
                startLlm, end, result2User.getCode());
        } else { // 异步
            // In this branch the model answer arrives later, through callback, and only the task
            // id is returned now.
            result2User = LlmService.doAsyncGpt(message.isStream(), prompt, message.getParamMap(), history,
                message.getUserInput(), chatSessionId, message.getCallbackMessage(), traceId,
                message.getUseKnowledgeTopK(), message.getImages());
            String taskId = result2User.getTaskId();
            long startLlm = result2User.getStartLlm();
            logger.info("LLMToken 开始调用LLM时间：{},traceId:{},taskId:{}", startLlm, traceId, taskId);
            TraceUtil.endLLMLog(taskId, traceId, startLlm);

            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            // The asynchronous path dereferences the callback message here, so it requires one; a
            // null callback message throws a NullPointerException.
            callbackMessage.setChatSessionId(chatSessionId);
            LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);

            // The serialized callback message and the model number go into the task's local cache
            // under keys suffixed with the task id.
            taskCache.put("llmTask" + taskId, JsonUtil.messageToJson(callbackMessage));
            taskCache.put("MsgSplit.LLM" + taskId, prompt.getLlm().getNumber()); // 需是编码
            logger.info("GAI 异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(callbackMessage));
            // The prompt itself goes into the session's local cache rather than the task's, keyed
            // by "prompt" plus the task id.
            EngineCache.getLocalCache(chatSessionId).put("prompt" + taskId, prompt);
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            if (llmParsedMessage instanceof AgentCallBackMessage) {
                AgentCallBackMessage agentCallBackMessage = (AgentCallBackMessage)llmParsedMessage;
                AgentMessage agentMessage = agentCallBackMessage.getAgentMessage();
                String roleMode = agentMessage.getAgent().getRoleMode();
                // For function-call agents, input that starts with "functioncall" is stored as a
                // type 2 item; every other input is stored as a type 0 user item.
                if (roleMode.equals(RoleModeEnum.FUNCTIONCALL.getId())
                    && agentMessage.getUserInput().startsWith("functioncall")) {
                    ChatHistoryService.save(chatSessionId, prompt.getId(),
                        Collections.singletonList(new ChatItem(2, agentMessage.getUserInput())));
                } else {
                    ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(
                        0, VLMessageUtils.getUserInput(message)))); // 记录到历史消息
                }
                // The mask flag is set for every function-call agent, whatever its input starts
                // with.
                if (roleMode.equals(RoleModeEnum.FUNCTIONCALL.getId())) {
                    taskCache.put("function_call_mask", true);
                }
            } else {
                ChatHistoryService.save(chatSessionId, prompt.getId(),
                    Collections.singletonList(new ChatItem(0, VLMessageUtils.getUserInput(message))));// 记录到历史消息
            }
            TrustLayerContext trustLayerContext = result2User.getTrustLayerContext();
            // The masking context and the split flag are cached only when at least one masking
            // entry exists.
            if (trustLayerContext != null && trustLayerContext.getMaskingInfoList() != null
                && !trustLayerContext.getMaskingInfoList().isEmpty()) { // 脱敏上下文交给信息回调去处理
                taskCache.put("TrustLayer.MaskingContext" + taskId, JSON.toJSONString(trustLayerContext));
                taskCache.put("MsgSplit.Enable" + taskId, "true");
            }
            // Unlike the other entries, this key carries no task id suffix.
            taskCache.put("TrustLayer.SensitiveCheck.Enable", String.valueOf(SensitiveCheckService.isNeedCheck()));
            // The parameter string is passed through encryptPrompt before it goes into the prompt
            // log.
            String llmParamString = LlmService.encryptPrompt(prompt, result2User.getLlmParamString());

            List<Chunk> chunkList = result2User.getChunkList();
            long beforeChunk = result2User.getBeforeChunk();
            long endChunk = result2User.getEndChunk();
            // Retrieved chunks are logged as JSON together with the retrieval start and end times.
            VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, message.getUserInput(), JSON.toJSONString(chunkList), callbackMessage, prompt, beforeChunk, endChunk);
            vectorRetrieverLog.setTaskId(taskId);
            long startPrompt = result2User.getStartPrompt();
            long endPrompt = result2User.getEndPrompt();
            PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, prompt.getServiceNumber(), JSON.toJSONString(chunkList), llmParamString,callbackMessage, prompt,
                startPrompt, endPrompt);
            TrustLayerLog trustLayerLog =
                new TrustLayerLog(chatSessionId, traceId, message.getUserInput(), prompt, callbackMessage.getFlowId(), callbackMessage.getNodeId());
            trustLayerLog.setTaskId(taskId);
            trustLayerLog.setStart(result2User.getStartTrust());
            trustLayerLog.setEnd(result2User.getEndTrust());
            trustLayerLog.setErrorCode(result2User.getCode());
            trustLayerLog.setErrorMsg(result2User.getErrMsg());
            // The retrieval, prompt and trust-layer step logs are saved together in one call.
            TraceUtil.saveTraceStepsLog(chatSessionId, traceId, vectorRetrieverLog, promptLog, trustLayerLog);

            // Only the task id is set in this branch; the result carries no data map.
            result.setTaskId(taskId);
        }
        // Both branches copy the service's code and message into the result's error code, whatever
        // that code is.
        result.setErrorCode(new ErrorCode(result2User.getCode(), result2User.getErrMsg()));

        // 轮次上下文增加LLM节点数据
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        // Nothing is appended when no round context is bound to the thread or its current node id
        // is blank. The unencrypted parameter string is stored here, not the encrypted one from
        // the prompt log.
        roundContextOptional.ifPresent(roundContext -> {
            String currentNodeId = roundContext.getCurrentNodeId();
            if (StringUtils.isBlank(currentNodeId)) {
                return;
            }
            RoundNodeLLMData nodeLLMData =
                RoundNodeLLMData.createLLMData(currentNodeId, roundContext.getCurrentExecutionId(),
                    result2User.getLlmParamString(), message.getUserInput());
            roundContext.appendLLMData(nodeLLMData);
        });
        logger.info("gai耗时记录 2.process done ");
        return result;
    }
}
