/*
 * Runs the start node of a flow. It parses the start message stored in the execution, writes its
 * values and several system values into the start node's output parameters, registers the flow as
 * a process-type AI source column, applies the start node's report-edit switch to the context, and
 * pushes a waiting message. setOutputParams fills parameters by name, then copies cached session
 * variables onto the "session" group parameters. setUserChatHistory rebuilds the previous round's
 * user input and assistant reply from the round cache to form a capped history. Any change to the
 * context is written back to FlowCacheData under the chat session id.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.domain.dto.FlowContext;
import kd.ai.gai.core.domain.dto.FlowFile;
import kd.ai.gai.core.domain.dto.LLMUserChatHistory;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.flow.var.NodeVariablesInfo;
import kd.ai.gai.core.flow.var.round.RoundCacheManager;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.session.SessionVariableCacheManager;
import kd.ai.gai.core.flow.var.session.SessionVarialbeData;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiLangUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

public class StartNodeApplicationImpl extends AbstractNodeApplication<Start> implements Application, DebuggerAction {

    private static final Log logger = LogFactory.getLog(StartNodeApplicationImpl.class);

    /**
     * 获取用户全部会话记录的条数
     */
    private static final int USER_HISTORY_COUNT = 200;
    /**
     * Upper bound on system.user_chat_history entries. Older entries are dropped from the front,
     * so with 24 entries only the last 20 are kept.
     */
    private static final int USER_CHAT_HISTORY_COUNT = 20;

    private FlowVariableService flowVariableService;
    public StartNodeApplicationImpl(Context context, Flow gaiFlow, Start start) {
        super(context, gaiFlow, start);
        this.flowVariableService = FlowVariableService.getInstance();
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // The execution carries the start message as a JSON string under the key
        // "startFlowMessage", and it is parsed into StartFlowMessage before any output is set.
        StartFlowMessage startFlowMessage = JSON.parseObject((String) e.get("startFlowMessage"), StartFlowMessage.class);
        // 先把输入赋值给算子输出
        setOutputParams(e, startFlowMessage);
        // 新增ai源列
        long processId = this.gaiFlow.getDefId();
        // The flow definition id and the flow number are registered with the PROCESS source code.
        LlmService.addAiccSourceColumn(SourceCodeEnum.PROCESS, processId, this.gaiFlow.getNumber());

        // The switch is looked up in the start node's DEFAULT_GROUP parameters. When it is absent,
        // the context keeps whatever report-edit value it already had.
        Optional<ParamDefinition> enableReportEditParamDefOpt = action.getParamByName("DEFAULT_GROUP", "enableReportEdit");
        if (enableReportEditParamDefOpt.isPresent()) {
            ParamDefinition paramDefinition = enableReportEditParamDefOpt.get();
            // 说明start节点对enableReportEdit有配置对话日志输入图表的开关配置项
            boolean enableReportEdit = Boolean.parseBoolean(paramDefinition.getConstantValue().toString());
            logger.info("enableReportEdit:{}", enableReportEdit);
            context.setEnableReportEdit(enableReportEdit);
            FlowCacheData.putContext(context.getChatSessionId(), context);//上下文已变更，需要刷新缓存
            // Only an enabled switch is written to the chat session record. A false value is
            // applied to the cached context alone.
            if(enableReportEdit){
                //更新一下当前会话表的是否开启图表编辑的开关，方便前端单独从会话表查询
                ChatService.updateChatSessionEnableReportEdit(context);
            }
        }
        // This runs last, after all outputs are set and the context is cached.
        FlowMessageSystem.getFlowMessagePusher(this).pushWaiting(context, gaiFlow.getId(), null);
    }


    /**
     * 把输入赋值给算子输出
     *
     * @param e
     * @param startFlowMessage
     */
    private void setOutputParams(Execution e, StartFlowMessage startFlowMessage) {
        // Only parameters with direction BOTH or OUTPUT are filled here.
        List<ParamDefinition> outputParams = this.action.getParamByDirection(ParamDirection.BOTH, ParamDirection.OUTPUT);
        Map<String, String> mapInParams = startFlowMessage.getInParams();
        IParamManager paramManager = this.getParamManager();
        for (ParamDefinition paramDefinition : outputParams) {
            // Constant parameters keep their configured value and are never overwritten from the
            // message.
            if(paramDefinition.isConstant()){
                continue;
            }
            // Reserved system.* names take their values from the context, caches or services. Any
            // other name is copied from the message's inParams, narrowed to the parameter's type,
            // and left unset when the key is absent.
            switch (paramDefinition.getName()) {
                case "system.user_input":
                    // 优先使用 system.user_input 作为开始节点的入参
                    paramManager.setParamValue(e, action, paramDefinition, mapInParams.getOrDefault("system.user_input",startFlowMessage.getUserInput()));
                    break;
                case "system.chat_sessionid":
                    paramManager.setParamValue(e, action, paramDefinition, context.getChatSessionId());
                    break;
                case "system.skill_id":
                    paramManager.setParamValue(e, action, paramDefinition, startFlowMessage.getProcessId());
                    break;
                case "system.chat_history":
                    // Loads up to 200 stored messages of this chat session and passes them on as a
                    // JSON string, without narrowing.
                    UserHistoryMessage[] userHistoryMessage = ChatHistoryService.getByChatSessionId(USER_HISTORY_COUNT,context.getChatSessionId());
                    paramManager.setParamValue(e, action, paramDefinition, JsonUtil.toJson(userHistoryMessage));
                    break;
                case "system.user_chat_history":
                    setUserChatHistory(e, action, paramDefinition);
                    break;
                case "system.chat_environment":
                    paramManager.setParamValue(e, action, paramDefinition, context.getClientType());
                    break;
                case "system.files":
                    // Attachment ids arrive as one comma-separated string. When the key is missing
                    // an empty string is passed, which still splits into one empty id.
                    setFiles(e, paramDefinition, mapInParams.getOrDefault("system.user_gai_attachments_id", ""));
                    break;
                case "system.execute_date":
                    // Stamps the time at which the start node runs.
                    paramManager.setParamValue(e, action, paramDefinition, KDDateUtils.now());
                    break;
                case "system.context":
                    setContext(e,action,paramDefinition);
                    break;
                default: {
                    if (mapInParams.containsKey(paramDefinition.getName())) {
                        // narrow converts the raw string into the parameter's declared type before
                        // it is stored.
                        paramManager.setParamValue(e, action, paramDefinition, paramDefinition.narrow(mapInParams.get(paramDefinition.getName())));
                    }
                    break;
                }

            }
        }
        // This runs after the loop, so a cached session variable wins over any value set above for
        // the same parameter.
        this.setSessionParam(e);
    }

    /**
     * 将附件地址放到 system.files 中
     * @param e
     * @param filesParamDefinition
     * @param fieldIds
     */
    private void setFiles(Execution e, ParamDefinition filesParamDefinition, String fieldIds) {
        // The ids are split without trimming, so "a, b" yields "a" and " b".
        List<String> fieldIdList = Arrays.asList(fieldIds.split(","));
        List<Attachment> attachments = FileService.queryAttachmentList(fieldIdList);
        // Each attachment becomes one FlowFile carrying its id, name and URL, in the order the
        // query returns them.
        List<FlowFile> flowFiles = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            FlowFile flowFile = new FlowFile();
            flowFile.setId(attachment.getAttPk());
            flowFile.setName(attachment.getFileName());
            flowFile.setUrl(attachment.getFileUrl());
            flowFiles.add(flowFile);
        }
        this.getParamManager().setParamValue(e, this.action, filesParamDefinition, filesParamDefinition.narrow(flowFiles));
    }

    private void setSessionParam(Execution e){
        // Session variables cached under the chat session id are copied onto the start node's
        // "session" group. Nothing happens when there is no cache entry or no such group, and a
        // parameter whose name has no cached variable keeps its value.
        SessionVarialbeData  sessionVarialbeData = SessionVariableCacheManager.get(context.getChatSessionId());
        if(sessionVarialbeData != null){
            List<ParamDefinition> listParamDefinition = gaiFlow.getStart().getParamByGroup("session");
            if(listParamDefinition != null){
                Map<String,NodeVariablesInfo.VariableInfo> variableInfoMap = sessionVarialbeData.getVariableInfoMap();
                for(ParamDefinition paramDefinition : listParamDefinition){
                    String variableName = paramDefinition.getName();
                    if(variableInfoMap.containsKey(variableName)){
                        Object variableInfoValue = variableInfoMap.get(variableName).getObjValue();
                        this.getParamManager().setParamValue(e, this.action, paramDefinition, paramDefinition.narrow(variableInfoValue));
                    }
                }
            }
        }
    }

    /**
     * Builds the history from the round before the current one: for rounds [r1, r2, r3] it reads
     * r2. The start node's cached output supplies the user input and any history passed in through
     * the API. The cached outputs of actions that record history supply the assistant reply.
     */
    private void setUserChatHistory(Execution e,Node node,ParamDefinition paramDefinition)  {
        List<LLMUserChatHistory> listHistory = new ArrayList<>();

        String userInput;

        RoundCacheManager roundCacheManager = RoundCacheManager.getInstance();
        String[] roundIds=roundCacheManager.findAllRounds(context.getChatSessionId());
        // With zero or one round there is no previous round, so the parameter is left unset rather
        // than set to an empty list.
        if(roundIds.length <= 1){
            return;
        }
        //不要最新一轮的数据,直接取上一轮的数据
        String lastedRoundId=roundIds[roundIds.length-2];
        // Round node data is keyed by account id, round id and node id.
        String accountId=RequestContext.get().getAccountId();


        //看最新一轮的开始节点的输入变量里面
        String startNodeId=Integer.toString(gaiFlow.getStart().getId());
        List<RoundNodeData> startRoundNodeDataList = roundCacheManager.getNodeData(accountId,lastedRoundId,startNodeId);
        userInput="";
        String jsonValue;
        // Only the first cached entry of the start node is read. Without one, userInput stays
        // empty and no user/assistant pair is added later.
        if(startRoundNodeDataList != null && startRoundNodeDataList.size() > 0){
            //看最新一轮的用户输入变量
            userInput=startRoundNodeDataList.get(0).getOutputParamValue("system.user_input");

            //看最新一轮的参数变量是否有userChatHistory,如果通过api传入了,那么使用这个userChatHistory
            jsonValue = startRoundNodeDataList.get(0).getOutputParamValue("system.user_chat_history");
            if(StringUtils.isNotEmpty(jsonValue)){
                List<LLMUserChatHistory> historyList = JSON.parseArray(jsonValue,LLMUserChatHistory.class);
                listHistory.addAll(historyList);
            }

        }

        List<Action> actions = this.gaiFlow.getActions();
        String llmAssistantData="";
        String messageAssistantData="";
        String assistantData="";
        boolean isError=false;

        // Actions are scanned in flow order, and a later action overwrites the text of an earlier
        // one of the same kind. The last LLM or repository reply and the last message output
        // therefore win.
        for(Action action:actions){
            if(action.recordHistoryRecord().isPresent()){
                String nodeId=Integer.toString(action.getId());
                //查看最新一轮的大模型调用情况
                List<RoundNodeData> roundNodeDataList = roundCacheManager.getNodeData(accountId,lastedRoundId,nodeId);
                if(roundNodeDataList == null){
                    continue;
                }
                for(RoundNodeData roundNodeData:roundNodeDataList) {
                    // An error in any cached entry clears the round's user input and LLM text and
                    // stops the scan. Only the earlier history is then kept.
                    if (StringUtils.isNotEmpty(roundNodeData.getErrorMessage())) {
                        //异常的用户输入不算上
                        userInput = "";
                        llmAssistantData = "";
                        isError = true;
                        break;
                    }

                    if (action instanceof LLMAction) {
                        LLMAction llmAction=(LLMAction)action;
                        if(llmAction.isStream()) {//流式的消息才需要取这个来存储助手的输出信息
                            llmAssistantData = roundNodeData.getLlmNodeData().getOutputMessage();
                        }
                    } else if(action instanceof RepoReplyAction){
                        RepoReplyAction repoReplyAction=(RepoReplyAction)action;
                        if(repoReplyAction.getRepoReplyConfig() != null && repoReplyAction.getRepoReplyConfig().isShowMessage()) {//展示知识库消息响应内容的才需要获取知识库的内容
                            llmAssistantData = roundNodeData.getLlmNodeData().getOutputMessage();
                        }
                    }else if(action instanceof MessageAction){
                        messageAssistantData = roundNodeData.getMessageOutputParamValue();
                    }
                }
                if(isError){
                    break;
                }
            }
        }

        // The LLM or repository reply is preferred. The message-node output is used only when that
        // reply is empty.
        if(StringUtils.isNotEmpty(llmAssistantData)){
            assistantData=llmAssistantData;
        }else{
            assistantData=messageAssistantData;
        }

      // The pair is appended after any history passed in through the API. It is added only when
      // the round had no error and had user input, and the assistant content may be empty.
      if(!isError&& StringUtils.isNotEmpty(userInput)){
            addUserChatHistory(listHistory,"user",userInput);
            addUserChatHistory(listHistory,"assistant",assistantData);
        }

        // Keeps the newest 20 entries. For 23 entries, subList(3, 23) drops the three oldest, and
        // the result is a view of the original list.
        if(listHistory.size() > USER_CHAT_HISTORY_COUNT){
            listHistory = listHistory.subList(listHistory.size() - USER_CHAT_HISTORY_COUNT, listHistory.size());
        }
        // The list is stored as is, without narrow.
        this.getParamManager().setParamValue(e, this.action, paramDefinition, listHistory);
    }

    /**
     * Gathers the current request's user, tenant, account, org, language and domain URL into a
     * FlowContext. The user number is set only when the current-user lookup returns a record.
     */
    private void setContext(Execution e,Node node,ParamDefinition paramDefinition){
        FlowContext flowContext=new FlowContext();
        RequestContext requestContext = RequestContext.get();
        flowContext.setUserId(String.valueOf(requestContext.getCurrUserId()));
        flowContext.setUserName(requestContext.getUserName());
        DynamicObject user = UserServiceHelper.getCurrentUser("number");

        if (user != null) {
            flowContext.setUserNumber(user.getString("number"));
        }
        flowContext.setTenantId(requestContext.getTenantCode());
        flowContext.setAccountId(requestContext.getAccountId());
        flowContext.setOrgId(String.valueOf(requestContext.getOrgId()));
        flowContext.setLang(GaiLangUtils.getCurrentLangName());
        flowContext.setDomainUrl(UrlService.getDomainContextUrl());
        getParamManager().setParamValue(e, node, paramDefinition, paramDefinition.narrow(flowContext));
    }
    /**
     * Appends one role/content entry in place, so the call order becomes the conversation order.
     */
    private void addUserChatHistory(List<LLMUserChatHistory> listUserChatHistory,String role,String content){
        LLMUserChatHistory userChatHistory=new LLMUserChatHistory();
        userChatHistory.setRole(role);
        userChatHistory.setContent(content);
        listUserChatHistory.add(userChatHistory);
    }
}
