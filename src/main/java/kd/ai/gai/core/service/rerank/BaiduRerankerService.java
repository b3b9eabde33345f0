/*
 * Reranks text chunks against a query by calling a model through the ai/aicc AiccService
 * syncService dispatch. syncRerank validates the inputs with checkParam and sends the query with
 * the chunk texts. getResult then maps each ranked document text back to a chunk id, and the token
 * usage is recorded on the task. Identical chunk texts are tracked as a list of ids per text, so
 * each repeat in the result takes the next unused id.
 */
package kd.ai.gai.core.service.rerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class BaiduRerankerService extends RerankService {

    private Log logger = LogFactory.getLog(BaiduRerankerService.class);

    /**
     * Maximum query length, in characters, that checkParam accepts.
     */
    private int queryLimit = 1600;

    /**
     * Maximum number of chunks accepted in one request.
     */
    private int chunkListLimit = 200;

    /**
     * Maximum length of a single chunk text, in characters.
     */
    private int chunklimit = 4096;

    /**
     * On failed validation, returns a result with only the check's code and message; otherwise
     * returns the service's errorCode, message, ranked chunks and task id.
     */
    @Override
    public ResultRerank syncRerank(RerankMessage rerankMessage) {
        JSONObject modelBody = new JSONObject();
        List<RerankChunk> rerankChunks = rerankMessage.getChunkList();
        String query = rerankMessage.getInputQuery();
        int topN = rerankMessage.getTop_n();
        //校验参数

        ErrorCode errorCode = checkParam(rerankChunks, query, topN);
        if (errorCode.getCode() != "0") {
            return new ResultRerank(errorCode.getCode(), errorCode.getMessage());
        }

        //校验完成后，获取重排参数，单独提供documentList
        List<String> documentList = new ArrayList<>(rerankChunks.size());
        // Maps each chunk text to the ids of every chunk with that text, in input order; e.g.
        // chunks 7 and 9 that both read "A" give "A" -> [7, 9], and getResult hands out 7, then 9.
        Map<String, List<String>> chunkMap = new HashMap<>(rerankChunks.size());
        for (RerankChunk rerank : rerankChunks) {
            String documentText = rerank.getChunk();
            String chunkId = String.valueOf(rerank.getChunkId());
            documentList.add(documentText);
            // 处理chunkMap的逻辑
            chunkMap.computeIfAbsent(documentText, k -> new ArrayList<>()).add(chunkId);
        }

        modelBody.put("query", query);
        modelBody.put("documents", documentList);
        // A topN of 0 leaves top_n out of the request body.
        if (topN != 0) {
            modelBody.put("top_n", topN);
        }

        String userName = RequestContext.get().getUserName();
        Map<String, String> contextMap = new HashMap<>();
        // The call is non-streaming; the returned map is read for result, id, errorCode and
        // message.
        contextMap.put("stream", "false");
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Rerank模型,参数：{}", userName, modelBody);
        long start = System.currentTimeMillis();
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService",
                new Object[]{contextMap, rerankMessage.getServiceNumber(), modelBody.toJSONString()});
        logger.info("调用Rerank模型同步服务执行结果 {} ，耗时 {}", JSON.toJSON(result), System.currentTimeMillis() - start);
        List<RerankChunk> data = getResult(documentList, chunkMap, result.get("result"));
        String taskId = result.get("id");
        // 最后一个元素携带计费信息
        RerankChunk rerankChunk = (data == null || data.isEmpty()) ? null : data.get(data.size() - 1);
        if (null != rerankChunk) {
            // taskId must be a numeric string here, or Long.valueOf throws.
            this.updateLlmTaskToken(Long.valueOf(taskId), rerankChunk.getPromptTokens()
                    , rerankChunk.getCompletionTokens(), rerankChunk.getTotalTokens());
        }
        return new ResultRerank(result.get("errorCode"), result.get("message"), data, taskId);

    }

    /**
     * Checks run in a fixed order and return the first failure: null list, empty query, empty
     * list, query over queryLimit, topN over the chunk count, list over chunkListLimit, then each
     * chunk for empty text or length over chunklimit. For example, 250 chunks with topN 300 fail
     * on topN before the 200-chunk limit is reached.
     */
    public ErrorCode checkParam(List<RerankChunk> rerankChunks, String inputQuery, int topN) {
        // 1.校验重排输入参数
        if (rerankChunks == null) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求chunk列表不能为空",
                    "BaiduRerankerService_0", "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (StringUtils.isEmpty(inputQuery)) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求inputQuery参数不能为空",
                    "BaiduRerankerService_1", "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int chunkListSize = rerankChunks.size();
        if (chunkListSize == 0) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求chunk列表不能为空",
                    "BaiduRerankerService_0", "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // 校验模型限制条件
        int queryLength = inputQuery.length();
        if (queryLength > queryLimit) {
            String errorMsg = ResManager.loadKDString("Reanker模型-query参数长度超出模型本身限制",
                    "BaiduRerankerService_2", "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (topN > rerankChunks.size()) {
            String errorMsg = String.format(
                    ResManager.loadKDString("Reanker模型-topK值不能超过chunk块数量：[%s]",
                            "BaiduRerankerService_3", "ai-gai-core"), chunkListSize);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (chunkListSize > chunkListLimit) {
            String errorMsg = String.format(
                    ResManager.loadKDString("Reanker模型-chunk块数量超出模型本身限制块数量：[%s]",
                            "BaiduRerankerService_4", "ai-gai-core"), chunkListLimit);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        for (RerankChunk rerankChunk : rerankChunks) {
            String chunkStr = rerankChunk.getChunk();
            if (StringUtils.isEmpty(chunkStr)) {
                String errorMsg = ResManager.loadKDString("Reanker模型-每个chunk块都不能为null或者空字符串",
                        "BaiduRerankerService_5", "ai-gai-core");
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
            int chunkLength = chunkStr.length();
            if (chunkLength > chunklimit) {
                String errorMsg = ResManager.loadKDString("Reanker模型-存在chunk块长度超出模型本身限制",
                        "BaiduRerankerService_6", "ai-gai-core");
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
        }
        return Errors.OK;
    }

    /**
     * Parses the service JSON: each item in results gives document and relevance_score, and usage
     * gives total_tokens plus the optional prompt_tokens and completion_tokens. Returns null for
     * an empty result string or a missing results array.
     */
    @Override
    public List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap, String modelResult) {
        List<RerankChunk> resultChunk = new ArrayList<>();
        if (StringUtils.isNotEmpty(modelResult)) {
            JSONObject resultJson = JSON.parseObject(modelResult);
            JSONArray resultArray = resultJson.getJSONArray("results");
            // The usage object must be present, since it is dereferenced directly.
            Long totalTokens = resultJson.getJSONObject("usage").getLong("total_tokens");
            Long promptTokens = resultJson.getJSONObject("usage").containsKey("prompt_tokens") ? resultJson.getJSONObject("usage").getLong("prompt_tokens") : null;
            Long completiontokens = resultJson.getJSONObject("usage").containsKey("completion_tokens") ? resultJson.getJSONObject("usage").getLong("completion_tokens") : null;
            if (resultArray == null) {
                return null;
            }
            for (Iterator iterator = resultArray.iterator(); iterator.hasNext(); ) {
                JSONObject iterJson = (JSONObject) iterator.next();
                String document = iterJson.getString("document");
                Float relevanceScore = iterJson.getFloat("relevance_score");
                // The returned document text is the key back into chunkMap. The first unused id is
                // taken and then removed, so a text repeated in the results maps to a different
                // chunk each time. Once its list is empty, further repeats are skipped.
                List<String> chunkIds = chunkMap.get(document);
                if (chunkIds.size() == 0) {
                    continue;
                }
                RerankChunk rerankChunk = new RerankChunk();
                rerankChunk.setChunkId(chunkIds.get(0));
                rerankChunk.setChunk(document);
                rerankChunk.setRelevanceScore(relevanceScore);
                //计费信息
                if (!iterator.hasNext()) {
                    rerankChunk.setTotalTokens(totalTokens);
                    rerankChunk.setPromptTokens(promptTokens);
                    rerankChunk.setCompletionTokens(completiontokens);
                }
                resultChunk.add(rerankChunk);
                chunkIds.remove(0);
            }
            return resultChunk;
        }
        return null;
    }
}
