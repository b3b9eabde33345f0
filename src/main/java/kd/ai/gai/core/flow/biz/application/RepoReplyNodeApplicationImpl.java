/*
 * Runs a knowledge-repository reply node. It resolves the node's input parameters into a string
 * variable map, then turns that map into a filled system prompt, a filled user prompt and a list
 * of chunk ids, and hands an LLMMessage to HandlerFactory.runHandler. The model comes from the
 * configured AICC service's llm entry. Conversation history is attached from one of the configured
 * context sources, or from chat session memory. In synchronous mode the result is injected at once
 * through RepoReplyNodeCallbackImpl; otherwise the execution waits on a callback id taken from a
 * resume point created before the call.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.biz.callback.RepoReplyNodeCallbackImpl;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.memory.ChatMemoryService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RepoReplyNodeApplicationImpl extends AbstractParallelNodeApplication<RepoReplyAction> {
    private static final Log log = LogFactory.getLog(RepoReplyNodeApplicationImpl.class);

    public RepoReplyNodeApplicationImpl(Context context, Flow gaiFlow, RepoReplyAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("RepoReplyHandler process");
        // The start time is taken before the message is built, so the callback's start timestamp
        // also covers parameter resolution.
        long start = System.currentTimeMillis();
        RepoReplyMessage message = buildRepoReplyMessage(e);
        getLog(e).logInput("message", message);
        doRepoReply(e, message, start);

    }

    /**
     * Performs the model call for one execution. It throws KDBizException if the configured
     * service number has no AICC service, or if the service's model cannot be parsed; both checks
     * happen before anything is sent.
     */
    private void doRepoReply(Execution e, RepoReplyMessage message, long start){
        RepoReplyConfig repoReplyConfig = message.getRepoReplyConfig();
        String serviceNumber = repoReplyConfig.getLlm();
        //回调消息封装
        RepoReplyCallbackMessage repoReplyCallbackMessage = new RepoReplyCallbackMessage();
        // The callback starts with an OK code and parseOutput false. It carries the flow, node,
        // page and session ids, which tie the later callback back to this node.
        repoReplyCallbackMessage.setErrCode(Errors.OK.getCode());
        repoReplyCallbackMessage.setParseOutput(false);
        repoReplyCallbackMessage.setFlowId(message.getFlowId());
        repoReplyCallbackMessage.setNodeId(message.getNodeId());
        repoReplyCallbackMessage.setPageId(context.getAssistantPageId());
        repoReplyCallbackMessage.setChatSessionId(context.getChatSessionId());
        repoReplyCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        repoReplyCallbackMessage.setShowMessage(repoReplyConfig.isShowMessage());
        // The resume point is created here because the asynchronous branch at the end awaits the
        // callback id it holds.
        repoReplyCallbackMessage.setResumePoint(e.createResumePoint());
        repoReplyCallbackMessage.setStartTs(start);

        // A node inside a block whose block node is a parallel block is forced to run
        // synchronously, so its result is injected before this method returns.
        if (this.action.isBlockInnerNode() && this.gaiFlow.findNodeById(this.action.getBlockNodeId()).isParallelBlockNode()) {
            message.setSync(true);
        }

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(repoReplyCallbackMessage);
        Map<String, String> varMap = repoReplyConfig.getVarMap();
        Prompt prompt = new Prompt();
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.getNO_AICC_SERVICE());
        }
        // When the service has no llm entry, the service number itself is parsed as the model
        // name.
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)){
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }
        // This count is used only by the chat-memory branch below, where null falls back to 1; the
        // switch branches read the config's count directly.
        BigDecimal rememberCount = repoReplyConfig.getRememberCount();
        String chatSessionId = message.getChatSessionId();
        prompt.setLlm(llm);
        // The prompt's own remember count is zeroed; any history is attached to llmMessage below,
        // under the enableChatMsg switch.
        prompt.setRemembercount(0);

        String modelParams = action.getModelParams();
        // Non-empty model parameters select the CUSTOM style and become the custom style text;
        // otherwise the PRECISION style is used.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(modelParams)){
            prompt.setLlmStyle(LlmStyle.CUSTOM);
            prompt.setCustomStyle(modelParams);
        }else{
            prompt.setLlmStyle(LlmStyle.PRECISION);
        }
        prompt.setPrompt(repoReplyConfig.getSysPrompt());
        prompt.setReference(repoReplyConfig.isReference());
        // Ids come from every object with a chunkId in any JSON-array variable, even objects that
        // lack chunk or title.
        prompt.setChunkIdList(chunkList2IdList(varMap));

        // 处理用户提示词模板
        String userPrompt = repoReplyConfig.getUserPrompt();
        log.info("varMap : {}", varMap);
        // 将知识片段列表转换为大模型参数
        Map<String, String> paramMap = chunkList2LLMList(varMap);
        log.info("paramMap : {}", paramMap);
        // The user prompt is filled from paramMap, where chunk arrays are reduced to
        // Chunks4LLMItem lists and a cachedItems key is added. The system prompt on the next line
        // is filled from the raw varMap instead.
        String filledUserPrompt = fillVariable(userPrompt, paramMap);
        String filledSysPrompt = fillVariable(prompt.getPrompt(), varMap);
        prompt.setPrompt(filledSysPrompt);
        // 聊天记录：对话历史、节点历史、指定上下文
        boolean enableChatMsg = repoReplyConfig.isEnableChatMsg();
        // History is attached only when enableChatMsg is on; a context source value not matched by
        // a case in the switch leaves the history unset.
        if(enableChatMsg){
            LLMContextSource llmContextSource = repoReplyConfig.getContextSource();
            if(llmContextSource != null){
                switch (repoReplyConfig.getContextSource()){
                    case process_history:
                        llmMessage.setHistory(getProcessUserHistoryMessage(e,repoReplyConfig.getRememberCount()));
                        break;
                    case node_history:
                        llmMessage.setHistory(getCurrentNodeHistoryMessage(e,action,repoReplyConfig.getRememberCount()));
                        break;
                    case session_variable_history:
                        llmMessage.setHistory(getSessionVariableHistoryMessage(e,repoReplyConfig.getSessionVariableName(),repoReplyConfig.getRememberCount()));
                        break;
                }
            }else{
                // Without a context source, history comes from chat session memory, and a null
                // remember count is treated as 1.
                List<UserHistoryMessage> chatSessionHistory = ChatMemoryService.getChatSessionHistory(chatSessionId, enableChatMsg, rememberCount == null ? 1 : rememberCount.intValue());
                List<UserHistoryMessage> newChatSessionHistory = new ArrayList<>(chatSessionHistory.size() * 2);
                // Each stored turn is split into a user-only message followed by an assistant-only
                // message, both with the turn's time, so three turns become six entries.
                for (UserHistoryMessage userHistoryMessage : chatSessionHistory) {
                    newChatSessionHistory.add(new UserHistoryMessage(userHistoryMessage.getUser(), "", userHistoryMessage.getTime()));
                    newChatSessionHistory.add(new UserHistoryMessage("", userHistoryMessage.getAssistant(), userHistoryMessage.getTime()));
                }
                llmMessage.setHistory(newChatSessionHistory);
            }
        }

        llmMessage.setUserInput(filledUserPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(paramMap);
        llmMessage.setSync(message.isSync());
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The result is marked as callback-driven only in async mode.
        result.setCallback(!message.isSync());
        // Sync mode logs the task id from the result data, converts the result into the callback
        // message and injects it immediately.
        if (message.isSync()) {
            getLog(e).logMetaData("taskId", result.getData().get("taskId"));
            PromptNodeApplicationImpl.syncCallback(result, repoReplyCallbackMessage);
            RepoReplyNodeCallbackImpl promptNodeCallback = new RepoReplyNodeCallbackImpl(context, gaiFlow, action);
            promptNodeCallback.inject(e, repoReplyCallbackMessage);
        } else {
            // Async mode logs the result's task id and registers a wait on the resume point's
            // callback id, using the configured flow callback timeout.
            getLog(e).logMetaData("taskId", result.getTaskId());
            e.awaitCallBack(llmMessage.getCallbackMessage().getResumePoint().getCallBackInfo().getCallBackId(), GaiParamConfigService.getFlowAwaitCallbackTimeout());
        }
    }
    /**
     * 构建RepoReply消息
     * 
     * @param e 流程执行上下文
     * @return RepoReply消息对象
     */
    private RepoReplyMessage buildRepoReplyMessage(Execution e) {
        RepoReplyMessage message = new RepoReplyMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        
        // 获取输入参数
        List<ParamDefinition> inputParams = action.getInputParams();
        // The map is sized to the number of input parameters.
        Map<String, String> varMap = new HashMap<>(inputParams.size());
        
        // Each input is resolved through the parameter manager: null becomes an empty string and a
        // String is kept as is.
        for (ParamDefinition inputParam : inputParams) {
            Object paramValue = getParamManager().getParamValue(e, action, inputParam);
            // Lists and objects reach the prompt as JSON text, the form chunkList2LLMList reads.
            varMap.put(inputParam.getName(), (paramValue == null ? "" : paramValue instanceof String ? (String) paramValue : JSON.toJSONString(paramValue)));
        }
        
        // 获取RepoReply配置
        RepoReplyConfig repoReplyConfig = action.getRepoReplyConfig();
        // The variable map and user input are stored on the config returned by the action;
        // doRepoReply reads the map back through message.getRepoReplyConfig().
        repoReplyConfig.setVarMap(varMap);
        
        // 获取用户输入
        String userInput = getUserInput(e);
        repoReplyConfig.setUserInput(userInput);
        message.setRepoReplyConfig(repoReplyConfig);
        return message;
    }


    /**
     * Produces the map that fills the user prompt and is sent as the LLM message's parameters. For
     * each JSON-array value, object items with needCached true are gathered across all entries.
     * Items having chunkId, chunk and title become Chunks4LLMItem objects, and their JSON list
     * replaces the value. Non-array values, and arrays yielding no such item, are copied
     * unchanged. For example, a value holding two chunk objects with an extra score field becomes
     * a list of two items built from only their id, text and title.
     */
    public Map<String, String> chunkList2LLMList(Map<String, String> chunkMap) {
        Map<String, String> resultMap = new HashMap<>();

        // A null or empty input returns an empty map without the cachedItems key.
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultMap;
        } else {
            // This list is shared by every map entry, so cached items from all variables end up
            // together.
            List<Object> cachedItemList = new ArrayList<>();
            chunkMap.forEach((key, value) -> {
                List<Chunks4LLMItem> varItemList = new ArrayList<>();

                boolean validJSONArray = StrUtils.isValidJSONArray(value);
                log.info("chunkList2LLMList.validJSONArray? {}", validJSONArray);
                if (validJSONArray) {
                    JSONArray chunkJa = JSON.parseArray(value);
                    if (chunkJa != null && !chunkJa.isEmpty()) {
                        for (int i = 0; i < chunkJa.size(); i++) {
                            Object o = chunkJa.get(i);
                            if (o instanceof JSONObject) {
                                JSONObject item = (JSONObject) o;

                                // The cached check and the chunk conversion are independent, so
                                // one item can feed both.
                                if (item.containsKey("needCached") && item.getBoolean("needCached")) {
                                    cachedItemList.add(item);
                                }

                                if (item.containsKey("chunkId") &&
                                        item.containsKey("chunk") &&
                                        item.containsKey("title")) {

                                    Chunks4LLMItem chunks4LLMItem =
                                            new Chunks4LLMItem(item.getLong("chunkId"), item.getString("chunk"), item.getString("title"));
                                    varItemList.add(chunks4LLMItem);
                                }
                            }
                        }
                    }
                    if (!varItemList.isEmpty()) {
                        resultMap.put(key, JSON.toJSONString(varItemList));
                    } else {
                        resultMap.put(key, value);
                    }
                } else {
                    resultMap.put(key, value);

                }
            });

            // The key is built from the chat session id and holds an empty string when nothing was
            // cached, so it is present whenever the input map was non-empty.
            resultMap.put("cachedItems-" + context.getChatSessionId(), cachedItemList.isEmpty() ? "" : JSON.toJSONString(cachedItemList));
            return resultMap;
        }
    }

    /**
     * Collects chunkId values from the object items of every JSON-array value, in map iteration
     * order. Duplicates are kept; non-array values and items without chunkId are skipped. Null or
     * empty input gives an empty list.
     */
    public List<Long> chunkList2IdList(Map<String, String> chunkMap) {
        List<Long> resultArr = new ArrayList<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultArr;
        } else {
            chunkMap.forEach((key, value) -> {
                if (StrUtils.isValidJSONArray(value)) {
                    JSONArray chunkJa = JSON.parseArray(value);
                    if (chunkJa != null && !chunkJa.isEmpty()) {
                        for (int i = 0; i < chunkJa.size(); i++) {
                            Object o = chunkJa.get(i);
                            if (o instanceof JSONObject) {
                                JSONObject item = (JSONObject) o;
                                if (item.containsKey("chunkId")) {
                                     resultArr.add(item.getLong("chunkId"));
                                }
                            }
                        }
                    }
                }
            });
            return resultArr;
        }

    }

    /**
     * 替换字符串中的变量占位符为实际值
     *
     * @param template    包含变量占位符的模板字符串，格式为 {{变量名}}
     * @param variableMap 变量名和值的映射表
     * @return 替换后的字符串
     */
    public String fillVariable(String template, Map<String, String> variableMap) {
        // A blank template, or no variables, returns the template unchanged, so null stays null.
        if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
            return template;
        }

        // 遍历所有变量并替换
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            // Each key replaces every {{key}} occurrence, and placeholders with no matching key
            // stay in the text. A null value leaves its placeholder in place, since the
            // commons-lang replace returns the text unchanged then. Replacements run in map
            // iteration order, so a value containing another placeholder is substituted again only
            // if that key comes later. Example: template "Ask {{q}}" with q mapped to "price"
            // gives "Ask price".
            String key = entry.getKey();
            String value = entry.getValue();
            // 替换 {{变量名}} 格式的占位符
            template = org.apache.commons.lang3.StringUtils.replace(template, "{{" + key + "}}", value);
        }

        return template;
    }

}
