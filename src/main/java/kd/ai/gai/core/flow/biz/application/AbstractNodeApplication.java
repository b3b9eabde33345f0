/*
 * Node executors are driven by the flow engine through two hooks: invoke runs the node's own work,
 * and execute handles lifecycle events. For each event, execute first checks for cancellation,
 * then records trace logs, the node's run order and per-round node data. ON_READY stores a start
 * time and, for SetVariable nodes, caches their input parameters in the execution. ON_COMPLETED,
 * ON_SUSPENED and ON_TERMINATED read that state back to build the round record. The state lives in
 * the runtime's root memory and in execution properties, so ON_READY must run before the later
 * events for timings and cached data to exist. Helpers also build chat history lists from the
 * start node's variables or from earlier rounds cached for this node.
 */
package kd.ai.gai.core.flow.biz.application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.biz.DebugNodeExecution;
import kd.ai.gai.core.flow.biz.NodeExecution;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.listener.EventParser;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.var.round.NodeDataExtractor;
import kd.ai.gai.core.flow.var.round.RoundCacheManager;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNodeApplication<T extends Action> extends DebugNodeExecution<T> implements Application, Listener {

    private static final Log logger = LogFactory.getLog(AbstractNodeApplication.class);

    /** 节点Id属性，节点执行顺序 **/
    public static final String PROPERTY_NODE_ID_AT = "NODE_ID_AT_";

    /**
     * This is the running counter in root memory that saveNodeAt uses to number nodes in the order
     * they become ready.
     */
    private static final String PROPERTY_NODE_INDEX = "NODE_INDEX";

    /** SetVariable 节点执行次数 Round 节点缓存 **/
    private static final String PROPERTY_SET_VARIABLE_ROUND_CACHE = "SET_VARIABLE_ROUND_CACHE";

    /** NODE_EXECUTION_TIME 节点执行时间 **/
    private static final String PROPERTY_NODE_EXECUTION_TIME = "NODE_EXECUTION_TIME";

    private static final Logger log = LoggerFactory.getLogger(AbstractNodeApplication.class);

    protected static final String SYSTEM = "ai-gai-core";

    protected AbstractNodeApplication(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    protected abstract void onApplicationInvoke(Execution e);

    /**
     * 执行Listener 监听的事件
     *
     * @param e
     * @param event
     */
    protected void onListenerEvent(Execution e, Event event) {

    }

    /**
     * Node recording is switched on in the current thread's RoundContext only when the action asks
     * for history recording and such a context exists. Otherwise nothing happens.
     */
    @Override
    public void compile(VariableScope variableScope) {
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        if (this.action.recordHistoryRecord().isPresent()) {
            roundContextOptional.ifPresent(roundContext -> {
                roundContext.getConfigManager().enableNodeRecord(this.gaiFlow.getId(), this.action.getId(),
                        this.action.recordHistoryRecord().get());
            });
        }

    }

    @Override
    public void execute(Execution e) {
        // Every step below branches on this event. The finally block uses it too, clearing
        // execution properties only on ON_TERMINATED or ON_TRANSFERRED.
        Event event = EventParser.parse(e.current().getLabel());
        try {
            flowCancelledJudge(context, e);
            // 初始化日志
            initTraceLog(e, event);
            saveNodeAt(e, event);
            // 执行Listener 监听的事件
            onListenerEvent(e, event);
            saveNodeTraceLog(e, event);
            saveRoundNodeInfo(e, event);
        } catch (KDException | kd.ai.gai.exception.KDException ex) {
            logger.error(ex);
            saveErrorTraceLog(e, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex);
            saveErrorTraceLog(e, ex);
            throw new KDBizException(ex, Errors.nodeExecuteError(action.getName(), ex.getMessage()));
        } finally {
            if (event == Event.ON_TERMINATED || event == Event.ON_TRANSFERRED) {
                clearProperties(e);
            }
        }
    }

    /**
     * 保存 RoundNodeInfo 信息
     *
     * @param e
     * @param event
     */
    protected void saveRoundNodeInfo(Execution e, Event event) {
        // Round data is recorded only when three things hold: the node's REQUIRES_TRACE_LOG
        // attribute is Boolean true, a RoundContext is bound to the current thread, and the config
        // manager says this flow and node should be recorded.
        Object bRequireTraceLog = e.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
        if (null == bRequireTraceLog || !((Boolean) bRequireTraceLog)) {
            return;
        }
        Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
        if (!roundContextOptional.isPresent()) {
            return;
        }
        RoundContext roundContext = roundContextOptional.get();
        final Optional<ParamDirection> shouldRecordParamDirection =
                roundContext.getConfigManager().shouldRecord(this.gaiFlow.getId(), this.action.getId());
        if (!shouldRecordParamDirection.isPresent()) {
            log.debug("node:{} is not record", this.action.getName());
            return;
        }
        String blockNodeId = String.valueOf(this.action.getBlockNodeId());

        // 判断是否为 Batch 模式
        if (this.action instanceof BatchAction && !(this instanceof BatchProcessNodeApplicationImpl)) {
            if (BatchAction.Mode.Batch.name().equals(((BatchAction) this.action).getMode())) {
                blockNodeId = String.valueOf(RoundContext.SELF_PARENT_ID);
            }
        }
        boolean batchProcess = this instanceof BatchProcessNodeApplicationImpl;
        // A node counts as virtual only when it runs through BatchProcessNodeApplicationImpl and
        // is not a ParallelAction.
        boolean virtualNode = batchProcess && !(this.action instanceof ParallelAction);

        // ON_READY must come first. It stores the start time that the later branches turn into a
        // duration, and it caches the SetVariable input data that ON_COMPLETED picks up.
        if (event == Event.ON_READY) {
            saveNodeExecutionTime(e);
            roundContext.markNodeAsInitializing(String.valueOf(this.action.getId()),
                     blockNodeId,
                    getIterationIndex(e), virtualNode);
            saveSetVariableActionRoundNodeData(e);
        } else if (event == Event.ON_COMPLETED) {
            // For SetVariable nodes, the record built from inputs cached at ON_READY is used.
            // Every other node gets a fresh record from NodeDataExtractor.
            Optional<RoundNodeData> setVariableRoundNodeData = getSetVariableRoundNodeData(e);
            RoundNodeData roundNodeData = setVariableRoundNodeData
                    .orElseGet(() -> NodeDataExtractor.createActionInfo(this, e, this.action,
                            String.valueOf(this.action.getId()), getIterationIndex(e), shouldRecordParamDirection.get()));
            roundNodeData.setParentNodeId(blockNodeId);
            roundNodeData.setExecutionTime(getNodeExecutionTime(e));
            roundNodeData.setBatchProcess(batchProcess);
            roundNodeData.setVirtualNode(virtualNode);
            roundContext.markNodeAsCompleted(roundNodeData);
        } else if (event == Event.ON_SUSPENED) {
            // A suspension is recorded only when the runtime holds an error, and it is then marked
            // as an error carrying that error's message.
            if (NodeImpl.class.cast(e.getDefine()).getPattern("ASYNC_END") != null
                    && e.contains("async_threads")) {// ASYNC_END的挂起事件不记日志
                return;
            }
            Throwable ex = e.getRuntime().getError();
            if (ex != null) {
                RoundNodeData roundNodeData = NodeDataExtractor.createActionInfo(this, e, this.action,
                        String.valueOf(this.action.getId()), getIterationIndex(e), shouldRecordParamDirection.get());
                roundNodeData.setParentNodeId(blockNodeId);
                roundNodeData.setErrorMessage(getErrorCode(ex).getMessage());
                roundNodeData.setExecutionTime(getNodeExecutionTime(e));
                roundNodeData.setBatchProcess(batchProcess);
                roundNodeData.setVirtualNode(virtualNode);
                roundContext.markNodeAsError(roundNodeData);
            }
        } else if (event == Event.ON_TERMINATED) {
            if (NodeImpl.class.cast(e.getDefine()).getPattern("ASYNC_END") != null
                    && e.contains("async_threads")) {// ASYNC_END的终止事件不记日志
                return;
            }
            RoundNodeData roundNodeData = NodeDataExtractor.createActionInfo(this, e, this.action,
                    String.valueOf(this.action.getId()), getIterationIndex(e), shouldRecordParamDirection.get());
            roundNodeData.setParentNodeId(blockNodeId);
            roundNodeData.setExecutionTime(getNodeExecutionTime(e));
            roundNodeData.setBatchProcess(batchProcess);
            roundNodeData.setVirtualNode(virtualNode);
            roundContext.markNodeAsStop(roundNodeData);
        }

    }

    /**
     * 获取循环索引
     *
     * @param e
     * @return
     */
    private int getIterationIndex(Execution e) {
        int iterationIndex = 0;
        // Inside a block, the block's loopIndex is read first and then BatchIndex, so BatchIndex
        // wins when both are set. For example, loopIndex 2 with BatchIndex 5 gives 5. A top-level
        // Batch-mode BatchAction reads BatchIndex from its own id. In every other case the index
        // stays 0.
        if (this.action.getBlockNodeId() != RoundContext.NO_PARENT_ID.intValue()) {
            Object loopIndex = getParamManager().getParamValue(e, this.action.getBlockNodeId(), "loopIndex", ParamDirection.INPUT);
            Object batchIndex = getParamManager().getParamValue(e, this.action.getBlockNodeId(), "BatchIndex", ParamDirection.INPUT);
            if (loopIndex != null) {
                iterationIndex = (int) loopIndex;
            }
            if (batchIndex != null) {
                iterationIndex = (int) batchIndex;
            }
        } else {
            if (this.action instanceof BatchAction && !(this instanceof BatchProcessNodeApplicationImpl) ) {
                if (BatchAction.Mode.Batch.name().equals(((BatchAction) this.action).getMode())) {
                    Object batchIndex = getParamManager().getParamValue(e, this.action.getId(), "BatchIndex", ParamDirection.INPUT);
                    if (batchIndex != null) {
                        iterationIndex = (int) batchIndex;
                    }
                }
            }
        }
        return  iterationIndex;
    }

    /**
     * Both steps are gated on the REQUIRES_TRACE_LOG attribute. ON_CREATED stashes the parent log
     * id, and ON_READY promotes it and then creates this node's log, so the log is linked to the
     * parent recorded before the async begin.
     */
    private void initTraceLog(Execution e, Event event) {
        Object bRequireTraceLog = e.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
        if (null == bRequireTraceLog || !((Boolean) bRequireTraceLog)) {
            return;
        }

        if (event == Event.ON_CREATED) {
            // 创建日志前，暂存父节点至RuntimeTempParentLogId
            setRuntimeParentLogBeforeAsyncBegin(e);

        }

        if (event == Event.ON_READY) {
            // 将临时父节点更新至RuntimeParentLogId
            setRuntimeParentLogAfterAsyncBegin(e);

            // 创建日志
            createLog(e);
        }
    }

    /**
     * 创建日志前，暂存父节点
     * 
     * @param e
     */
    private void setRuntimeParentLogBeforeAsyncBegin(Execution e) {

        // This only acts on nodes with an ASYNC_BEGIN pattern. It prefers the current parent log's
        // id, falls back to RuntimeParentLogId, and uses an empty string when neither exists.
        NodeImpl nodeImpl = NodeImpl.class.cast(e.getDefine());
        if (nodeImpl.getPattern("ASYNC_BEGIN") != null) {
            String parentLogId = "";
            FlowNodeLog parentLog = (FlowNodeLog) getParentLog(e);

            if (parentLog != null) {
                parentLogId = parentLog.getId();
            } else {
                parentLogId = e.get("RuntimeParentLogId") == null ? "" : e.get("RuntimeParentLogId").toString();
            }
            e.set("RuntimeTempParentLogId", parentLogId);
        }
    }

    /**
     * 将暂存的父节点更新至RuntimeParentLogId
     * 
     * @param e
     */
    private void setRuntimeParentLogAfterAsyncBegin(Execution e) {

        NodeImpl nodeImpl = NodeImpl.class.cast(e.getDefine());
        if (nodeImpl.getPattern("ASYNC_BEGIN") != null) {
            // This copies the id stashed at ON_CREATED. If ON_CREATED never ran,
            // RuntimeTempParentLogId is unset and whatever e.get returns for it is written.
            e.set("RuntimeParentLogId", e.get("RuntimeTempParentLogId"));
        }
    }

    /**
     * 保存 NodeAt 记录
     * 
     * @param e
     * @param event
     */
    private void saveNodeAt(Execution e, Event event) {
        // The run order is kept in the runtime's root memory, so it is shared by all nodes of the
        // run. The first node to become ready gets 1 and the counter moves to 2. Nodes without a
        // NODE_ID attribute neither get a number nor advance the counter.
        if (event == Event.ON_READY) {
            DataArea rootMemory = e.getRuntime().getRootMemory();
            Object nodeIndex = rootMemory.getProperty(PROPERTY_NODE_INDEX);
            if (nodeIndex == null) {
                nodeIndex = 1;
            }

            Object currentNodeId = e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
            if (currentNodeId != null) {
                rootMemory.setProperty(PROPERTY_NODE_ID_AT + currentNodeId, nodeIndex);
                rootMemory.setProperty(PROPERTY_NODE_INDEX, (int) nodeIndex + 1);
            }

        }
    }

    /**
     * 保存节点的开始时间
     * 
     * @param e
     */
    private void saveNodeExecutionTime(Execution e) {
        DataArea rootMemory = e.getRuntime().getRootMemory();

        Object currentNodeId = e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
        if (currentNodeId != null) {
            // The start time is keyed by node id, so a node that becomes ready again overwrites
            // its earlier start time.
            rootMemory.setProperty(PROPERTY_NODE_EXECUTION_TIME + currentNodeId, System.currentTimeMillis());
        }
    }

    /**
     * 获取节点的执行耗时
     * 
     * @param e
     * @return
     */
    private long getNodeExecutionTime(Execution e) {

        DataArea rootMemory = e.getRuntime().getRootMemory();
        Object currentNodeId = e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
        if (currentNodeId != null) {
            Object executionTime = rootMemory.getProperty(PROPERTY_NODE_EXECUTION_TIME + currentNodeId);
            // The result is the milliseconds since this node's ON_READY. For example, a start
            // stored at 1000 and a read at 1350 give 350. Without a NODE_ID or a stored start, the
            // result is 0.
            if (executionTime != null) {
                return System.currentTimeMillis() - (long) executionTime;
            }
        }
        return 0;
    }

    /**
     * 保存 RoundNodeInfo 记录中 Action 的 inParam 信息
     * 
     * @param e
     */
    private void saveSetVariableActionRoundNodeData(Execution e) {
        // NodeDataExtractor decides whether any data is produced. When it is, the data is cached
        // in the execution under a key that includes the iteration index, so each loop or batch
        // iteration keeps its own entry.
        Optional<RoundNodeData> setVariableRoundNodeData =
                NodeDataExtractor.createSetVariableActionInParam(e, this.gaiFlow, this.action,
                        String.valueOf(this.action.getId()), getIterationIndex(e));
        setVariableRoundNodeData.ifPresent(roundNodeData -> {
            e.setProperty(getSetVariableRoundNodeDataCacheKey(getIterationIndex(e)),
                    roundNodeData);
        });
    }

    /**
     * 获取 RoundNodeData
     * 
     * @param e
     * @return
     */
    private Optional<RoundNodeData> getSetVariableRoundNodeData(Execution e) {
        // Only SetVariableAction and SetSessionVariableAction use the ON_READY cache. Every other
        // action gets an empty result and falls back to a fresh record.
        if (!(this.action instanceof SetVariableAction)
                && !(this.action instanceof SetSessionVariableAction)) {
            return Optional.empty();
        }

        if (!e.hasProperty(getSetVariableRoundNodeDataCacheKey(getIterationIndex(e)))) {
            return Optional.empty();
        }

        RoundNodeData setVariableRoundNodeData =
                (RoundNodeData) e.getProperty(getSetVariableRoundNodeDataCacheKey(getIterationIndex(e)));
        // The cached entry is removed once it has been read, so a later completion in the same
        // iteration cannot pick up stale input data.
        e.clearProperty(getSetVariableRoundNodeDataCacheKey(getIterationIndex(e)));

        RoundNodeData roundNodeData =
                NodeDataExtractor.updateSetVariableActionOutParam(e, this.gaiFlow, this.action, setVariableRoundNodeData);
        return Optional.of(roundNodeData);
    }

    private String getSetVariableRoundNodeDataCacheKey(int iterationIndex) {
        // The key concatenates the prefix, the action id and the iteration index with no
        // separator. For example, action 12 in iteration 3 gives SET_VARIABLE_ROUND_CACHE123.
        return PROPERTY_SET_VARIABLE_ROUND_CACHE + this.action.getId() + iterationIndex;
    }

    @Override
    public void invoke(Execution e) {
        try {
            // A cancelled flow skips the node's own work completely. Debug variable values are
            // cached only after onApplicationInvoke returns normally.
            if(flowCancelledJudge(context, e)){
                return;
            }
            onApplicationInvoke(e);
            cacheDebugVarValue(e);
        } catch (KDException | kd.ai.gai.exception.KDException ex) {
            logger.error(ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex, Errors.nodeExecuteError(action.getName(), ex.getMessage()));
        }
    }

    /**
     * 清除属性
     * 
     * @param e
     */
    private void clearProperties(Execution e) {
        Set<String> properties = NodeExecution.Properties.getAllProperties();
        for (String property : properties) {
            e.clearProperty(property);
        }
    }

    protected List<UserHistoryMessage> getProcessUserHistoryMessage(final Execution e,final BigDecimal userHistoryMessageCount)
    {
        List<UserHistoryMessage> listUserHistoryMessage=new ArrayList<>();
        // The history is read from the start node's output variable system.user_chat_history. Each
        // entry is a map with a role and a content.
        Object paramValue=getParamManager().getParamValue(e,this.gaiFlow.getStart().getId(),"system.user_chat_history",ParamDirection.OUTPUT);
        if(paramValue!=null){
            ArrayList<HashMap<String,String>> userChatHistoryList= (ArrayList<HashMap<String, String>>) paramValue;
            ArrayList<HashMap<String, String>> result = new ArrayList(userHistoryMessageCount.intValue()*2);
            int beginIndex=0;
            // Only the last count times 2 entries are kept, one user and one assistant entry per
            // turn. For example, 10 entries with a count of 3 give beginIndex 4, which keeps
            // entries 4 to 9. Each kept entry becomes its own message: role user goes to user, and
            // any other role goes to assistant.
            if(userChatHistoryList.size()>userHistoryMessageCount.intValue()*2)
            {
                beginIndex=userChatHistoryList.size()-userHistoryMessageCount.intValue()*2;
            }
            for(int i=beginIndex;i<userChatHistoryList.size();i++)
            {
                result.add(userChatHistoryList.get(i));
            }
            result.forEach(userChatHistoryMap->{
                UserHistoryMessage userHistoryMessage=new UserHistoryMessage();
                if(userChatHistoryMap.get("role").equals("user"))
                {
                    userHistoryMessage.setUser(userChatHistoryMap.get("content"));
                }
                else
                {
                    userHistoryMessage.setAssistant(userChatHistoryMap.get("content"));
                }
                listUserHistoryMessage.add(userHistoryMessage);
            });
        }
        logger.info("getProcessUserHistoryMessage.listUserHistoryMessage:"+ JsonUtil.toJson(listUserHistoryMessage));
        return listUserHistoryMessage;
    }

    protected List<UserHistoryMessage> getCurrentNodeHistoryMessage(final Execution e, Action currentAction, final BigDecimal userHistoryMessageCount)
    {
        List<UserHistoryMessage> listUserHistoryMessage=new ArrayList<>();
        RoundCacheManager roundCacheManager=RoundCacheManager.getInstance();
        //获取会话下所有的轮次id
        String[] roundIds=roundCacheManager.findAllRounds(this.context.getChatSessionId());
        int beginIndex=0;
        // The loop always stops before the last round id, which is the current turn. For example,
        // 5 rounds with a count of 2 give beginIndex 2, so rounds 2 and 3 are read. With 3 rounds
        // and a count of 3, beginIndex stays 0 and rounds 0 and 1 are read.
        if(roundIds.length>userHistoryMessageCount.intValue()){
            //需要剔除当轮用户输入的数据,所以-1
            beginIndex=roundIds.length-userHistoryMessageCount.intValue()-1;
        }
        List<String> result = new ArrayList<>();
        if (roundIds != null) {
            for (int i = beginIndex; i < roundIds.length-1; i++) {
                result.add(roundIds[i]);
            }
        }
        String accountId= RequestContext.get().getAccountId();
        int index=0;
        for(String roundId :result){
            //查询流程所有节点
            List<Action> actions =this.gaiFlow.getActions();
            String llmAssistantData="";
            String llmUserData="";
            // Only the action whose id matches currentAction is looked at. For LLM, RepoReply and
            // BillNLQuery actions, the last cached node data of that round supplies the user input
            // and the model output.
            for(Action action :actions)
            {
                if(action.getId()!=currentAction.getId())
                {
                    continue;
                }
                String nodeId = Integer.toString(action.getId());
                //获取NodeData 数据
                List<RoundNodeData> roundNodeDataList= roundCacheManager.getNodeData(accountId,roundId,nodeId);
                if(roundNodeDataList!=null)
                {
                    for(RoundNodeData roundNodeData:roundNodeDataList)
                    {
                        if(((action instanceof LLMAction))||
                                ((action instanceof RepoReplyAction))||
                                ((action instanceof BillNLQueryAction)))
                        {
                            llmAssistantData=roundNodeData.getLlmNodeData().getOutputMessage();
                            llmUserData=roundNodeData.getLlmUserInput();
                        }
                    }
                }
                if(StringUtils.isNotEmpty(llmAssistantData))
                {
                    break;
                }
            }
            // Empty strings are skipped by addUserChatHistory, so a round with no stored data adds
            // no messages.
            addUserChatHistory(listUserHistoryMessage,"user",llmUserData);
            addUserChatHistory(listUserHistoryMessage,"assistant",llmAssistantData);
            index++;
        }
        logger.info("getCurrentNodeHistoryMessage.listUserHistoryMessage:"+ JsonUtil.toJson(listUserHistoryMessage));
        return listUserHistoryMessage;
    }

    protected List<UserHistoryMessage> getSessionVariableHistoryMessage(final Execution e, final String userChatHistoryVariableName,final BigDecimal userHistoryMessageCount)
    {
        List<UserHistoryMessage> listUserHistoryMessage=new ArrayList<>();
        // This works like getProcessUserHistoryMessage, but the list is read from the start node's
        // output variable with the given name, trimmed to the last count times 2 entries.
        Object paramValue=getParamManager().getParamValue(e,this.gaiFlow.getStart().getId(),userChatHistoryVariableName,ParamDirection.OUTPUT);
        if(paramValue!=null){
            ArrayList<HashMap<String,String>> userChatHistoryList= (ArrayList<HashMap<String, String>>) paramValue;
            ArrayList<HashMap<String, String>> result = new ArrayList(userHistoryMessageCount.intValue()*2);
            int beginIndex=0;
            if(userChatHistoryList.size()>userHistoryMessageCount.intValue()*2)
            {
                beginIndex=userChatHistoryList.size()-userHistoryMessageCount.intValue()*2;
            }
            for(int i=beginIndex;i<userChatHistoryList.size();i++)
            {
                result.add(userChatHistoryList.get(i));
            }
            result.forEach(userChatHistoryMap->{
                UserHistoryMessage userHistoryMessage=new UserHistoryMessage();
                if(userChatHistoryMap.get("role").equals("user"))
                {
                    userHistoryMessage.setUser(userChatHistoryMap.get("content"));
                }
                else
                {
                    userHistoryMessage.setAssistant(userChatHistoryMap.get("content"));
                }
                listUserHistoryMessage.add(userHistoryMessage);
            });
        }
        logger.info("getSessionVariableHistoryMessage.listUserHistoryMessage:"+ JsonUtil.toJson(listUserHistoryMessage));
        return listUserHistoryMessage;
    }

    /**
     * Only the roles user and assistant with non-empty content add a message. Any other role, or
     * empty content, leaves the list unchanged.
     */
    private void addUserChatHistory(List<UserHistoryMessage>listUserChatHistory,final String role, final String content)
    {
        UserHistoryMessage userHistoryMessage=null;
        if(role.equals("user"))
        {
            if(StringUtils.isNotEmpty(content)) {
                userHistoryMessage=new UserHistoryMessage();
                userHistoryMessage.setUser(content);
            }
        }
        else if(role.equals("assistant"))
        {
            if(StringUtils.isNotEmpty(content)) {
                userHistoryMessage=new UserHistoryMessage();
                userHistoryMessage.setAssistant(content);
            }
        }
        if(userHistoryMessage!=null)
        {
            listUserChatHistory.add(userHistoryMessage);
        }
    }

}
