/*
 * Scores a query against a list of text chunks by sending query/content pairs to a rerank model
 * through the "aicc" syncService, then maps the returned scores back to chunk ids. syncRerank
 * first runs checkParam and stops on any error. It then builds the request and a text-to-id
 * lookup, calls the model, and passes the raw result to getResult. Token counts ride on the last
 * scored chunk, and syncRerank writes them to the task log through the inherited
 * updateLlmTaskToken.
 */
package kd.ai.gai.core.service.rerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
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

public class DouBaoRerankService extends RerankService {

    private Log logger = LogFactory.getLog(DouBaoRerankService.class);
    //输入query最大长度
    private int queryLimit=1600;
    //输入chunk最大个数
    private int chunkListLimit=200;
    //输入chunk最大长度
    private int chunklimit=4096;

    @Override
    public ResultRerank syncRerank(RerankMessage rerankMessage) {
        //待匹配的chunk列表
        List<RerankChunk> rerankChunks =rerankMessage.getChunkList();
        //匹配目标
        String query =rerankMessage.getInputQuery();
        //截取匹配结果条数
        int topN = rerankMessage.getTop_n();

        //1、校验入参
        ErrorCode errorCode = checkParam(rerankChunks,query,topN);
        // Any error from checkParam ends the call here with that code and message, before the
        // model is contacted or any request is built.
        if (errorCode.getCode() != "0") {
            return new ResultRerank(errorCode.getCode(),errorCode.getMessage());
        }
        //2、组装调用模型参数
        List<String> documentList = new ArrayList<>(rerankChunks.size());
        // Each chunk text maps to every chunk id that carries it, in input order, because the
        // model returns scores without ids. Example: chunks 7 and 9 both with text "A" give "A" ->
        // [7, 9].
        Map<String, List<String>> chunkMap = new HashMap<>(rerankChunks.size());
        List<Map<String,String>> dataList = Lists.newArrayListWithExpectedSize(rerankChunks.size());
        for (RerankChunk rerank : rerankChunks) {
            // Each entry is one query/content pair, and the query is repeated for every chunk.
            // getResult assumes the model returns its scores in this same order.
            Map<String,String> dataMap = Maps.newHashMapWithExpectedSize(3);
            String documentText = rerank.getChunk();
            dataMap.put("query",query);
            dataMap.put("content",documentText);
            dataList.add(dataMap);
            // documentList keeps the input order, including duplicate texts, so getResult can pair
            // score i with text i.
            documentList.add(documentText);

            String chunkId = String.valueOf(rerank.getChunkId());
            chunkMap.computeIfAbsent(documentText, k -> new ArrayList<>()).add(chunkId);
        }

        //组装请求参数
        JSONObject modelBody = new JSONObject();
        modelBody.put("datas",dataList);
        // A topN of 0 means no limit is sent and the model decides how many scores to return.
        if (topN != 0) {
            modelBody.put("top_n",topN);
        }
        modelBody.put("include_usage",true);
        //3、调用模型
        String userName = RequestContext.get().getUserName();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        //添加来源编码
        LlmService.addSourceCodeToMap(contextMap);
        logger.info("用户({})开始调用Rerank模型,参数：{}", userName, modelBody);
        long start = System.currentTimeMillis();
        //4、解析调用结果
        Map<String, String> result = (Map<String, String>)
                DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService", new Object[]{
                        contextMap, rerankMessage.getServiceNumber(), modelBody.toJSONString()});
        logger.info("调用Rerank模型同步服务执行结果 {} ，耗时 {}", JSON.toJSON(result), System.currentTimeMillis() - start);
        // Only the "result" string of the service reply is parsed. An empty one makes getResult
        // return null.
        List<RerankChunk> data = getResult(documentList,chunkMap,result.get("result"));
        String taskId = result.get("id");
        //更新token消耗日志
        RerankChunk rerankChunk = (data == null || data.isEmpty()) ? null : data.get(data.size()-1);
        if (null != rerankChunk) {
            updateLlmTaskToken(Long.valueOf(taskId), rerankChunk.getPromptTokens(), rerankChunk.getCompletionTokens(), rerankChunk.getTotalTokens());
        }

        // The error code, message and id come straight from the service reply, so a failed model
        // call still returns a ResultRerank.
        return new ResultRerank(result.get("errorCode"), result.get("message"), data,result.get("id"));
    }

    /**
     * 校验RerankMessage入参
     * @param rerankChunks
     * @param inputQuery
     * @param topN
     * @return
     */
    public ErrorCode checkParam(List<RerankChunk> rerankChunks, String inputQuery,int topN) {
        // Checks run in a fixed order and the first failure wins: null list, empty query, empty
        // list, query length, topN, chunk count, then each chunk. Example: 250 chunks with topN
        // 300 is reported as a topN error before the 200-chunk limit. A topN of 0 or less passes.
        if (rerankChunks == null) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求chunk列表不能为空", "DouBaoRerankService_0",
                    "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        } else if (StringUtils.isEmpty(inputQuery)) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求inputQuery参数不能为空", "DouBaoRerankService_1",
                    "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int chunkListSize = rerankChunks.size();
        if (chunkListSize == 0) {
            String errorMsg = ResManager.loadKDString("百度Reanker模型-请求chunk列表不能为空", "DouBaoRerankService_0",
                    "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        //校验query参数
        int queryLength = inputQuery.length();
        if (queryLength > queryLimit) {
            String errorMsg = ResManager.loadKDString("Reanker模型-query参数长度超出模型本身限制", "DouBaoRerankService_2",
                    "ai-gai-core");
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        if (topN > chunkListSize) {
            String errorMsg = ResManager.loadKDString("Reanker模型-topK值不能超过chunk块数量：[%1$s]", "DouBaoRerankService_3",
                    "ai-gai-core", chunkListSize);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        //校验chunk块数量
        if (chunkListSize > chunkListLimit) {
            String errorMsg = ResManager.loadKDString("Reanker模型-chunk块数量超出模型本身限制块数量：[%1$s]", "DouBaoRerankService_4",
                    "ai-gai-core", chunkListLimit);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        //校验每块chunk不能为空，且长度不能超过chunklimit
        for (RerankChunk rerankChunk : rerankChunks) {
            String chunkStr = rerankChunk.getChunk();
            if (StringUtils.isEmpty(chunkStr)) {
                String errorMsg = ResManager.loadKDString("Reanker模型-每个chunk块都不能为null或者空字符串", "DouBaoRerankService_5",
                        "ai-gai-core");
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
            int chunkLength = chunkStr.length();
            if (chunkLength > chunklimit) {
                String errorMsg = ResManager.loadKDString("Reanker模型-存在chunk块长度超出模型本身限制", "DouBaoRerankService_6",
                        "ai-gai-core");
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
        }
        return Errors.OK;
    }

    /**
     * 解析豆包rerank模型调用成功的返回结果，转换为界面展示需要的数据格式
     * @param documentList  发送给模型的文本块
     * @param chunkMap  <文本块，chunkId> 由于doubao的模型返回结果没有文本块对应的chunkId，此处需要作为参考使用
     * @param modelResult 模型返回的打分结果
     * @return
     */
    @Override
    public List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap, String modelResult){
        List<RerankChunk> resultChunk = new ArrayList<>();
        if (StringUtils.isNotEmpty(modelResult)) {
            JSONObject resultJson = JSON.parseObject(modelResult);
            // The scores sit under data.scores and the total under data.token_usage. The prompt
            // and completion counts are optional and stay null when their keys are absent.
            JSONArray resultArray = resultJson.getJSONObject("data").getJSONArray("scores");
            Long tokenUsage = resultJson.getJSONObject("data").getLong("token_usage");
            Long promptTokens = resultJson.getJSONObject("data").containsKey("prompt_tokens") ? resultJson.getJSONObject("data").getLong("prompt_tokens") : null;
            Long completiontokens = resultJson.getJSONObject("data").containsKey("completion_tokens") ? resultJson.getJSONObject("data").getLong("completion_tokens") : null;
            // With no scores array the method returns null rather than an empty list, and
            // syncRerank then skips the token update.
            if (resultArray == null) {
                return null;
            }
            // Score i is matched to documentList entry i, so the result keeps the request order.
            for (int i=0;i< resultArray.size();i++) {
                Float relevanceScore = resultArray.getFloat(i);
                String document = documentList.get(i);
                List<String> chunkIds = chunkMap.get(document);
                // The chunk is skipped when every id for its text has already been used.
                if (chunkIds.size() == 0) {
                    continue;
                }
                RerankChunk rerankChunk = new RerankChunk();
                rerankChunk.setChunkId(chunkIds.get(0));
                rerankChunk.setChunk(document);
                rerankChunk.setRelevanceScore(relevanceScore);
                // Only the final element carries token counts. Example: with 3 scores, index 2
                // gets total, prompt and completion.
                if (i == resultArray.size() - 1 ) {
                    rerankChunk.setTotalTokens(tokenUsage);
                    rerankChunk.setPromptTokens(promptTokens);
                    rerankChunk.setCompletionTokens(completiontokens);
                }
                resultChunk.add(rerankChunk);

                // Removing the used id lets the next duplicate of the same text take the following
                // id. Example: "A" -> [7, 9] gives 7 first, then 9.
                chunkIds.remove(0);
            }
            return resultChunk;
        }
        // A null or empty model result gives null, not an empty list.
        return null;
    }
}
