/*
 * Both paths clear cached node state and then end the flow without an error, so neither goes on to
 * a next node. process works with the Context it is given and returns endFlow's Result. callback
 * must first find the Context by chat session and returns nothing.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Withdraws the step a legacy flow waits at. process: the user cancels (for example an ask-user
 * question); the pending question is dropped, the node's partial output cleared and the flow
 * ended without an error. callback: the business page undid the front-end action a node
 * started; the node's output is withdrawn, the reason shown, and the flow ended likewise.
 */
public class UndoHandler implements IMessageHandler<UndoMessage>, IActionCallBack<UndoCallbackMessage> {

    private static final Log log = LogFactory.getLog(UndoHandler.class);

    @Override
    public Result process(Context context, UndoMessage message) {
        String chatSessionId = context.getChatSessionId();
        // A flow id of 0 in the message counts as unset, so the context's current flow is used
        // instead.
        long flowId = message.getFlowId() != 0 ? message.getFlowId() : context.getFlowId();
        log.info("undo flow {} at node {} in session {}", flowId, message.getNodeId(), chatSessionId);
        // The pending ask-user entry is keyed by the session id plus "_ASK_USER".
        FlowCacheData.clearCache(chatSessionId, chatSessionId + "_ASK_USER");
        // Node data is cleared only when both ids are known; with flowId 0 or nodeId 0, only the
        // ask-user entry is removed.
        if (flowId != 0 && message.getNodeId() != 0) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, message.getNodeId());
        }
        // error is false and no code is given, so the flow ends as finished, not failed.
        return FlowNextHandler.endFlow(context, flowId, false, null);
    }

    @Override
    public void callback(UndoCallbackMessage message) {
        String chatSessionId = message.getChatSessionId();
        // As in other callbacks, the Context comes from the cache; without one nothing is cleared
        // or ended.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.error("no context for chat session {}, the undo of node {} is dropped", chatSessionId, message.getNodeId());
            return;
        }
        // Unlike process, there is no fallback here: the message's own flow id is used even when
        // it is 0.
        FlowCacheData.clearFlowNodeData(chatSessionId, message.getFlowId(), message.getNodeId());
        // An empty reason pushes nothing, but the flow still ends.
        if (StringUtils.isNotEmpty(message.getReason())) {
            PushMsgService.pushFakeOk(context, Errors.FAKE_OK.getCode(), message.getReason());
        }
        FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
    }
}
