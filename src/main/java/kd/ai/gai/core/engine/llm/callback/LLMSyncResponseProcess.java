/*
 * Turns one complete, non-streamed LLM reply into an LLMResponseData. Text, think and token counts
 * come from an already parsed message, with the counts read from the local cache that the stream
 * processor fills. Otherwise they come from parsing the first raw result through LlmService.
 * History is saved before citation markers are replaced by sup indexes. The reply may then be
 * mapped to prompt output variables, and the token counts are written to the aicc_task record.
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
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.llm.model.LLMResponseData;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.common.llm.marker.processor.MarkerProcessor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * LLM非流式响应处理器
 * 处理非流式LLM返回的完整数据
 */
class LLMSyncResponseProcess {
    private static final Log logger = LogFactory.getLog(LLMSyncResponseProcess.class);

    /**
     * Returns a single response whose message and allMsg both hold the processed reply; the
     * first-token time is set only when seqNo is 0.
     */
    public static LLMResponseData processNonStreamResponse(
            LLMRawMessage result,
            CallbackContext context,
            LlmService helper) {

        int seqNo = result.getStreamSeqNO();

        // 记录首次响应时间
        if (seqNo == 0) {
            long firstTokenTime = System.currentTimeMillis();
            context.getCacheManager().setFirstTokenTime(firstTokenTime);
            logger.info("LLMToken set no stream first token return time:{},taskId:{}", firstTokenTime, context.getTaskId());
        }
        Long promptTokens = null;
        Long completionTokens = null;
        Long totalTokens = null;
        String msg;
        String think;
        // 解析非流式响应
        if (result.isParsedResult()) {
            msg = result.getLlmValue();
            think = result.getLlmThinkValue();

            // On the parsed path the token keys use the message's own id, while the task record
            // below uses the context task id. Any absent key leaves its count null.
            long taskId = result.getId();

            LocalMemoryCache localCache = EngineCache.getLocalCache("LLM_TASK_TOKEN_KEY");
            if (null != localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId)) {
                logger.info("获取可信层getTokens：" + result.getId() + " prompt token消耗：" + localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId));
                promptTokens = (Long)localCache.get("AICC_TASK_PROMPT_TOKENS" + taskId);
            }
            if (null != localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId)) {
                logger.info("获取可信层getTokens：" + taskId + " completion token消耗：" + localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId));
                completionTokens = (Long)localCache.get("AICC_TASK_COMPLETION_TOKENS" + taskId);
            }
            if (null != localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId)) {
                logger.info("获取可信层getTokens" + taskId + " total token消耗：" + localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId));
                totalTokens = (Long)localCache.get("AICC_TASK_TOTAL_TOKENS" + taskId);
            }
        } else {
            // Only the first raw result entry is parsed, and content, think and all three token
            // counts are taken from it.
            ModelResult modelResult = helper.getResult(new ModelResultParam(false, result.getResult().get(0)));
            String llmNumber = helper.getLlm().getNumber();
            logger.info("解析模型{} 返回数据modelResult：{}", llmNumber, JSONObject.toJSONString(modelResult));
            msg = modelResult.getContent();
            think = modelResult.getThink();
            promptTokens = modelResult.getPromptTokens();
            completionTokens = modelResult.getCompletionTokens();
            totalTokens = modelResult.getTotalTokens();
        }

        // 清理换行符
        msg = StrUtils.clearStartNewLine(msg);
        think = StrUtils.clearStartNewLine(think);

        // 保存聊天历史
        ChatHistoryService.save(context.getChatSessionId(), context.getPrompt().getId(),
                Collections.singletonList(new ChatItem(1, msg, think)));

        // 处理知识库引用
        msg = processNonStreamKnowledgeReference(msg, context);

        // 获取知识库引用信息
        List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(
                context.getChatSessionId(), context.getTaskId());

        // 处理JSON输出解析
        Map<String, String> jsonValue = null;
        // Works as at stream end: an empty JSON object puts the whole text under GPT_OUTPUT,
        // otherwise the prompt's output variables are filled from the JSON. A non-empty think adds
        // RESONING_OUTPUT, which the HashMap copy allows on the singletonMap branch.
        if (context.getLlmParsedMessage().isParseOutput()) {
            JSONObject jsonObject = GaiUtils.toJson(msg);
            Map<String, String> outMap = new HashMap<String, String>(jsonObject.isEmpty()
                    ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), msg)
                    : LLMPromptJsonMapUtils.getPromptJsonMap(msg, jsonObject,
                    context.getPrompt().getPromptOutVarList()));
            if (StringUtils.isNotEmpty(think)) {
                outMap.put(OutPreVar.RESONING_OUTPUT.getVar(), think);
            }
            jsonValue = outMap;
        }

        // 构建响应数据
        LLMResponseData responseData = new LLMResponseData(msg, think, true,
                false, seqNo);
        // Delta and full message are the same text, since a non-streamed reply yields exactly one
        // response.
        responseData.setAllMsg(msg);
        responseData.setAllThink(think);
        responseData.setCitationInfos(citationInfos);
        responseData.setJsonValue(jsonValue);
        // Counts stay null when the chosen source did not supply them.
        responseData.setTotalTokens(totalTokens);
        responseData.setPromptTokens(promptTokens);
        responseData.setCompletionTokens(completionTokens);

        logger.info("【非流】响应处理完成: taskId={}, msgLength={}, thinkLength={}, citationCount={}",
                context.getTaskId(),
                msg != null ? msg.length() : 0,
                think != null ? think.length() : 0,
                citationInfos != null ? citationInfos.size() : 0);
        // Loads aicc_task by the context task id and overwrites its three token fields, null
        // values included. The record is saved before the response is returned.
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(context.getTaskId()),
                "aicc_task", "id,prompttokens,completiontokens,totaltokens");
        taskObject.set("prompttokens",promptTokens);
        taskObject.set("completiontokens",completionTokens);
        taskObject.set("totaltokens",totalTokens);
        SaveServiceHelper.update(taskObject);
        return responseData;
    }

    /**
     * 处理非流式知识库引用
     */
    private static String processNonStreamKnowledgeReference(String msg, CallbackContext context) {
        // With no citation chunk ids the marker processor is never used and the text is returned
        // unchanged.
        List<Long> chunkIdList = context.getPrompt().getChunkIdList();
        if (chunkIdList == null || chunkIdList.isEmpty()) {
            return msg;
        }

        StringBuilder output = new StringBuilder();
        MarkerProcessor markerProcessor = context.getMarkerProcessor();
        // The whole reply is processed at once, and lastProcess is appended so anything the
        // processor still holds is drained in the same pass.
        Queue<MarkerContent> contentQueue = markerProcessor.process(msg);
        contentQueue.addAll(markerProcessor.lastProcess());
        while (!contentQueue.isEmpty()) {
            MarkerContent content = contentQueue.poll();
            // Unlike the stream path, marker pieces are not gathered in the cache manager, and
            // each end piece is looked up on its own.
            if (content.isEnd()) {
                //根据引用内容获取Sup索引和知识库引用信息引用
                String markerContent = content.getContent();
                // Pieces flagged as end are replaced in the output by the sup index returned here;
                // every other piece is kept.
                output.append(KnowledgeCitationHelper.getSupKnowledgeIndex(context.getChatSessionId(), context.getTaskId(), chunkIdList, markerContent));
                // Logs the chunk id list once for each end piece.
                logger.info("【非流】使用的知识库块信息：{}。", JSON.toJSON(chunkIdList));
            } else {
                output.append(content.getContent());
            }
        }
        return output.toString();
    }
}
