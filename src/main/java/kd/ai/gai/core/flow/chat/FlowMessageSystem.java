/*
 * Keeps one pusher manager per chat session and flow in a shared local cache keyed as
 * chatSessionId_flowId. Callers get the pusher to queue output, call openGate to resume output
 * held back by an ask-user message, and call close when the flow ends.
 */
package kd.ai.gai.core.flow.chat;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.flow.biz.NodeExecution;
import kd.ai.gai.core.flow.cache.FlowCache;
import kd.ai.gai.core.flow.cache.FlowCacheFactory;

public class FlowMessageSystem {

    /**
     * 消息队列的缓存，key: chatSessionId_flowId , value: FlowMessagePusherManager
     */
    private static final FlowCache<String, FlowMessagePusherManager> mapPusherManager = FlowCacheFactory.getFlowMessagePusherCache();

    private FlowMessageSystem() {

    }

    public static <T extends Action> FlowMessagePusher getFlowMessagePusher(NodeExecution<T> execution) {
        return getFlowMessagePusher(execution.getContext().getChatSessionId(), execution.getGaiFlow().getId());
    }


    public static FlowMessagePusher getFlowMessagePusher(String chatSessionId, long flowId) {
        String flowPusherKey = getFlowPusherKey(chatSessionId, flowId);


        // The manager, with its gate and cancellation token, is built only when no entry exists
        // for the key; otherwise the cached one is reused.
        FlowMessagePusherManager pusherManager = mapPusherManager.computeIfAbsent(flowPusherKey, key -> new FlowMessagePusherManager(chatSessionId, flowId));
        return pusherManager.getFlowMessagePusher();
    }

    public static void openGate(String chatSessionId, long flowId) {
        String flowPusherKey = getFlowPusherKey(chatSessionId, flowId);

        FlowMessagePusherManager pusherManager = mapPusherManager.get(flowPusherKey);
        if (pusherManager != null) {
            pusherManager.openGate();
        }
    }

    public static void close(String chatSessionId, long flowId) {
        String flowPusherKey = getFlowPusherKey(chatSessionId, flowId);

        FlowMessagePusherManager pusherManager = mapPusherManager.remove(flowPusherKey);
        if (pusherManager != null) {
            // Stopping the gate stops any pusher that callers still hold from sending, though its
            // messages stay queued; a later lookup for the same key builds a fresh manager.
            pusherManager.getFlowMessageGate().stop();
        }
    }

    //计算指定chatSessionId 和flowId的组合key。
    private static String getFlowPusherKey(String chatSessionId, long flowId) {
        return chatSessionId + "_" + flowId;
    }

}
