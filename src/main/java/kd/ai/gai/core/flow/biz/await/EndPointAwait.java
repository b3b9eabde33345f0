/*
 * Blocks a flow node in memory until a callback arrives, coordinating waiter and signaller through
 * a static map of monitor objects and a per-flow signal-data cache. wait parks on the monitor for
 * the callback and either finds data already stored or waits up to the timeout for notifyAll.
 * signal runs signalLocal when callBackHost is the current host. Otherwise it calls the static
 * signalFromRemote on that host, which rebuilds an instance from the cached flow and context and
 * signals locally there. Keys for the monitor, payload and error code all combine flow id and
 * callback id.
 */
package kd.ai.gai.core.flow.biz.await;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.cache.FlowCache;
import kd.ai.gai.core.flow.cache.FlowCacheFactory;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;

public class EndPointAwait extends AbstractNodeAwait<Action> implements Serializable {
    private static final Log logger = LogFactory.getLog(EndPointAwait.class);
    /**
     * Monitors shared by all instances in this JVM, keyed by getLockKey. An entry exists only
     * while a wait is in progress, and signalLocal notifies only if it finds one.
     */
    private static final ConcurrentHashMap<String, Object> mapLocks = new ConcurrentHashMap<>(0);
    //触发回调的主机
    private String callBackHost;

    public EndPointAwait(Context context, Flow gaiFlow, Action action) {
        super(context, gaiFlow, action);
    }

    /**
     * Returns fail if the flow is cancelled, if no data arrives within timeout, or if the thread
     * is interrupted. Success removes both the payload and the error code from the signal cache.
     */
    public AwaitResult wait(Execution e, String callBackId, long timeout) {
        if (flowCancelledJudge(context, e)) {
            return AwaitResult.fail();
        }
        String lockKey = getLockKey(callBackId);
        // computeIfAbsent makes concurrent waits on the same flow and callback share one monitor.
        Object lock = mapLocks.computeIfAbsent(lockKey, k -> new Object());
        try {
            synchronized (lock) {
                FlowCache<String, Object> signalData = FlowCacheFactory.getFlowSignalDataCache(gaiFlow.getId());
                // This check comes before waiting because signalLocal may already have stored the
                // data and notified before this monitor existed.
                if (signalData.containsKey(getInjectDataKey(callBackId))) {
                    logger.info(String.format("%s get signal data", getInjectDataKey(callBackId)));
                    return AwaitResult.success(signalData.remove(getInjectDataKey(callBackId)), (ErrorCode) signalData.remove(getErrorCodeKey(callBackId)));
                }
                // Object.wait releases the monitor while parked. A timeout of 0 waits until
                // notified, with no time limit.
                lock.wait(timeout);
                if (signalData.containsKey(getInjectDataKey(callBackId))) {
                    logger.info(String.format("%s get signal data", getInjectDataKey(callBackId)));
                    return AwaitResult.success(signalData.remove(getInjectDataKey(callBackId)), (ErrorCode) signalData.remove(getErrorCodeKey(callBackId)));
                }
                return AwaitResult.fail();
            }
        } catch (InterruptedException ex) {
            logger.error(ex);
            Thread.currentThread().interrupt();
            return AwaitResult.fail();
        } finally {
            // The monitor is removed on every exit. A later signal then finds no monitor and only
            // stores data, which the next wait picks up through its first containsKey check.
            mapLocks.remove(getLockKey(callBackId));
        }
    }

    /**
     * Compares callBackHost, set through setCallBackHost, with the current instance host to choose
     * between local and remote signalling.
     */
    @Override
    public void signal(String callBackId, Object params, ErrorCode errorCode) {
        //同步触发远端signal
        if (!FlowEngine.getCurrentInstanceHost().equals(getCallBackHost())) {
            logger.info("signalFromRemote begin");
            // The argument array must match signalFromRemote's parameter order: session id, flow
            // id, node id, callback id, payload, error code.
            EndPointDispatchServiceHelper.invoke(getCallBackHost(), EndPointAwait.class.getName(),
                    "signalFromRemote", new Object[]{context.getChatSessionId(), gaiFlow.getId(), action.getId(), callBackId, params, errorCode});
            logger.info("signalFromRemote end");
        } else {
            signalLocal(callBackId, params, errorCode);
        }
    }

    /**
     * Entry point for calls dispatched from another host. It does nothing when the flow is no
     * longer in the session cache.
     */
    public static void signalFromRemote(String chatSessionId, long flowId, int nodeId, String callBackId, Object params, ErrorCode errorCode) {
        logger.info("signalFromRemote");
        Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
        if (gaiFlow == null) {
            logger.info("signalFromRemote gaiFlow =null");
            return;
        }
        logger.info("signalFromRemote - signalLocal begin");
        Context context = FlowCacheData.getContext(chatSessionId);
        // A fresh instance is enough here because the state signalLocal uses lives in the static
        // monitor map and the flow-scoped cache.
        EndPointAwait await = new EndPointAwait(context, gaiFlow, gaiFlow.findActionById(nodeId));
        await.signalLocal(callBackId, params, errorCode);
        logger.info("signalFromRemote - signalLocal end");
    }

    public void signalLocal(String callBackId, Object params, ErrorCode errorCode) {
        logger.info("signalLocal");
        FlowCache<String, Object> signalData = FlowCacheFactory.getFlowSignalDataCache(gaiFlow.getId());
        // A null payload is stored as an empty string, so the waiter still receives a value.
        if (params == null) {
            params = "";
        }
        signalData.put(getInjectDataKey(callBackId), params);
        // The error code is stored even when null; wait removes it together with the payload and
        // casts it.
        signalData.put(getErrorCodeKey(callBackId), errorCode);
        String lockKey = getLockKey(callBackId);
        Object lock = mapLocks.get(lockKey);
        // notifyAll requires holding the monitor, and it wakes every thread waiting on this flow
        // and callback.
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        logger.info("signalLocal end");
    }

    /**
     * For flow id 42 and callback "cb1" this yields "42_cb1_CallBackId". The payload and error
     * keys follow the same pattern with different suffixes.
     */
    private String getLockKey(String callBackId) {
        return gaiFlow.getId() + "_" + callBackId + "_CallBackId";
    }

    private String getInjectDataKey(String callBackId) {
        return gaiFlow.getId() + "_" + callBackId + "_InjectData";
    }

    private String getErrorCodeKey(String callBackId) {
        return gaiFlow.getId() + "_" + callBackId + "_ErrorCode";
    }

    public String getCallBackHost() {
        return callBackHost;
    }

    public void setCallBackHost(String callBackHost) {
        this.callBackHost = callBackHost;
    }

    /**
     * Drops all stored signal data for a flow, including payloads that no wait has consumed yet.
     */
    public static void clearCache(long flowId) {
        FlowCacheFactory.getFlowSignalDataCache(flowId).clear();
    }
}
