/*
 * Forwards a raw LLM request to the aicc micro-service and returns its text reply.
 * llmPromptRequest first asks aicc's getService which llm the service number maps to and parses it
 * to an LLM. It then decides whether the call is supported (embedding numbers, or an llm with an
 * executor) and lets paramHandle override the model for Moonshot variants. Finally it calls
 * syncService with an unencrypted context flag, the service number and the params JSON. The
 * reply's errorCode picks success or failure.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.entity.LLMTransferRequestBizParams;
import kd.ai.gai.core.agent.entity.ModelName;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class GaiLLMTransferService {

    private static Log logger = LogFactory.getLog(GaiLLMTransferService.class);

    public static BaseResult llmPromptRequest(LLMTransferRequestBizParams params) {
        String serviceNum = params.getLlm();
        // mservice统一调用平台获取真实llm
        Map<String, String> serviceResult =
                (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getService",
                        new Object[]{
                                serviceNum
                        });
        String llmNumber = serviceResult.get("llm");

        // AZURE_GPT_40 ignores the mapped llm and is parsed under its own service number.
        if (serviceNum.equals("AZURE_GPT_40")) {
            llmNumber = serviceNum;
        }
        LLM llm = LLM.parse(llmNumber);

        // llm处理类
        LlmService helper = null;
        // The two embedding service numbers skip the executor lookup, so they pass the support
        // check although helper stays null. helper is only used in that null check.
        Boolean isEmbedding = false;
        if (serviceNum.equals("AZURE_EMBEDDING_ADA_002") || serviceNum.equals(
                "BAIDU_EMBEDDING_BGE_LARGE_ZH")) {
            isEmbedding = true;
        } else {
            helper = LlmServiceFactory.getExecutor(llm, false);
        }
        //请求llm参数
        JSONObject llmParamJson = params.getLlmParam();

        //是否加密（转换）
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("isEncrypt", "false");

        // When llm is null but the number is an embedding, paramHandle is skipped and the caller's
        // JSON is sent unchanged.
        if (helper == null && !isEmbedding) {
            return BaseResult.fail(ResManager.loadKDString("暂不支持该模型", "GaiLLMTransferService_0", "ai-gai-core", new Object[0]));
        } else if (llm != null) {
            paramHandle(llm, llmParamJson);
        }
        logger.info("GaiLLMTransferService param:  {}", llmParamJson.toJSONString());

        Map<String, String> result =
                (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService",
                        new Object[]{
                                contextMap, serviceNum, llmParamJson.toJSONString()
                        });
        // The call succeeds only when errorCode equals Errors.OK's code. Then the reply's result
        // text is the payload; otherwise its message text becomes the failure message.
        String content = "";
        String errorCode = result.get("errorCode");
        if (Errors.OK.getCode().equals(errorCode)) {
            content = result.get("result");
            logger.info("GaiLLMTransferService result: {}", content);

            return new BaseResult(content);
        } else {
            content = result.get("message");
            logger.error("GaiLLMTransferService error: {}", content);
            return BaseResult.fail(content);
        }
    }

    private static void paramHandle(LLM llm, JSONObject paramJson) {
        String model = "";
        // Only the three Moonshot numbers map to a model name. For example, MOONSHOT_V1_32K
        // overwrites paramJson's model with ModelName.MOONSHOT_V1_32K's name. For any other llm
        // the model stays empty and the caller's model field is left as sent.
        switch (llm.getNumber()) {
            case "MOONSHOT_V1_8K": {
                model = ModelName.MOONSHOT_V1_8K.getModelName();
                break;
            }
            case "MOONSHOT_V1_32K": {
                model = ModelName.MOONSHOT_V1_32K.getModelName();
                break;
            }
            case "MOONSHOT_V1_128K": {
                model = ModelName.MOONSHOT_V1_128K.getModelName();
                break;
            }
            default:
        }

        // 指定model重写
        if (StringUtils.isNotEmpty(model)) {
            paramJson.put("model", model);
        }
    }
}
