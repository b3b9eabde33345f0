/*
 * A flow node that stops to ask the user a question and waits for the reply. invoke builds the
 * question from the action's variables and saves a callback entry in the flow cache under the chat
 * session. That entry holds the resume point and the serialized runtime. invoke then stores a
 * process message, pushes the question to the client and hands the execution to its async
 * callback. The debugger hooks and compile do nothing.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AskUserNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(AskUserNodeApplication.class);
    /**
     * Set once in the constructor and reused by every invoke of this node.
     */
    private Context context;
    private Flow gaiFlow;
    private AskUserAction action;

    public AskUserNodeApplication(Context context, Flow gaiFlow, AskUserAction action) {
        super();
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        // Captured before any work and stored as the callback's start timestamp.
        long start = System.currentTimeMillis();
        initExecEnv(context, action, gaiFlow, e);
        AskUserMessage message = buildAskUserMessage(context, gaiFlow, action, e);
        //添加缓存
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        // The resume point and the runtime document saved below are what let a later user reply
        // continue from this node.
        callbackMessage.setResumePoint(e.createResumePoint());
        callbackMessage.setMessage(message);
        callbackMessage.setStartTs(start);
        FlowRuntime runtime = e.getRuntime();
        Map<String, Object> runtimeDoc = runtime.toJson();
        callbackMessage.setRuntimeDoc(runtimeDoc);
        // The cache key is the session id plus a fixed suffix, so the pending question can be
        // found from the session alone.
        FlowCacheData.putCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER", JSONObject.toJSONString(callbackMessage));
        String userContent = MessageHandler.messageToHistory(message.getElementList());
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setAskUser(Boolean.TRUE);
        // The message is stored with the askUser flag set, and its id is passed to the push so the
        // client can refer to the stored record.
        Message chatMessage = MessageService.insertMessage(context.getChatSessionId(),
                userContent, "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        PushMsgService.pushAskUser(context, message.getElementList(), StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), message.isSseAutoClose());
        // This comes last so that the cache entry, stored message and push already exist before
        // control moves to the async path.
        e.asyncCallBack();
    }


    /**
     * Copies the session, flow and node ids plus the input and auto-close flags from the action;
     * the displayed elements come from FlowUtils.toMessages using the action's variable list and
     * input parameter map.
     */
    public AskUserMessage buildAskUserMessage(Context context, Flow flow, AskUserAction askUserAction, Execution e) {
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(askUserAction.getId());

        message.setElementList(FlowUtils.toMessages(context, askUserAction.getVarList(), askUserAction.getInParamMap(), askUserAction, e));
        message.setAllowUserInput(askUserAction.isAllowUserInput());
        message.setSseAutoClose(askUserAction.isSseAutoClose());
        return message;
    }
}
