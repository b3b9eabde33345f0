/*
 * Base for rerank backends. A static lookup resolves a service number to a model type and returns
 * the matching shared implementation from RerankServiceFactory. Subclasses implement the call and
 * the result parsing. The shared updateLlmTaskToken writes token usage back onto the aicc_task
 * record of that call.
 */
package kd.ai.gai.core.service.rerank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class RerankService {

    private final static Log logger = LogFactory.getLog(RerankService.class);
    /**
     * Reads the service record by number and parses its "llm" field into an LLM value. An unknown
     * service throws KDBizException, and an unsupported model throws from the factory.
     */
    public static RerankService getRerankServiceInstance(String serviceNumber) {
        Map<String,Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null) {
            throw new KDBizException(ResManager.loadKDString("没有查询到指定服务数据", "RerankService_0", "ai-gai-core"));
        }
        String llmNumbr = (String) service.get("llm");
        LLM llm = LLM.parse(llmNumbr);
        return RerankServiceFactory.getExecutor(llm);
    }

    public abstract ResultRerank syncRerank(RerankMessage rerankMessage);

    /**
     * chunkMap maps each text to its chunk ids. Implementations such as the DouBao one remove ids
     * from its lists as they use them.
     */
    public abstract List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap, String modelResult);

    /**
     * 更新模型调用aicc_task任务日志token消耗
     * @param taskId
     * @param promptTokens
     * @param completionTokens
     * @param totalTokens
     */
    public void updateLlmTaskToken(Long taskId, Long promptTokens, Long completionTokens, Long totalTokens) {
        logger.info("updateLlmTaskToken 更新模型调用任务日志：" + taskId );
        // Only non-null counts are written. Example: prompt 10, completion null, total 30 gives
        // keys prompttokens and totaltokens.
        Map<String, Object> tokenMap = new HashMap<>();
        if (null != promptTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " prompt token消耗：" + promptTokens);
            tokenMap.put("prompttokens", promptTokens);
        }
        if (null != completionTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " completion token消耗：" + completionTokens);
            tokenMap.put("completiontokens",completionTokens);
        }
        if (null != totalTokens) {
            logger.info("updateLlmTaskToken 更新模型调用任务：" + taskId + " total token消耗：" + totalTokens);
            tokenMap.put("totaltokens",totalTokens);
        }
        Set<Map.Entry<String, Object>> entrySet = tokenMap.entrySet();
        // When all three counts are null, the method returns before any load or save.
        if (entrySet.isEmpty()) {
            return;
        }
        // The same keys double as the field list for loadSingle, so only those fields are loaded
        // and then set.
        String fieldName = entrySet.stream().map(e -> e.getKey()).collect(Collectors.joining(","));
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(taskId,"aicc_task",fieldName);
        for (Map.Entry<String, Object> entry : entrySet) {
            taskObject.set(entry.getKey(),entry.getValue());
        }
        SaveServiceHelper.update(taskObject);
    }
}
