/*
 * Runs a prompt (LLM) node of a flow. It builds an LLMActionMessage from the node's settings and
 * the execution's inputs, then turns it into an LLMMessage carrying either a stored prompt
 * reference or an inline Prompt with filled template text, plus chat history and images, and hands
 * it to HandlerFactory. A synchronous call copies the handler's result into the callback message
 * and injects it at once through PromptNodeCallbackImpl. An asynchronous call makes the execution
 * wait for a callback keyed by a resume point created before dispatch. fillVariable fills the
 * templates by plain {{key}} text substitution.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.agent.tool.util.UrlValidator;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.biz.callback.PromptNodeCallbackImpl;
import kd.ai.gai.core.flow.multimodel.ImageBase64Encoder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 提示词节点实现类
 */
public class PromptNodeApplicationImpl extends AbstractNodeApplication<LLMAction> {
    private static final Log log = LogFactory.getLog(PromptNodeApplicationImpl.class);

    private static final int USER_HISTORY_COUNT = 200;

    public PromptNodeApplicationImpl(Context context, Flow gaiFlow, LLMAction action) {
        super(context,  gaiFlow, action);
    }

    /**
     * Builds and dispatches the model request for execution e. start is read before the message is
     * built, so the saved node log covers message building, the handler call and result checks.
     * Throws KDBizException when the service lookup, model parse or handler result fails, and
     * RuntimeException for rejected image URLs.
     */
    @Override
    protected void onApplicationInvoke(Execution e) {
        long start = System.currentTimeMillis();
        LLMActionMessage message = buildLLMActionMessage(e);
        getLog(e).logInput("message", message);
        // The callback message starts with an OK code and parsed output enabled; the sync path
        // fills it via syncCallback, the async path leaves it for the engine's later callback.
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setErrCode(Errors.OK.getCode());
        callbackMessage.setParseOutput(true);
        //回调组装需要的信息
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());
        // The resume point must exist before the handler runs, because the async branch waits on
        // its callback id.
        callbackMessage.setResumePoint(e.createResumePoint());
        callbackMessage.setShowMessage(action.isShowMessage());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        final int promptType = action.getPromptType();
        // For a custom prompt only the stored prompt id, user input and repository ids are passed
        // on; otherwise an inline Prompt is built from the node's own template.
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            llmMessage.setUserInput(message.getUserInput());
            llmMessage.setPromptId(message.getPromptId());
            llmMessage.setRepoIdList(message.getRepoIdList());
        } else {
            Prompt prompt = new Prompt();
            prompt.setId(2002989110637102080L);
            String serviceNumber = message.getLlm();
            prompt.setServiceNumber(message.getLlm());
            // A null or empty service map aborts the node with a no-service error.
            Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
            if (service == null || service.isEmpty()) {
                throw new KDBizException(Errors.getNO_AICC_SERVICE());
            }
            String llmNumber = (String) service.get("llm");
            if (StringUtils.isEmpty(llmNumber)) {
                // AICC服务没有配置模型，默认取AICC服务的编码作为模型备用
                llmNumber = serviceNumber;
            }
            // LLM.parse returning null means the number matches no known model, which also aborts
            // the node.
            LLM llm = LLM.parse(llmNumber);
            if (llm == null) {
                throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
            }
            prompt.setLlm(llm);
            prompt.setRemembercount(0);
            String modelParams = action.getModelParams();
            // Non-empty model params switch the style to CUSTOM and pass the raw string on;
            // otherwise PRECISION is used.
            if (StringUtils.isNotEmpty(modelParams)) {
                prompt.setLlmStyle(LlmStyle.CUSTOM);
                prompt.setCustomStyle(modelParams);
            } else {
                prompt.setLlmStyle(LlmStyle.PRECISION);
            }
            prompt.setReference(Boolean.FALSE);
            prompt.setChunkIdList(null);

            String userPrompt = message.getPromptTemplateContent().getUserPrompt();
            String sysPrompt = message.getPromptTemplateContent().getSysPrompt();


            Map<String,String> paramMap = message.getParams();

            // Both templates are filled from the node's input params, e.g. user prompt "Summarize
            // {{text}}" with params {text=abc} becomes "Summarize abc"; the filled system prompt
            // goes into the Prompt and the filled user prompt becomes the user input.
            String filledUserPrompt = fillVariable(userPrompt, paramMap);
            String filledSysPrompt = fillVariable(sysPrompt, paramMap);

            prompt.setPrompt(filledSysPrompt);
            llmMessage.setUserInput(filledUserPrompt);
            prompt.setPromptType(action.getPromptType());
            // Each output param becomes a PromptOutVar with its name as var and its description as
            // display name; only a param whose name matches the GPT_OUTPUT var, ignoring case, is
            // taken as plain text, every other one is marked for JSON parsing.
            List<ParamDefinition> outputParamDefList = action.getParamByGroup(action.getOutputParamGroup());
            List<PromptOutVar> promptOutVarList = new ArrayList<>(outputParamDefList.size());
            for (ParamDefinition paramDef : outputParamDefList) {
                PromptOutVar promptOutVar = new PromptOutVar();
                promptOutVar.setVar(paramDef.getName());
                promptOutVar.setName(paramDef.getDescription());
                if (paramDef.getName().equalsIgnoreCase(OutPreVar.GPT_OUTPUT.getVar())) {
                    promptOutVar.setJsonAnalysis(false);
                } else {
                    promptOutVar.setJsonAnalysis(true);
                }
                promptOutVarList.add(promptOutVar);
            }
            prompt.setPromptOutVarList(promptOutVarList);
            llmMessage.setPrompt(prompt);
        }
        llmMessage.setStream(message.isStream());
        // Params, stream and sync are set for both prompt types.
        llmMessage.setParamMap(message.getParams());
        llmMessage.setSync(message.isSync());

        // With no history config, no history is set at all; when history is disabled an empty list
        // is set explicitly; an unlisted context source also leaves history unset.
        LLMUserChatHistoryConfig llmUserChatHistoryConfig = action.getLLMUserChatHistory();
        if(llmUserChatHistoryConfig != null){
            if(llmUserChatHistoryConfig.getOpenUserChatHistory()){
                switch (llmUserChatHistoryConfig.getContextSource()){
                    case session_variable_history:
                        //变量历史会话记录
                        llmMessage.setHistory(getSessionVariableHistoryMessage(e , llmUserChatHistoryConfig.getSessionVariableName() , llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    case node_history:
                        //当前节点历史会话记录
                        llmMessage.setHistory(getCurrentNodeHistoryMessage(e , action , llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    case process_history:
                        //当前流程历史会话消息
                        llmMessage.setHistory(getProcessUserHistoryMessage(e , llmUserChatHistoryConfig.getUserChatHistoryCount()));
                        break;
                    default:
                        break;
                }
            }else{
                //不启用当前的历史消息
                List<UserHistoryMessage> listUserHistoryMessage = new ArrayList<>();
                llmMessage.setHistory(listUserHistoryMessage);
            }
        }
        // Images are only attached when the multiModelImageUrl input is a List; any other type is
        // ignored. Server mode 0 sends base64-encoded images, mode 1 sends the URLs unchanged
        // after checks, and any other mode sends none.
        if (action.isEnableMultiModel()) {
            Map<String, Object> inputParamMap = getInputParamMap(e);
            Object multiModelImageUrl = inputParamMap.get("multiModelImageUrl");
            if (multiModelImageUrl instanceof List) {
                if (action.getMultiModelImageServer() == 0) {
                    //图片转base64
                    List<String> paths = ImageBase64Encoder.encodeImagesToBase64((List<String>) multiModelImageUrl);
                    llmMessage.setImages(paths);
                } else if (action.getMultiModelImageServer() == 1) {
                    // Every entry must pass both URL validators and the image-type check; the
                    // first failing entry stops the node with a localized error.
                    for (Object o : (List<?>) multiModelImageUrl) {
                        if (!UrlValidator.isValidUrl(o.toString())) {
                            throw new RuntimeException(ResManager.loadKDString("视觉理解输入为非法URL地址。", "PromptNodeApplicationImpl_0", "ai-gai-core",  new Object[0]  ));
                        }
                        if (!kd.ai.gai.core.flow.multimodel.UrlValidator.isValidUrl(o.toString())) {
                            throw new RuntimeException(ResManager.loadKDString("视觉理解输入为非法URL地址。", "PromptNodeApplicationImpl_0", "ai-gai-core",  new Object[0]  ));
                        }
                        if (!kd.ai.gai.core.flow.multimodel.UrlValidator.isImageUrl(o.toString())) {
                            throw new RuntimeException(ResManager.loadKDString("视觉理解输入仅支持图片类型的文件。", "PromptNodeApplicationImpl_1", "ai-gai-core",  new Object[0]  ));
                        }
                    }
                    llmMessage.setImages((List<String>)multiModelImageUrl);
                }
            }
        }

        Result result = HandlerFactory.runHandler(context, llmMessage);
        // 异步回调操作
        result.setCallback(!message.isSync());
        // A sync result carries its task id in the data map, an async one in the result's own task
        // id.
        if (message.isSync()) {
            getLog(e).logMetaData("taskId", result.getData().get("taskId"));
        } else {
            getLog(e).logMetaData("taskId", result.getTaskId());
        }
        // A non-OK error code throws before the node log is saved, so failed handler calls leave
        // no trace record here.
        if (!result.getErrorCode().equals(Errors.OK)) {
            throw new KDBizException(Errors.nodeExecuteError(action.getName(), JSON.toJSONString(result.getErrorCode())));
        }
        long end = System.currentTimeMillis();
        //保存节点日志
        Node node = gaiFlow.findNodeById(action.getId());
        TraceUtil.saveFlowNodeLog(result, context, gaiFlow, node, message, action, start, end, result.getData());
        // Sync calls fill the callback message from the result and inject it immediately; async
        // calls suspend the execution until the callback arrives or the configured timeout passes.
        if (message.isSync()) {
            syncCallback(result, callbackMessage);
            new PromptNodeCallbackImpl(context, gaiFlow, action).inject(e, callbackMessage);
        } else {
            //等待回调
            e.awaitCallBack(callbackMessage.getResumePoint().getCallBackInfo().getCallBackId(),
                    GaiParamConfigService.getFlowAwaitCallbackTimeout());
        }

    }

    /**
     * Copies a synchronous handler result into the callback message. llmValue fills both llmValue
     * and allMsg; jsonValue, citationInfos and searchInfos are deserialized only when non-empty. A
     * non-numeric totalTokens makes Long.valueOf throw NumberFormatException. Stream is cleared
     * and end set, since the whole answer arrived at once.
     */
    public static void syncCallback(Result result, LLMParsedMessage callbackMessage) {
        Map<String, String> data = result.getData();
        callbackMessage.setLlmValue(data.get("llmValue"));
        callbackMessage.setAllMsg(data.get("llmValue"));
        callbackMessage.setTaskId(data.get("taskId"));
        if (StringUtils.isNotEmpty(data.get("jsonValue"))) {
            callbackMessage.setJsonValue(SerializationUtils.fromJsonString(data.get("jsonValue"), Map.class));
        }
        if (StringUtils.isNotEmpty(data.get("citationInfos"))) {
            List<?> citationInfos = SerializationUtils.fromJsonStringToList(data.get("citationInfos"), KnowledgeCitationData.class);
            callbackMessage.setCitationInfos((List<KnowledgeCitationData>) citationInfos);
        }
        if (StringUtils.isNotEmpty(data.get("searchInfos"))) {
            List<?> searchInfos = SerializationUtils.fromJsonStringToList(data.get("searchInfos"), LLMSearchInfo.class);
            callbackMessage.setSearchInfos((List<LLMSearchInfo>) searchInfos);
        }
        String totalTokens = data.get("totalTokens");
        if (StringUtils.isNotEmpty(totalTokens)) {
            callbackMessage.setTotalTokens(Long.valueOf(totalTokens));
        }
        callbackMessage.setStream(false);
        callbackMessage.setEnd(true);
    }

    /**
     * Gathers the node's request fields. Both prompt types take params from the input map
     * converted to strings; custom prompts add the prompt id, user input and repository ids,
     * template prompts add the model number and template content.
     */
    public LLMActionMessage buildLLMActionMessage(Execution e) {
        LLMActionMessage message = new LLMActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setStream(action.isStream());
        message.setMergeLastMessageCard(action.isMergeLastMessageCard());
        final int promptType = action.getPromptType();
        // 同一套消息使用不同的入参
        if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
            message.setPromptId(action.getLlmPromptId());
            message.setUserInput(getUserInput(e));
            // 自定义提示词时才有的参数指定
            message.setRepoIdList(getRepoIdList(e));
            message.setParams(toStringMap(getInputParamMap(e)));
        } else {
            message.setLlm(action.getLlm());
            message.setPromptTemplateContent(action.getPromptTemplateContent());
            message.setParams(toStringMap(getInputParamMap(e)));
        }

        // Sync is only forced on for nodes inside a parallel block; otherwise the message keeps
        // its default. The block node looked up here is assumed to exist.
        if (action.isBlockInnerNode() && gaiFlow.findNodeById(action.getBlockNodeId()).isParallelBlockNode()) {
            // 并行块内的LLM节点同步调用
            message.setSync(true);
        }

        return message;
    }

    /**
     * Reads the repoMapper param as a comma-separated id string, e.g. "12, 34" gives [12, 34];
     * each piece is trimmed, so spaces are allowed, but an empty piece as in "12,,34" makes
     * parseLong throw. A missing param or empty value returns an empty list.
     */
    private List<Long> getRepoIdList(Execution e) {
        Optional<ParamDefinition> repoParamDef = action.getParamByName("DEFAULT_GROUP", "repoMapper");
        if (repoParamDef.isPresent()) {
            Object repoIds = getParamManager().getParamValue(e, action, repoParamDef.get());
            if (repoIds != null && StringUtils.isNotEmpty(repoIds.toString())) {
                String[] idArray = repoIds.toString().split(",");
                List<Long> repoIdList = new ArrayList<>(idArray.length);
                for (String idStr : idArray) {
                    repoIdList.add(Long.parseLong(idStr.trim()));
                }
                return repoIdList;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Prefers the value mapped to userInputMapper and falls back to the superclass input only when
     * that param is not defined; a null value becomes an empty string.
     */
    @Override
    protected String getUserInput(Execution e) {

        Optional<ParamDefinition> userInputParam = action.getParamByName("DEFAULT_GROUP", "userInputMapper");
        Object userInputValue = "";
        if (userInputParam.isPresent()) {
            userInputValue = getParamManager().getParamValue(e, action, userInputParam.get());
        } else {
            userInputValue = super.getUserInput(e);
        }
        return (userInputValue == null ? "" : userInputValue.toString());
    }

    /**
     * A blank template, including null, or a null or empty map returns the template unchanged.
     * Entries are replaced one by one in map iteration order, so a value that itself contains a
     * placeholder may be replaced by a later entry; a null value leaves its placeholder in place,
     * as commons-lang3 replace returns the text unchanged.
     */
    public  String fillVariable(String template, Map<String,String> variableMap) {
        if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
            return template;
        }
        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            template = org.apache.commons.lang3.StringUtils.replace(template,"{{" + key + "}}", value);
        }
        return template;
    }

}
