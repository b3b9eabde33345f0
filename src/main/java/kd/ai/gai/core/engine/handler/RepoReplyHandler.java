/*
 * Builds a knowledge-base answer from a repo-reply node config. process resolves the configured
 * AICC service to an LLM and fills the user prompt with the recalled chunk variables. It collects
 * chunk ids for marking and normalizes the chunk lists into LLM parameters. It then runs the
 * resulting LLMMessage through HandlerFactory with a callback message that records where the
 * output belongs. callback hands each reply to LLMActionHandler.doCallback. The chunk variables
 * are JSON arrays of objects with chunkId, chunk and title, except keys containing "question",
 * which the chunk helpers skip.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@Deprecated
public class RepoReplyHandler implements IMessageHandler<RepoReplyMessage>, IActionCallBack<RepoReplyCallbackMessage> {
    private static final Log log = LogFactory.getLog(RepoReplyHandler.class);

    @Override
    public Result process(Context context, RepoReplyMessage message) {
        log.info("RepoReplyHandler process");
        RepoReplyConfig repoReplyConfig = message.getRepoReplyConfig();

        //llm service
        String serviceNumber = repoReplyConfig.getLlm();

        RepoReplyCallbackMessage repoReplyCallbackMessage = new RepoReplyCallbackMessage();
        // The callback message carries flow, node, page and session ids plus the showMessage flag,
        // so that the later callback can route the answer; output parsing is turned off.
        repoReplyCallbackMessage.setParseOutput(false);
        repoReplyCallbackMessage.setFlowId(message.getFlowId());
        repoReplyCallbackMessage.setNodeId(message.getNodeId());
        repoReplyCallbackMessage.setPageId(context.getAssistantPageId());
        repoReplyCallbackMessage.setChatSessionId(context.getChatSessionId());
        repoReplyCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        repoReplyCallbackMessage.setShowMessage(repoReplyConfig.isShowMessage());

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(repoReplyCallbackMessage);

        //选择的chunks变量
        Map<String, String> varMap = repoReplyConfig.getVarMap();

        Prompt prompt = new Prompt();
        prompt.setId(-1L);
        //set llm service
        prompt.setServiceNumber(serviceNumber);
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        // With no AICC service found, the method returns an error result and no LLM call is made.
        if (service == null || service.isEmpty()) {
            return new Result(Errors.getNO_AICC_SERVICE());
        }
        // The service's "llm" field names the model; when it is empty, the service number itself
        // is parsed, for example "svc" becomes LLM.parse("svc"), and a null parse returns an error
        // result.
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            return new Result(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }
        prompt.setLlm(llm);
        // No chat history is remembered, and the precision style is used for a knowledge-base
        // answer.
        prompt.setRemembercount(0);
        prompt.setLlmStyle(LlmStyle.PRECISION);
        //系统提示词
        prompt.setPrompt(repoReplyConfig.getSysPrompt());
        prompt.setReference(repoReplyConfig.isReference());
        //用于算标记
        prompt.setChunkIdList(chunkList2IdList(varMap));
        //准备用户消息
        String userPrompt = repoReplyConfig.getUserPrompt();
        // The raw variable values, including the chunk JSON, are inlined into the user prompt,
        // while the parameter map gets the normalized chunk lists.
        String filledUserPrompt = fillVariable(userPrompt, varMap);

        llmMessage.setUserInput(filledUserPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(chunkList2LLMList(varMap));

        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The LLM handler's result is returned as-is, with only the callback flag set.
        result.setCallback(true);
        return result;
    }

    /**
     * Example: {"q_question":"hi","docs":"[{\"chunkId\":1,\"chunk\":\"a\",\"title\":\"t\"}]"}
     * yields only "docs", re-serialized as a list of Chunks4LLMItem; an empty array becomes "[]".
     */
    public Map<String, String> chunkList2LLMList(Map<String, String> chunkMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultMap;
        }
        chunkMap.forEach((key, value) -> {
            if (!key.contains("question") && !StringUtils.isEmpty(value)) {
                //value 是一个json序列化后得list
                try {
                    JSONArray chunkJson = JSON.parseArray(value);
                    List<Chunks4LLMItem> varItem = new ArrayList<>();
                    if (chunkJson != null && !chunkJson.isEmpty()) {
                        for (int i = 0; i < chunkJson.size(); i++) {
                            JSONObject item = chunkJson.getJSONObject(i);
                            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(item.getLong("chunkId"), item.getString("chunk"), item.getString("title"));
                            varItem.add(chunks4LLMItem);
                        }
                    }
                    resultMap.put(key, JSON.toJSONString(varItem));
                } catch (Exception e) {
                    log.error("知识库召回内容进行json解析异常，{}", value);
                    // Any parse failure aborts the whole conversion with a business exception that
                    // names the bad value.
                    throw new KDBizException(Errors.repoJsonDataError(value), new Object[0]);
                }
            }
        });
        return resultMap;
    }

    /**
     * Ids are gathered from all chunk variables in map iteration order; an item without chunkId
     * adds null, and duplicates are kept.
     */
    public List<Long> chunkList2IdList(Map<String, String> chunkMap) {
        List<Long> resultArr = new ArrayList<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultArr;
        }
        chunkMap.forEach((key, value) -> {
            if (!key.contains("question") && !StringUtils.isEmpty(value)) {
                //value 是一个json序列化后得list
                try {
                    JSONArray chunkJson = JSON.parseArray(value);
                    if (chunkJson == null || chunkJson.isEmpty()) {
                        // Inside the lambda this return skips only the current entry, not the
                        // whole method.
                        return;
                    }
                    for (int i = 0; i < chunkJson.size(); i++) {
                        JSONObject item = chunkJson.getJSONObject(i);
                        resultArr.add(item.getLong("chunkId"));
                    }
                } catch (Exception e) {
                    log.error("知识库召回内容进行json解析异常，{}", value);
                    throw new KDBizException(Errors.repoJsonDataError(value), new Object[0]);
                }
            }
        });
        return resultArr;
    }

    @Override
    public void callback(RepoReplyCallbackMessage message) {
        log.info("RepoReplyHandler callback");
        LLMActionHandler.doCallback(message);
    }

    /**
     * Each {{key}} placeholder is replaced by its value for every entry, question keys included;
     * for example "Q: {{question}}" with question "hi" gives "Q: hi". Placeholders with no entry
     * stay as they are, and a blank template or empty map returns the template unchanged.
     */
    public String fillVariable(String template, Map<String, String> variableMap) {
        if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
            return template; // 参数不合法，返回原模板
        }
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Commons Lang leaves the text unchanged when the value is null, so a null variable
            // keeps its placeholder.
            template = org.apache.commons.lang3.StringUtils.replace(template, "{{" + key + "}}", value);
        }
        return template;
    }

}
