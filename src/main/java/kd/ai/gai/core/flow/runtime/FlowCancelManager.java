/*
 * Keeps cancellation tokens for flows in a shared flow cache keyed by session id and flow id, and
 * cancels a flow on whichever instance runs it. createCancellationToken returns the stored token
 * for a key or stores a new one, and removeCancellationToken drops it. cancelFlow compares the
 * flow's host with this instance and either cancels locally or has the owning instance run
 * cancelLocalFlow through the endpoint dispatch service. Cancelling only sets the token's flag;
 * acting on it is left to whoever polls isCancelled.
 */
package kd.ai.gai.core.flow.runtime;

import kd.ai.gai.core.flow.cache.FlowCache;
import kd.ai.gai.core.flow.cache.FlowCacheFactory;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;

public class FlowCancelManager {
    private static final Log logger =
            LogFactory.getLog(FlowCancelManager.class);

    // 存储所有活跃的取消令牌
    private static final FlowCache<String, CancellationToken> cancelTokens;

    static {
        cancelTokens = FlowCacheFactory.getFlowCancelTokenCache();
    }

    private FlowCancelManager() {
    }

    /**
     * 创建新的取消令牌
     *
     * @param chatSessionId 会话
     * @param flowId        工作流id
     * @return 取消令牌
     */
    public static CancellationToken createCancellationToken(String chatSessionId, long flowId) {
        // Both ids are joined with '#', e.g. session "abc" and flow 42 give "abc#42"; every
        // accessor builds the key the same way, so a change here must be mirrored in all of them.
        String key = chatSessionId + "#" + flowId;
        // Repeat calls for the same session and flow return the token already stored, so all
        // callers share one token.
        return cancelTokens.computeIfAbsent(key, k -> new FlowCancellationToken(chatSessionId, flowId));
    }

    /**
     * 获取取消令牌
     */
    public static CancellationToken getCancellationToken(String chatSessionId, long flowId) {
        String key = chatSessionId + "#" + flowId;
        return cancelTokens.get(key);
    }

    /**
     * 移除取消令牌
     */
    public static void removeCancellationToken(String chatSessionId, long flowId) {
        String key = chatSessionId + "#" + flowId;
        cancelTokens.remove(key);
    }

    /**
     * 取消工作流，工作流不在当前实例运行时转发到其所在实例
     **/
    public static void cancelFlow(String chatSessionId, long flowId) {
        String currentHost = FlowEngine.getCurrentInstanceHost();
        String flowHost = FlowEngine.getFlowHost(chatSessionId, flowId);
        // 工作流运行在其他实例上，远程调用该实例取消
        if (flowHost != null && !currentHost.equals(flowHost)) {
            logger.info("cancelFlowFromRemote begin");
            // The target is named by class name and the string "cancelLocalFlow", so renaming that
            // method or changing its parameters breaks remote cancels.
            EndPointDispatchServiceHelper.invoke(
                    flowHost, FlowCancelManager.class.getName(),
                    "cancelLocalFlow", new Object[] {chatSessionId, flowId}
            );
            logger.info("cancelFlowFromRemote end");
        } else {
            // 直接取消本实例上的工作流运行
            cancelLocalFlow(chatSessionId, flowId);
        }
    }

    /**
     * 取消工作流
     */
    public static void cancelLocalFlow(String chatSessionId, long flowId) {
        CancellationToken cancellationToken = FlowCancelManager.getCancellationToken(chatSessionId, flowId);
        // Nothing happens when no token is stored, e.g. after removal or for an unknown flow.
        if (cancellationToken != null) {
            cancellationToken.cancel();
        }
    }
}
