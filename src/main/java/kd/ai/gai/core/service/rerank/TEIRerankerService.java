/*
 * Reranks a query's text chunks through a model service reached by a platform dispatch call, then
 * maps the scored reply back to the caller's chunk ids. syncRerank first runs checkParam and
 * returns that error unchanged when its code is not "0". Otherwise it builds a body of the query
 * and all chunk texts in request order, dispatches it, and passes the reply's "result" string to
 * getResult. getResult needs the same documentList and chunkMap that syncRerank built, because the
 * reply names each chunk by its position in texts. Before any parsing, resultValidate decides
 * whether the reply is a usable array.
 */
package kd.ai.gai.core.service.rerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: Rerank+TEI 模型对接类
 *
 */
public class TEIRerankerService extends RerankService {

    private final static Log logger = LogFactory.getLog(TEIRerankerService.class);

    /**
     * Upper bound on the query length, counted in Java chars; a 1601-char query fails checkParam.
     */
    private final int queryLimit = 1600;

    /**
     * The most chunks one request may carry; checkParam tests this only after the topN bounds.
     */
    private final int chunkListLimit = 200;

    /**
     * Upper bound on each chunk's length in chars, tested chunk by chunk in checkParam.
     */
    private final int chunkLimit = 4096;

    /**
     * description: 调用Rerank模型服务获取重排序结果方法
     * @param   rerankMessage
     * @return  ResultRerank
     */
    @Override
    public ResultRerank syncRerank(RerankMessage rerankMessage) {

        JSONObject modelBody = new JSONObject();

        List<RerankChunk> rerankChunks = rerankMessage.getChunkList();

        String query = rerankMessage.getInputQuery();

        int topN = rerankMessage.getTop_n();

        // 参数校验
        ErrorCode errorCode = checkParam(rerankChunks, query, topN);

        // Any code other than "0" counts as a failure and is returned with its message, so no
        // model call is made.
        if ( !Objects.equals(errorCode.getCode(),"0") ){
            return new ResultRerank(errorCode.getCode(),errorCode.getMessage());
        }

        // 拼装RerankResult返回对象所需的参数
        List<String> documentList = new ArrayList<>(rerankChunks.size());

        // 定义一个map，key是chunk本身，value是chunk对应的chunkId值，为了防止List不同的chunk值一样
        Map<String, List<String>> chunkMap = new HashMap<>(rerankChunks.size());

        // Texts go into documentList in request order, so index i in the reply points back to
        // chunk i. Identical texts share one chunkMap entry, and their ids queue in the same order
        // they arrived.
        for (RerankChunk rerank : rerankChunks) {
            String documentText = rerank.getChunk();
            String chunkId = String.valueOf(rerank.getChunkId());

            documentList.add(documentText);
            chunkMap.computeIfAbsent(documentText, k -> new LinkedList<>()).add(chunkId);
        }

        // The body holds only query and texts. top_n is not sent, so the reply scores every chunk
        // and truncation happens locally further down.
        modelBody.put("query", query);

        modelBody.put("texts", documentList);

        // The context marks the call as non-streaming, and LlmService adds its source-code entry
        // to it before dispatch.
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        LlmService.addSourceCodeToMap(contextMap);

        String currentUser = RequestContext.get().getUserName();

        logger.info("用户({})开始调用Rerank模型服务（TEI接口）,参数：{}", currentUser, modelBody);

        long start = System.currentTimeMillis();

        // Synchronous dispatch to the aicc service with the context, the message's service number
        // and the JSON body. The returned map is read for "result", "id", "errorCode" and
        // "message".
        Map<String, String> serviceResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService","syncService", new Object[]{contextMap, rerankMessage.getServiceNumber(), modelBody.toJSONString()});

        // The elapsed milliseconds are used only in the log line below.
        long usedTime = System.currentTimeMillis() - start;

        logger.info("调用Rerank模型（TEI接口）同步服务执行结果 {} ，耗时 {}", JSON.toJSON(serviceResult), usedTime);

        // 拿到结果
        List<RerankChunk> rerankerResult = getResult(documentList, chunkMap, serviceResult.get("result"));

        // This id names the task record created by the dispatch; the record is loaded below and
        // the id is repeated in the returned ResultRerank.
        String taskId = serviceResult.get("id");

        // 更新操作
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId),"aicc_task");

        // The token total is read from the last result chunk. The task record is updated only when
        // at least one chunk came back with a token total; a TEI reply carries none, so the total
        // the gateway recorded on the task stays.
        RerankChunk rerankChunk = (rerankerResult == null || rerankerResult.isEmpty()) ? null : rerankerResult.get(rerankerResult.size() - 1);

        if ( null != rerankChunk && null != rerankChunk.getTotalTokens() ){
            taskObject.set("totaltokens", rerankChunk.getTotalTokens());
            taskObject.set("id", Long.valueOf(taskId));
            SaveServiceHelper.update(taskObject);
        }
        // A topN of 0 keeps every ranked chunk, and checkParam has already capped topN at the
        // chunk count. With 5 chunks and topN 3, the first three in the reply's order are kept. A
        // null list from getResult passes through untouched.
        if (topN > 0 && rerankerResult != null) {
            rerankerResult = rerankerResult.subList(0, topN);
        }
        // The error code and message come from the dispatch map, not from checkParam. A reply that
        // fails parsing therefore gives a null chunk list beside whatever code the service
        // returned.
        return new ResultRerank(serviceResult.get("errorCode"), serviceResult.get("message"), rerankerResult,serviceResult.get("id"));
    }

    /**
     * description: 根据rerank对应的JSON结果转换为要求的结果格式
     * @param   documentList
     * @param   chunkMap
     * @param   modelResult
     * @return  List<RerankChunk>
     */
    @Override
    public List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap, String modelResult) {

        List<RerankChunk> resultChunks = new ArrayList<>();

        // Only an array reply reaches parsing. Blank, non-JSON, object and other replies return
        // null, and syncRerank then skips the token update and truncation.
        if ( resultValidate(modelResult) ){
            JSONArray jsonArray = JSON.parseArray(modelResult);
            if ( jsonArray == null ){
                logger.error("Rerank模型服务（TEI接口）返回值解析结果为null。返回值：{}", modelResult);
                return null;
            }
            // Each element carries index (a position in texts) and score. The result list keeps
            // the elements in the order the reply gives them.
            for (Object item : jsonArray) {
                JSONObject jsonObject = (JSONObject) item;
                // 获取chunk在documentList中的索引
                int index = jsonObject.getInteger("index");
                // 排序后的chunk内容
                String document = documentList.get(index);
                Float relevanceScore = jsonObject.getFloat("score");
                List<String> chunkIds = chunkMap.get(document);
                if ( chunkIds.size() == 0 ){
                    // 跳过，防止重复
                }else {
                    RerankChunk rerankChunk = new RerankChunk();
                    // Duplicate texts are resolved by consuming ids. If chunks 7 and 9 both hold
                    // text "A", the entry is [7, 9]: the first reply item pointing at "A" takes 7
                    // and removes it, and the second takes 9.
                    rerankChunk.setChunkId(chunkIds.get(0));
                    rerankChunk.setChunk(document);
                    rerankChunk.setRelevanceScore(relevanceScore);
                    resultChunks.add(rerankChunk);
                    // 删除列表中的第一个元素，防止重复
                    chunkIds.remove(0);
                }
            }
        }else {
            return null;
        }

        return resultChunks;
    }

    /**
     * description: 调用Rerank模型对接验证返回的JSON结果的是合法的
     * @param   modelResult
     * @return  boolean
     */
    private boolean resultValidate(String modelResult){
        if ( StringUtils.isBlank(modelResult) ){
            logger.error("Rerank模型服务（TEI接口）调用返回值为空");
            return false;
        }else {
            // JSONValidator checks the syntax and reports the top-level type, which picks one of
            // the three branches below.
            JSONValidator validator = JSONValidator.from(modelResult);
            if ( validator.validate() ){
                if ( validator.getType() == JSONValidator.Type.Array ){
                    return true;
                }else if ( validator.getType() == JSONValidator.Type.Object ){
                    // An object reply is read as an error body with error and error_type fields;
                    // it is logged and rejected.
                    JSONObject jsonObject = JSON.parseObject(modelResult);
                    String error = jsonObject.getString("error");
                    String errorType = jsonObject.getString("error_type");
                    logger.error("Rerank模型服务（TEI接口）调用发生错误，错误信息：" + error + "，错误类型：" + errorType);
                    return false;
                }else {
                    logger.error("Rerank模型服务（TEI接口）调用返回值异常，返回值：" + modelResult);
                    return false;
                }
            }else {
                logger.error("Rerank模型服务（TEI接口）调用返回值不是合法的JSON，返回值：" + modelResult);
                return false;
            }
        }
    }

    /**
     * description: 调用Rerank模型参数校验
     * @param   rerankChunks
     * @param   inputQuery
     * @param   topN
     * @return  ErrorCode
     */
    protected ErrorCode checkParam(List<RerankChunk> rerankChunks, String inputQuery, int topN){

        // 基础字段校验
        if ( rerankChunks == null ){
            // The checks run in a fixed order and the first failure is returned. A null list is
            // caught here, before size() is read.
            String errorMsg = ResManager.loadKDString("Reanker模型-请求chunk列表不能为空", "TEIRerankerService_0", "ai-gai-core")+"";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if ( StringUtils.isBlank(inputQuery) ){
            String errorMsg = ResManager.loadKDString("Reanker模型-请求inputQuery参数不能为空", "TEIRerankerService_1", "ai-gai-core")+"";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // The size is read only after the null check above has passed.
        int chunkListSize = rerankChunks.size();

        if ( chunkListSize == 0 ){
            String errorMsg = ResManager.loadKDString("Reanker模型-请求chunk列表不能为空", "TEIRerankerService_0", "ai-gai-core")+"";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // The length counts UTF-16 chars, not model tokens.
        int queryLength = inputQuery.length();

        if ( queryLength > queryLimit ){
            String errorMsg = ResManager.loadKDString("Reanker模型-query参数长度超出模型本身限制", "TEIRerankerService_2", "ai-gai-core") + "";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // topN must lie in 0..chunkListSize, and 0 means keep all. With 3 chunks, a topN of 4
        // fails and the formatted message shows 3.
        if ( topN < 0 ){
            String errorMsg = ResManager.loadKDString("Reanker模型-topK值不能小于0", "TEIRerankerService_3", "ai-gai-core") + "";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }else if ( topN > chunkListSize ) {
            String errorMsg = ResManager.loadKDString("Reanker模型-topK值不能超过chunk块数量：[%s]", "TEIRerankerService_4", "ai-gai-core");
            errorMsg = String.format(errorMsg,chunkListSize);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // Because the topN range is tested first, 250 chunks with topN 300 report the topN error
        // rather than the count error.
        if ( chunkListSize > chunkListLimit ){
            String errorMsg = ResManager.loadKDString("Reanker模型-chunk块数量超出模型本身限制块数量：[%s]", "TEIRerankerService_5", "ai-gai-core",chunkListLimit);
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }else{
            // The per-chunk checks run only when the count is within the limit. The first blank or
            // over-long chunk ends the scan.
            for ( RerankChunk rerankChunk : rerankChunks ){
                String chunkStr = rerankChunk.getChunk();
                if ( StringUtils.isBlank(chunkStr) ){
                    String errorMsg = ResManager.loadKDString("Reanker模型-每个chunk块都不能为null或者空字符串", "TEIRerankerService_6", "ai-gai-core") + "";
                    logger.error(errorMsg);
                    return Errors.rerankParamError(errorMsg);
                }
                int chunkLength = chunkStr.length();
                if ( chunkLength > chunkLimit ){
                    String errorMsg = ResManager.loadKDString("Reanker模型-存在chunk块长度超出模型本身限制", "TEIRerankerService_7", "ai-gai-core") + "";
                    logger.error(errorMsg);
                    return Errors.rerankParamError(errorMsg);
                }
            }
        }

        // syncRerank goes on to the model call only when this value's code is "0".
        return Errors.OK;
    }
}
