/*
 * Handles one streamed LLM chunk per call, building the full reply across calls in the context's
 * cache manager. Token counts from each chunk are kept in a shared local cache under task-id keys.
 * Some empty chunks are dropped, and DeepSeekThinkFormater may reshape or swallow a chunk. Other
 * chunks have citation markers turned into sup indexes and are added to the message and think
 * buffers. A chunk with neither text nor think ends the stream: the marker processor is flushed,
 * history and task info are saved, and the reply may be mapped to output variables.
 */
package kd.ai.gai.core.engine.llm.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.llm.model.LLMResponseData;
import kd.ai.gai.core.engine.llm.model.StreamParseResult;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.common.llm.marker.processor.MarkerProcessor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * LLM流式响应处理器
 * 负责处理流式LLM返回的各种类型数据
 */
public class LLMStreamResponseProcess {
    private static final Log logger = LogFactory.getLog(LLMStreamResponseProcess.class);

    /**
     * Returns null when the chunk is skipped, either as empty or because the think formatter holds
     * it back. Otherwise it returns a per-chunk delta, or the final result once both text and
     * think are null after formatting.
     */
    public static LLMResponseData processStreamResponse(
            LLMRawMessage result,
            CallbackContext context,
            LlmService helper) {

        int seqNo = result.getStreamSeqNO();

        // 解析流式内容
        StreamParseResult parseResult = StreamParseResult.parseStreamContent(result, helper);

        logger.info("processStreamResponse 任务{} 模型 {} 流式返回数据：{}",
                context.getTaskId(), helper.getLlm().getNumber(), JSONObject.toJSONString(parseResult));

        // Token counts go into a process-local cache keyed by prompt, completion or total plus the
        // task id. A later chunk that carries counts overwrites the earlier value, and
        // handleStreamEnd reads back the total as a Long for the end response.
        LocalMemoryCache localCache = EngineCache.getLocalCache("LLM_TASK_TOKEN_KEY");
        if (null != parseResult.getPromptTokens()) {
            localCache.put("AICC_TASK_PROMPT_TOKENS" + context.getTaskId(), parseResult.getPromptTokens());
        }
        if (null != parseResult.getCompletionTokens()) {
            localCache.put("AICC_TASK_COMPLETION_TOKENS" + context.getTaskId(), parseResult.getCompletionTokens());
        }
        if (null != parseResult.getTotalTokens()) {
            localCache.put("AICC_TASK_TOTAL_TOKENS" + context.getTaskId(), parseResult.getTotalTokens());
        }

        logger.info("流式批次：{}, msg:{}, think:{}, searchInfo: {}", seqNo, parseResult.getMsg(),
                parseResult.getThink(), JSON.toJSONString(parseResult.getSearchInfos()));

        // 处理首次响应（包括检索数据）
        if (seqNo == 0) {
            // Runs before the empty check, so the first-token time and search infos are recorded
            // even when chunk 0 itself is skipped afterwards.
            handleFirstStreamResponse(context, parseResult);
        }

        // 检查是否应该跳过空响应
        if (shouldSkipEmptyResponse(parseResult, seqNo, result.getStatus(), context)) {
            return null;
        }

        // 初始化思维链能力标记
        initializeThinkStateIfNeeded(context, parseResult);

        // 处理DeepSeek思维链格式化
        DeepSeekThinkFormater.ProcessResult processResult = DeepSeekThinkFormater.process(parseResult, context);
        // The formatter may hold back a chunk entirely; otherwise its possibly rewritten result
        // replaces parseResult for every step below.
        if (processResult.shouldSkip) {
            return null;
        }
        parseResult = processResult.result;

        // 流式结束处理
        if (parseResult.getMsg() == null && parseResult.getThink() == null) {
            // Only both fields being null ends the stream; empty strings are not null, so a chunk
            // whose text is "" still takes the continue path.
            return handleStreamEnd(context);
        }

        // 正常流式消息处理
        return handleStreamContinue(context, parseResult);
    }

    /**
     * 处理第一次流式响应
     * 记录时间和处理检索信息
     */
    private static void handleFirstStreamResponse(CallbackContext context, StreamParseResult parseResult) {
        long firstTokenTime = System.currentTimeMillis();
        context.getCacheManager().setFirstTokenTime(firstTokenTime);

        // 处理检索信息
        if (parseResult.getSearchInfos() != null) {
            context.getLlmParsedMessage().setSearchInfos(parseResult.getSearchInfos());
        }

        logger.info("首次流式响应处理完成: taskId={}, firstTokenTime={}, hasSearchInfo={}, hasThink={}",
                context.getTaskId(), firstTokenTime,
                parseResult.getSearchInfos() != null,
                StringUtils.isNotEmpty(parseResult.getThink()));
    }

    /**
     * 检查是否应该跳过空响应
     */
    private static boolean shouldSkipEmptyResponse(StreamParseResult parseResult, int seqNo,
                                                   String status, CallbackContext context) {

        // 快速检查非success状态
        if (parseResult.getMsg() != null && parseResult.getMsg().isEmpty() &&
                parseResult.getThink() != null && parseResult.getThink().isEmpty() &&
                !"success".equals(status) && seqNo != 0) {

            // Drops only a chunk whose text and think are both present but empty, that is not the
            // first, and whose status is not "success". Example: seqNo 4, msg "", think "", status
            // "running" gives true; the same chunk with status "success" goes on to the checks
            // below.
            logger.debug("跳过非success状态的空响应: seqNo={}, status={}", seqNo, status);
            return true;
        }

        // 检查缓存中是否有内容
        String msgCached = context.getCacheManager().getStreamMessageBuffer();
        String thinkCached = context.getCacheManager().getStreamThinkBuffer();

        MarkerProcessor markerProcessor4Cache = context.getCacheManager().getMarkerProcessor();
        // 缓存中存在marker处理器时不检测
        if (markerProcessor4Cache != null) {
            // A marker processor in the cache manager means marker text may still be pending, so
            // no chunk is skipped from this point, not even an all-empty one.
            return false;
        }

        // 如果当前和缓存都为空，跳过
        if (StringUtils.isEmpty(parseResult.getMsg()) &&
                StringUtils.isEmpty(parseResult.getThink()) &&
                StringUtils.isEmpty(msgCached) && StringUtils.isEmpty(thinkCached)) {

            // StringUtils.isEmpty treats null as empty, so an end chunk with both fields null is
            // skipped when nothing was buffered earlier, and the call returns null instead of a
            // final response.
            logger.debug("跳过完全空响应: seqNo={}, taskId={}", seqNo, context.getTaskId());
            return true;
        }

        return false;
    }

    /**
     * 初始化思维链能力标记（如果需要）
     */
    private static void initializeThinkStateIfNeeded(CallbackContext context, StreamParseResult parseResult) {
        // The flag lives in the cache manager and is only ever set here. One non-empty think chunk
        // therefore marks the whole task.
        boolean hasThink = context.getCacheManager().hasThinkCapability();

        // 标记思维链能力
        if (!hasThink && StringUtils.isNotEmpty(parseResult.getThink())) {
            context.getCacheManager().markHasThinkCapability();
            logger.debug("检测到思维链内容，已标记任务具有think功能: taskId={}", context.getTaskId());
        }
    }

    /**
     * 处理流式结束
     */
    private static LLMResponseData handleStreamEnd(CallbackContext context) {
        String msgBuffer = context.getCacheManager().getStreamMessageBuffer();
        String allThink = context.getCacheManager().getStreamThinkBuffer();
        String repoBuffer = context.getCacheManager().getStreamRepoBuffer();

        // Any leftover repo buffer is placed after the message buffer; when both are null the
        // combined text is "".
        String allChatMsg = (msgBuffer == null ? "" : msgBuffer) +
                (repoBuffer != null ? repoBuffer : "");

        // 保存AICC任务信息
        saveAiccTaskInfo(context.getTaskId(), allChatMsg, allThink);

        // 保存聊天历史
        if (msgBuffer != null && !msgBuffer.contains("functioncall")) {
            // History is skipped when no text was buffered or when updateMessageBuffer put
            // "functioncall" into the buffer. The saved text and the task info above do not yet
            // include the marker tail flushed below.
            ChatHistoryService.save(context.getChatSessionId(), context.getPrompt().getId(),
                    Collections.singletonList(new ChatItem(1, allChatMsg, allThink)));
        }

        logger.debug("LLMToken stream end before knowledge, allChatMsg:{}, seqNo:{}", allChatMsg, context.getLlmParsedMessage().getSeqNo());
        // 处理知识库引用
        StringBuilder finalMsg = new StringBuilder();
        // Flushes what the marker processor still holds. Plain text and the sup indexes of
        // completed markers are written into finalMsg, which becomes both the end response's own
        // text and the tail of allChatMsg.
        List<KnowledgeCitationData> citationInfos = getKnowledgeCitationDataForMarker(context, finalMsg);
        logger.debug("LLMToken stream end after knowledge, finalMsg:{}, seqNo:{}", finalMsg, context.getLlmParsedMessage().getSeqNo());

        allChatMsg += finalMsg.toString();

        // 处理JSON输出解析
        Map<String, String> jsonValue = null;
        if (context.getLlmParsedMessage().isParseOutput()) {
            // If the reply parses to an empty JSON object, the raw text goes out under GPT_OUTPUT;
            // otherwise LLMPromptJsonMapUtils maps it to the prompt's output variables. The result
            // is copied into a HashMap so the RESONING_OUTPUT put also works on the singletonMap
            // branch.
            JSONObject jsonObject = GaiUtils.toJson(allChatMsg);
            Map<String, String> outMap = new HashMap<String, String>(jsonObject.isEmpty()
                    ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), allChatMsg) :
                    LLMPromptJsonMapUtils.getPromptJsonMap(allChatMsg, jsonObject, context.getPrompt().getPromptOutVarList()));
            if (StringUtils.isNotEmpty(allThink)) {
                outMap.put(OutPreVar.RESONING_OUTPUT.getVar(), allThink);
            }
            jsonValue = outMap;
        }

        // 构建响应数据
        LLMResponseData responseData = new LLMResponseData(finalMsg.toString(), null, true, true,
                context.getLlmParsedMessage().getSeqNo());
        LocalMemoryCache localCache = EngineCache.getLocalCache("LLM_TASK_TOKEN_KEY");
        if (null != localCache.get("AICC_TASK_TOTAL_TOKENS" + context.getTaskId())) {
            // The total comes from the last chunk that reported one; prompt and completion counts
            // are not copied onto the end response.
            responseData.setTotalTokens((Long)localCache.get("AICC_TASK_TOTAL_TOKENS" + context.getTaskId()));
        }
        responseData.setAllMsg(allChatMsg);
        responseData.setAllThink(allThink);
        responseData.setCitationInfos(citationInfos);
        responseData.setJsonValue(jsonValue);

        return responseData;
    }


    //使用marker模式获取知识库引用信息
    private static List<KnowledgeCitationData> getKnowledgeCitationDataForMarker(CallbackContext context, StringBuilder finalMsg) {
        // Drains the context's marker processor with lastProcess. Pieces without a marker are
        // plain text. Marker pieces are gathered in the cache manager until a piece flagged as
        // end, and only then does the gathered text become a sup index, so a marker split across
        // chunks is resolved once.
        MarkerProcessor markerProcessor = context.getMarkerProcessor();
        Queue<MarkerContent> contentQueue = markerProcessor.lastProcess();
        while (!contentQueue.isEmpty()) {
            MarkerContent content = contentQueue.poll();
            if (content.getMarker() == null) {
                finalMsg.append(content.getContent());
            } else {
                String markerContent = content.getContent();
                context.getCacheManager().updateMarkerContent(markerContent);
                if (content.isEnd()) {
                    //根据引用内容获取Sup索引和知识库引用信息引用
                    String currentMarkContent = context.getCacheManager().getMarkerContent();
                    // Cleared before the lookup so the next marker starts from empty text; blank
                    // gathered text adds nothing to the output.
                    context.getCacheManager().clearMarkerContent();
                    if (StringUtils.isNotBlank(currentMarkContent)) {
                        String supContent = KnowledgeCitationHelper.getSupKnowledgeIndex(context.getChatSessionId(), context.getTaskId(),
                                context.getPrompt().getChunkIdList(), currentMarkContent);
                        finalMsg.append(supContent);
                    }
                }
            }
        }
        // Citation info is read after every sup lookup of this flush. The processor and any
        // partial marker text are then cleared from the cache manager.
        List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(context.getChatSessionId(), context.getTaskId());
        context.getCacheManager().clearMarkerProcessor();
        context.getCacheManager().clearMarkerContent();
        return citationInfos;
    }


    /**
     * 处理流式继续
     */
    private static LLMResponseData handleStreamContinue(CallbackContext context, StreamParseResult parseResult) {
        String msg = parseResult.getMsg();
        String think = parseResult.getThink();

        logger.debug("LLMToken stream continue before knowledge, msg:{}, think:{}, taskId:{}, seqNo:{}", msg, think, context.getTaskId(), context.getLlmParsedMessage().getSeqNo());
        //根据chunkList获取占位符&Sup索引
        msg = processKnowledgeReferenceForMarker(msg, context);
        logger.debug("LLMToken stream continue after knowledge, msg:{}, think:{}, taskId:{}, seqNo:{}", msg, think, context.getTaskId(), context.getLlmParsedMessage().getSeqNo());
        // 更新缓存并构建响应
        context.getCacheManager().updateStreamThinkBuffer(think);
        updateMessageBuffer(msg, context);

        // Each continue response carries just this chunk's delta, plus its search infos and token
        // counts.
        LLMResponseData responseData = new LLMResponseData(msg, think, false, true,
                context.getLlmParsedMessage().getSeqNo());
        responseData.setSearchInfos(parseResult.getSearchInfos());

        responseData.setPromptTokens(parseResult.getPromptTokens());
        responseData.setCompletionTokens(parseResult.getCompletionTokens());
        responseData.setTotalTokens(parseResult.getTotalTokens());

        return responseData;
    }

    //获取占位符引用
    private static String processKnowledgeReferenceForMarker(String msg, CallbackContext context) {

        List<Long> chunkIdList = context.getPrompt().getChunkIdList();
        // Without citation chunk ids, or with empty text, the marker processor is not fed and the
        // text passes through unchanged.
        if (CollectionUtils.isEmpty(chunkIdList) || StringUtils.isEmpty(msg)) {
            return msg;
        }
        StringBuilder output = new StringBuilder();
        MarkerProcessor markerProcessor = context.getMarkerProcessor();
        Queue<MarkerContent> contentQueue;
        // The process call is serialized on the shared processor instance; the returned queue is
        // drained outside the lock.
        synchronized (markerProcessor) {
            contentQueue = markerProcessor.process(msg);
        }
        while (!contentQueue.isEmpty()) {
            MarkerContent content = contentQueue.poll();
            if (content.getMarker() == null) {
                output.append(content.getContent());
            } else {
                String markerContent = content.getContent();
                // Marker text is gathered in the cache manager across calls. When a piece is
                // flagged as end, the gathered text becomes a sup index and the marker text itself
                // stays out of the output. Example: a marker opened in one chunk and closed in the
                // next adds nothing for its first part, and its sup index appears in the second
                // chunk's output.
                context.getCacheManager().updateMarkerContent(markerContent);
                if (content.isEnd()) {
                    //根据引用内容获取Sup索引和知识库引用信息引用
                    String currentMarkContent = context.getCacheManager().getMarkerContent();
                    context.getCacheManager().clearMarkerContent();
                    if (StringUtils.isNotBlank(currentMarkContent)) {
                        String supContent = KnowledgeCitationHelper.getSupKnowledgeIndex(context.getChatSessionId(), context.getTaskId(),
                                chunkIdList, currentMarkContent);
                        output.append(supContent);
                    }
                }
            }
        }
        return output.toString();
    }

    /**
     * 处理知识库引用
     */
    private static String processKnowledgeReference(String msg, CallbackContext context) {
        List<Long> chunkIdList = context.getPrompt().getChunkIdList();
        if (chunkIdList == null || chunkIdList.isEmpty()) {
            return msg;
        }

        String streamRepoBuffer = context.getCacheManager().getStreamRepoBuffer();
        if (StringUtils.isNotEmpty(streamRepoBuffer)) {
            if (msg != null && !msg.contains("########")) {
                // 没有找到独立引用标记，继续缓存
                context.getCacheManager().updateStreamRepoBuffer(msg);
                return null; // 跳过本次处理
            }

            // 找到了引用标记，组装完整内容
            String combinedContent = streamRepoBuffer + msg;
            String processedMsg = KnowledgeCitationHelper.getSupKnowledgeIndex(
                    context.getChatSessionId(), context.getTaskId(), chunkIdList, combinedContent);

            context.getCacheManager().clearStreamRepoBuffer();
            return processedMsg;
        } else {
            if (msg != null && msg.contains("########")) {
                // 当前消息包含引用标记，开始缓存
                context.getCacheManager().updateStreamRepoBuffer(msg);
                return null;
            }
            return msg;
        }
    }

    /**
     * 更新消息缓冲区
     */
    private static void updateMessageBuffer(String msg, CallbackContext context) {
        if (msg == null) {
            return;
        }

        // Any function or tool call token replaces the whole buffer with "functioncall" and writes
        // the same value to the app cache under streamBuffer plus the task id. handleStreamEnd
        // then skips the history save while the buffer contains that word.
        if (msg.contains("function.name") || msg.contains("function.arguments") ||
                msg.contains("function_call") || msg.contains("tool_call")) {
            logger.info("updateMessageBuffer function call:" + msg);
            context.getAppCache().put("streamBuffer" + context.getTaskId(), "functioncall");
            context.getCacheManager().setStreamMessageBuffer("functioncall");
        } else {
            context.getCacheManager().updateStreamMessageBuffer(msg);
        }
    }


    /**
     * 保存AICC任务信息
     */
    public static void saveAiccTaskInfo(String taskId, String msg, String think) {
        // Errors are logged and swallowed, so a failed trace save does not stop the end response
        // from being built.
        try {
            Map<Object, Object> map = new HashMap<>(2);
            map.put("msg", msg);
            map.put("think", think);
            TraceUtil.saveTaskFormatContent(taskId, JSON.toJSONString(map));
        } catch (Exception e) {
            logger.error("saveAiccTaskInfo error", e);
        }
    }
}
