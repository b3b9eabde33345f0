/*
 * Runs a flow node that has an LLM rewrite the user's question, then suspends the flow until the
 * rewritten text comes back. It reads "userinput" from the node inputs and returns early if it is
 * missing. The system prompt is loaded from the gai_prompt entity by a fixed id. The user prompt
 * holds the question and, when enabled, synonym groups retrieved from noun repositories. History
 * is attached by the action's context source, the request is sent asynchronously, and the
 * execution waits on the resume point's callback id.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QuestionRewriteMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Node application for QuestionRewriteAction. Its invoke method either returns early or dispatches
 * and suspends for a callback.
 */
public class QuestionRewriteNodeApplicationImpl extends AbstractNodeApplication<QuestionRewriteAction> {

    private static final Log log = LogFactory.getLog(QuestionRewriteNodeApplicationImpl.class);
    private static final String ENTITY_PROPMT = "gai_prompt";
    /**
     * Row id in gai_prompt whose prompt_tag holds the system prompt; the same id is set on the
     * Prompt.
     */
    private static final long SYS_PROMPT_ID = 2291362785310814208L;

    public QuestionRewriteNodeApplicationImpl(Context context, Flow gaiFlow, QuestionRewriteAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("Question Rewrite start");
        Map<String, String> inputParamMap = toStringMap(getInputParamMap(e));
        // With no inputs or a blank "userinput", the method returns without sending an LLM request
        // or waiting for a callback.
        if (inputParamMap == null || inputParamMap.isEmpty()) {
            return;
        }
        String userInput = inputParamMap.get("userinput");
        if (StringUtils.isBlank(userInput)) {
            return;
        }
        // 构造消息
        QuestionRewriteMessage message = buildQuestionRewriteMessage();
        LLMMessage llmMessage = new LLMMessage();
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setParseOutput(false);
        // Created before dispatch, because its callback id is what the execution waits on
        // afterwards.
        callbackMessage.setResumePoint(e.createResumePoint());
        llmMessage.setCallbackMessage(callbackMessage);

        // 设置prompt
        Prompt prompt = new Prompt();
        prompt.setId(SYS_PROMPT_ID);
        String serviceNumber = message.getLlm();
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(AiccService.getLLMByNumber(serviceNumber));
        prompt.setRemembercount(0);
        String modelParams = action.getModelParams();
        // Non-empty model params select the CUSTOM style; otherwise BALANCE is used.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(modelParams)) {
            prompt.setLlmStyle(LlmStyle.CUSTOM);
            prompt.setCustomStyle(modelParams);
        } else {
            prompt.setLlmStyle(LlmStyle.BALANCE);
        }

        // Queried from the database on each invocation; an empty string is used when the row is
        // missing.
        prompt.setPrompt(getSysPrompt());
        prompt.setReference(false);

        // History is attached only when history rewrite is on. A null or unmatched context source
        // leaves it unset, and rewrite off sets an empty list.
        if (message.isHistoryRewrite()) {
            LLMContextSource contextSource = action.getContextSource();
            if (contextSource != null) {
                switch (contextSource) {
                    case process_history:
                        llmMessage.setHistory(
                                getProcessUserHistoryMessage(e, action.getRememberCount()));
                        break;
                    case node_history:
                        llmMessage.setHistory(
                                getCurrentNodeHistoryMessage(e, action, action.getRememberCount()));
                        break;
                    case session_variable_history:
                        llmMessage.setHistory(
                                getSessionVariableHistoryMessage(e, action.getSessionVariableName(),
                                        action.getRememberCount()));
                        break;
                    default:
                        break;
                }
            }
        } else {
            List<UserHistoryMessage> listUserHistoryMessage = new ArrayList<>();
            llmMessage.setHistory(listUserHistoryMessage);
        }
        llmMessage.setPrompt(prompt);
        llmMessage.setUserInput(getUserPrompt(message, userInput));
        llmMessage.setStream(false);
        llmMessage.setSync(false);
        // The param map is empty, so nothing is substituted into the system prompt here.
        llmMessage.setParamMap(new HashMap<>(0));
        Result result = HandlerFactory.runHandler(context, llmMessage);
        getLog(e).logMetaData("taskId", result.getTaskId());
        result.setCallback(true);
        // A non-OK code aborts the node with KDBizException. On success the execution suspends
        // until the callback id arrives or the configured timeout passes.
        if (!result.getErrorCode().equals(Errors.OK)) { // 这里是LLM的返回信息
            throw new KDBizException(
                    Errors.nodeExecuteError(action.getName(), JSON.toJSONString(result.getErrorCode())));
        } else {
            getLog(e).logMetaData("taskId", result.getTaskId());
            // 监听异步消息回调
            e.awaitCallBack(llmMessage.getCallbackMessage().getResumePoint().getCallBackInfo().getCallBackId(),
                    GaiParamConfigService.getFlowAwaitCallbackTimeout());
        }
    }

    private QuestionRewriteMessage buildQuestionRewriteMessage() {
        QuestionRewriteMessage message = new QuestionRewriteMessage();
        message.setNounRewrite(action.isNounRewrite());
        message.setHistoryRewrite(action.isHistoryRewrite());
        message.setNounRepoIds(action.getNounRepoIds());
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setSync(true);
        message.setLlm(action.getLlm());
        message.setRememberCount(action.getRememberCount());
        message.setContextSource(action.getContextSource());
        return message;
    }

    private String getSysPrompt() {
        DynamicObject prompt =
                QueryServiceHelper.queryOne(ENTITY_PROPMT, "prompt_tag", new QFilter[]{new QFilter("id", "=", SYS_PROMPT_ID)});
        if (prompt != null) {
            return prompt.getString("prompt_tag");
        }
        return "";
    }

    /**
     * The prompt is the localized question label with the question and a newline, then, if noun
     * rewrite is on, the synonym label with a JSON array and a newline. The literal "/no_think" is
     * appended in every case.
     */
    private String getUserPrompt(QuestionRewriteMessage message, String userInput) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("用户问题：", "QuestionRewriteNodeApplicationImpl_0", "ai-gai-core", new Object[0]))
                .append(userInput).append("\n");
        if (message.isNounRewrite()) {
            sb.append(
                    ResManager.loadKDString("口语化词库：", "QuestionRewriteNodeApplicationImpl_1", "ai-gai-core", new Object[0]));
            List<String> nounRepoIdStrList = message.getNounRepoIds();
            // Each repository id must be a decimal long string; otherwise parseLong throws
            // NumberFormatException.
            List<Long> nounRepoIds = nounRepoIdStrList.stream().map(Long::parseLong).collect(Collectors.toList());
            // Each result is expected to be a map whose "chunk" text parses to a JSON object with
            // "n" and "s" fields.
            JSONArray retrievalResults = KmServiceHelper.retrievalNM(userInput, nounRepoIds, "SYN", 5, 0F, false, "");
            log.info("NM retrieval result:{}", retrievalResults);
            // Synonyms are grouped under their standard noun. For example, chunks {n:A,s:a1},
            // {n:A,s:a2} and {n:B,s:b1} give A→[a1,a2] and B→[b1]. HashMap leaves group order
            // unfixed.
            Map<String, List<String>> synonymMap = new HashMap<>(retrievalResults.size());
            for (Object result : retrievalResults) {
                Map<String, Object> resultMap = (Map<String, Object>) result;
                Object chunk = resultMap.get("chunk");
                JSONObject noun = JSONObject.parseObject(chunk.toString());
                synonymMap.computeIfAbsent(noun.getString("n"), k -> new ArrayList<>()).add(noun.getString("s"));
            }
            String nounKey = ResManager.loadKDString("标准化表达", "QuestionRewriteNodeApplicationImpl_2", "ai-gai-core",
                    new Object[0]);
            String synonymKey =
                    ResManager.loadKDString("口语化表达", "QuestionRewriteNodeApplicationImpl_3", "ai-gai-core", new Object[0]);
            // Each group becomes an object keyed by the localized standard and colloquial labels.
            JSONArray synonymArray = new JSONArray();
            for (Map.Entry<String, List<String>> entry : synonymMap.entrySet()) {
                JSONObject synonymObj = new JSONObject();
                synonymObj.put(nounKey, entry.getKey());
                synonymObj.put(synonymKey, entry.getValue());
                synonymArray.add(synonymObj);
            }
            sb.append(synonymArray.toJSONString()).append("\n");
        }
        sb.append("/no_think");
        return sb.toString();
    }

    /**
     * Sends a FlowErrorMessage with a text message for the given flow and discards the handler's
     * result.
     */
    private void flowEnd(Context context, long flowId,
                         ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);
        log.info("flow end {}", JsonUtil.toJson(flowErrorMessage));
        HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Like flowEnd but without a message text; the handler's result is discarded.
     */
    private void flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        HandlerFactory.runHandler(context, flowErrorMessage);
    }
}
