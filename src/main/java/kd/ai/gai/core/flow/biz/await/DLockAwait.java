/*
 * Blocks a flow node until a callback arrives, using distributed locks keyed by the callback id
 * and a session-scoped cache for the payload. wait holds an outer lock and returns at once if
 * signal has already cached data. Otherwise it waits up to the timeout on an inner lock with the
 * same key. signal writes the payload, plus an error code when given, to the cache and then
 * force-releases that key. Reading removes both cache entries, so each result is handed out once.
 */
package kd.ai.gai.core.flow.biz.await;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DLockAwait extends AbstractNodeAwait<Action> {
    private static final Log logger = LogFactory.getLog(DLockAwait.class);

    public DLockAwait(Context context, Flow gaiFlow, Action action) {
        super(context, gaiFlow, action);
    }

    /**
     * Returns fail without touching locks or cache when the flow is already cancelled. Otherwise
     * success carries the parsed payload and any non-OK error code, and fail means the inner lock
     * was not taken within timeout.
     */
    public AwaitResult wait(Execution e, String callBackId, long timeout) {
        if (flowCancelledJudge(context, e)) {
            return AwaitResult.fail();
        }

        // Both locks use the callback id as key, which is the same key that signal force-releases
        // after caching the payload.
        DLock dLock = DLock.create(callBackId, "gai-flow engine-sync callback lock");
        DLock innerDLock = DLock.create(callBackId, "gai-flow engine-inner sync callback lock");

        dLock.lock();
        try {
            // Signal may have run before this wait started; in that case the payload is already
            // cached and is returned without blocking.
            String cacheData = FlowCacheData.getCache(context.getChatSessionId(), callBackId); //先判断缓存
            logger.info("DLockAwait wait callBackId={}, getCacheData:{}", callBackId, cacheData);
            if (StringUtils.isNotEmpty(cacheData)) {
                // Arguments are evaluated left to right, so the payload entry is removed before
                // the error-code entry is read and removed.
                return AwaitResult.success(getInjectData(callBackId), getErrorCode(callBackId));
            }
            logger.info("DLockAwait wait callBackId={}, innerDLock tryLock,timeout={}", callBackId, timeout);
            // This success path also reads from the cache, relying on signal having put the data
            // there before it releases the key.
            if (innerDLock.tryLock(timeout)) {
                return AwaitResult.success(getInjectData(callBackId), getErrorCode(callBackId));
            }
        } catch (Exception ex) {
            // On any exception the cached payload for this callback is dropped so a later wait
            // does not read it, and the exception is rethrown.
            logger.info("DLockAwait wait callBackId={},error,clearCache", callBackId, timeout);
            FlowCacheData.clearCache(context.getChatSessionId(), callBackId);
            throw ex;
        } finally {
            logger.info("DLockAwait wait callBackId={},finally", callBackId, timeout);
            innerDLock.unlock();
            innerDLock.close();
            dLock.unlock();
            dLock.close();
        }
        // Reached only when tryLock timed out.
        return AwaitResult.fail();
    }

    /**
     * Consumes the cached payload: getAndRemoveCache deletes it, and parsing with the flow runtime
     * parser config rebuilds the class types that signal wrote with WriteClassName.
     */
    public Object getInjectData(String callBackId) {
        String cacheData = FlowCacheData.getAndRemoveCache(context.getChatSessionId(), callBackId);
        return JSON.parse(cacheData, FlowCacheData.FLOW_RUNTIME_PARSER_CONFIG);
    }

    /**
     * Returns null for an empty callback id, for no cached entry, or for a code equal to
     * Errors.OK, so callers get an ErrorCode only for failures. The entry is removed as it is
     * read.
     */
    public ErrorCode getErrorCode(String callBackId) {
        if (StringUtils.isEmpty(callBackId)) {
            return null;
        }
        String cacheData = FlowCacheData.getAndRemoveCache(context.getChatSessionId(), getErrorCodeCacheKey(callBackId));
        if (StringUtils.isEmpty(cacheData)) {
            return null;
        }
        JSONObject errorCode = JSON.parseObject(cacheData);
        String code = errorCode.getString("code");
        String message = errorCode.getString("message");
        if (Errors.OK.getCode().equals(code)) {
            return null;
        }
        return new ErrorCode(code, message);
    }

    /**
     * The cache writes come before forceUnlock, so the data is in place by the time the key is
     * released.
     */
    @Override
    public void signal(String callBackId, Object params, ErrorCode errorCode) {
        logger.info("DLockAwait signal callBackId={}, Before putCache", callBackId);
        FlowCacheData.putCache(context.getChatSessionId(), callBackId, JSON.toJSONString(params, SerializerFeature.WriteClassName));
        if (errorCode != null) {
            FlowCacheData.putCache(context.getChatSessionId(), getErrorCodeCacheKey(callBackId), JSON.toJSONString(errorCode));
        }
        logger.info("DLockAwait callBackId={}, Before forceUnlock", callBackId);
        DLock.forceUnlock(callBackId);
        logger.info("DLockAwait callBackId={}, After forceUnlock", callBackId);
    }

    /**
     * Prefixes the id: callBackId "cb1" gives "errorCodecb1". This keeps the error entry apart
     * from the payload entry in the same session cache.
     */
    private String getErrorCodeCacheKey(String callBackId) {
        return ("errorCode" + callBackId);
    }
}
