/*
 * Runs a flow node that has an LLM query a bill entity from natural language, then suspends the
 * flow until the answer comes back. The column list is built from the action's metadata, and the
 * flow runtime, resume point and memory are packed into a callback message. The system and user
 * prompt templates are filled with {{key}} variables, chat history is attached if configured, and
 * the LLM message goes out through HandlerFactory. The execution then waits for the callback id
 * taken from the resume point. Static helpers send flow-end and flow-error messages and pull field
 * ids out of a filter JSON.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.QueryEntityMessage;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.EntityMetaService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Node application for BillNLQueryAction. The LLM call is asynchronous: the invoke method
 * dispatches and suspends, and the flow resumes when the callback id is answered.
 */
public class QueryEntityNodeApplicationImpl extends AbstractNodeApplication<BillNLQueryAction> {

    private static final Log log = LogFactory.getLog(QueryEntityNodeApplicationImpl.class);

    public QueryEntityNodeApplicationImpl(Context context, Flow gaiFlow, BillNLQueryAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * 调用动作时的处理逻辑
     *
     * @param e 流程执行逻辑
     */
    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("QueryEntityHandler process");
        // This timestamp travels in the callback message as startTs, so the callback side knows
        // when dispatch began.
        long start = System.currentTimeMillis();
        // Building the message also writes the user input into the action's QueryEntityConfig,
        // which is the same object read below.
        QueryEntityMessage message = buildQueryEntityMessage(e);
        getLog(e).logInput("message", message);
        QueryEntityConfig queryEntityConfig = message.getQueryEntityConfig();
        String serviceNumber = queryEntityConfig.getLlm();
        //entity meta
        String metaData = action.getMetaData();
        String selectProperties = null;
        // "id" is always the first selected column. Plain fields named id, in any case, are
        // skipped so it appears once. For example, fields id, billno, ID and amount give
        // "id,billno,amount".
        List<String> filters = new ArrayList<>();
        filters.add("id");
        // When the metadata parses to null, the selection stays as just "id". Otherwise every
        // fieldInfoList entry is expected to carry a plainFieldList whose elements are JSON
        // objects.
        JSONObject root = JSONObject.parseObject(action.getMetaData());
        if (root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);

                // Process plainFieldList
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                Iterator<Object> iterator = plainFieldList.iterator();
                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    // 如果是id则过滤掉
                    if (fieldId == null || fieldId.equalsIgnoreCase("id")) {
                        continue;
                    }
                    filters.add(fieldId);
                }
            }
        }
        selectProperties = String.join(",", filters);
        String billId = action.getBillId();
        // The callback message holds all the callback handler needs to resume: OK error code, flow
        // and node ids, page and session ids, entity number, selected columns and the raw
        // metadata.
        QueryEntityCallbackMessage queryEntityCallbackMessage = new QueryEntityCallbackMessage();
        queryEntityCallbackMessage.setErrCode(Errors.OK.getCode());
        queryEntityCallbackMessage.setParseOutput(false);
        queryEntityCallbackMessage.setFlowId(message.getFlowId());
        queryEntityCallbackMessage.setNodeId(message.getNodeId());
        queryEntityCallbackMessage.setPageId(context.getAssistantPageId());
        queryEntityCallbackMessage.setChatSessionId(context.getChatSessionId());
        queryEntityCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        queryEntityCallbackMessage.setShowMessage(false);
        queryEntityCallbackMessage.setStartTs(start);
        queryEntityCallbackMessage.setEntityNumber(billId);
        queryEntityCallbackMessage.setSelectProperties(selectProperties);
        queryEntityCallbackMessage.setMetaData(metaData);
        //runtime
        queryEntityCallbackMessage.setResumePoint(e.createResumePoint());
        FlowRuntime runtime = e.getRuntime();
        Map<String, Object> runtimeDoc = runtime.toJson();
        queryEntityCallbackMessage.setRuntimeDoc(runtimeDoc);
        //memory
        queryEntityCallbackMessage.setMemoryProperties(JsonUtil.toJson(e.getMemory().getProperties()));

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(queryEntityCallbackMessage);
        // Input parameters become strings and are stored on the config as the variable map. This
        // map fills only the user prompt.
        queryEntityConfig.setVarMap(toStringMap(getInputParamMap(e)));
        Map<String, String> varMap = queryEntityConfig.getVarMap();
        Prompt prompt = new Prompt();
        //System.prompt id default: 2002989110637102080L
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(AiccService.getLLMByNumber(serviceNumber));
        // Remember count is zero here; any history is passed explicitly on the LLM message below.
        prompt.setRemembercount(0);
        String modelParams = action.getModelParams();
        // Non-empty model params select the CUSTOM style with those params as given; otherwise
        // PRECISION is used.
        if (StringUtils.isNotEmpty(modelParams)) {
            prompt.setLlmStyle(LlmStyle.CUSTOM);
            prompt.setCustomStyle(modelParams);
        } else {
            prompt.setLlmStyle(LlmStyle.PRECISION);
        }
        prompt.setPrompt(queryEntityConfig.getSysPrompt());
        prompt.setReference(false);

        //user prompt
        String userPrompt = queryEntityConfig.getUserPrompt();
        log.info("varMap : {}", varMap);
        // This map fills the system prompt and holds only "entity" and "today". It is also sent as
        // the message's param map, separate from varMap.
        Map<String, String> paramMap = new HashMap<>();
        log.info("paramMap : {}", paramMap);
        //bill entity
        String filter = action.getFilter();
        List<String> entityList = new ArrayList<>(10);
        entityList.add(billId);
        // Field ids from the filter JSON narrow the metadata lookup for this one bill; an empty
        // filter gives an empty list.
        List<String> stringList = extractFieldId(filter);
        String entity = EntityMetaService.entityMetaQueryFilter(entityList, stringList);
        //fill
        String filledUserPrompt = fillVariable(userPrompt, varMap);
        llmMessage.setUserInput(filledUserPrompt);
        paramMap.put("entity", entity);
        // "today" is formatted yyyy-MM-dd in the JVM's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        paramMap.put("today", simpleDateFormat.format(new Date()));
        String filledSysPrompt = fillVariable(prompt.getPrompt(), paramMap);
        prompt.setPrompt(filledSysPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(false);
        llmMessage.setParamMap(paramMap);
        // buildQueryEntityMessage already set sync to false, so the LLM call is asynchronous and
        // the result's callback flag below becomes true.
        llmMessage.setSync(message.isSync());
        message.setSync(false);
        // No history is set when the config is null. An empty list is set when history is switched
        // off. Otherwise the configured source and count choose the history, and an unmatched
        // source leaves it unset.
        LLMUserChatHistoryConfig llmUserChatHistoryConfig = action.getLLMUserChatHistory();
        //llm用户对话历史
        if (llmUserChatHistoryConfig != null) {
            if (llmUserChatHistoryConfig.getOpenUserChatHistory()) {
                switch (llmUserChatHistoryConfig.getContextSource()) {
                    case session_variable_history:
                        llmMessage.setHistory(
                                getSessionVariableHistoryMessage(e,
                                        llmUserChatHistoryConfig.getSessionVariableName(),
                                        llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    case node_history:
                        llmMessage.setHistory(
                                getCurrentNodeHistoryMessage(e, action,
                                        llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    case process_history:
                        llmMessage.setHistory(
                                getProcessUserHistoryMessage(e,
                                        llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    default:
                        break;
                }
            } else {
                List<UserHistoryMessage> listUserHistoryMessage = new ArrayList<>();
                llmMessage.setHistory(listUserHistoryMessage);
            }
        }
        Result result = HandlerFactory.runHandler(context, llmMessage);
        getLog(e).logMetaData("taskId", result.getTaskId());
        result.setCallback(!message.isSync());
        // A non-OK code aborts the node with KDBizException carrying the node name and the JSON
        // error code. On success the execution suspends until the callback id arrives or the
        // configured timeout passes.
        if (!result.getErrorCode().equals(Errors.OK)) { // 这里是LLM的返回信息
            throw new KDBizException(Errors.nodeExecuteError(action.getName(),
                    JSON.toJSONString(result.getErrorCode())));
        } else {
            getLog(e).logMetaData("taskId", result.getTaskId());
            // 监听异步消息回调
            e.awaitCallBack(llmMessage.getCallbackMessage().getResumePoint().getCallBackInfo().getCallBackId(),
                    GaiParamConfigService.getFlowAwaitCallbackTimeout());
        }
    }

    /**
     * Sends a FlowErrorMessage with a text message for the given flow and returns the handler's
     * result.
     */
    public static Result flowEnd(Context context, long flowId,
                                 ErrorCode errorCode, String msg) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(msg);
        log.info("flow end {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Like flowEnd but without a message text.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * Returns an empty list for an empty string or a missing or empty fieldInfoList. Otherwise it
     * collects every non-null fieldId in order, including "id", which the selection loop above
     * filters out.
     */
    public static List<String> extractFieldId(String jsonString) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(jsonString)) {
            return Collections.emptyList();
        }
        JSONObject root = JSONObject.parseObject(jsonString);
        JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
        if (CollectionUtils.isEmpty(fieldInfoList)) {
            return Collections.emptyList();
        }
        List<String> fieldIdList = new ArrayList<>(fieldInfoList.size());
        for (int i = 0; i < fieldInfoList.size(); i++) {
            JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
            JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
            for (int j = 0; j < plainFieldList.size(); j++) {
                JSONObject plainField = plainFieldList.getJSONObject(j);
                String fieldId = plainField.getString("fieldId");
                if (fieldId != null) {
                    fieldIdList.add(fieldId);
                }
            }
        }
        return fieldIdList;
    }

    /**
     * Sync is always false here. onApplicationInvoke copies it to the LLM message before resetting
     * it.
     */
    public QueryEntityMessage buildQueryEntityMessage(Execution e) {
        QueryEntityMessage message = new QueryEntityMessage();
        QueryEntityConfig queryEntityConfig = action.getQueryENtityConfig();
        String userInput = getUserInput(e);
        queryEntityConfig.setUserInput(userInput);
        message.setQueryEntityConfig(queryEntityConfig);
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setSync(false);
        return message;
    }

    /**
     * 填充字符串中的变量，变量格式为{{key}}, 与prompt变量的格式一致
     *
     * @param originalString 原始字符串，包含待替换的变量
     * @param variableMap    变量映射表，键为变量名，值为替换内容
     * @return 替换后的字符串
     */
    public String fillVariable(String originalString, Map<String, String> variableMap) {
        // A blank template, null map or empty map returns the input unchanged.
        if (StringUtils.isBlank(originalString) || variableMap == null
                || variableMap.isEmpty()) {
            return originalString;
        }
        // Placeholders are replaced one key at a time in map iteration order. For example, "order
        // {{no}}" with no=42 becomes "order 42". Placeholders with no key, or whose value is null,
        // stay as they are, since lang3 replace leaves the text alone for a null replacement.
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String finalKey = "{{" + key + "}}";
            originalString = StringUtils.replace(originalString, finalKey, value);
        }
        return originalString;
    }
}
