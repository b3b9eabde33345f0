/*
 * Keeps flow instances, their runtime documents, per-node data and session contexts in a two-level
 * per-session cache (a local memory cache in front of an app cache), with a persistent store as
 * fallback. createFlow decodes a process definition into a new flow instance and caches it.
 * putRuntimeDoc saves the runtime JSON and writes it to the persistent store only when the runtime
 * has an interrupt point. Each write records a LastCacheTime timestamp in both cache levels, so
 * readers drop a local copy whose timestamp is older than the app cache's. clearFlow removes one
 * instance's entries from every store.
 */
package kd.ai.gai.core.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.vo.AskUserOptionVO;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.biz.await.EndPointAwait;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.runtime.FlowCancelManager;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.flow.serialize.deserializer.BosErrorCodeDeserializer;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.ai.gai.flow.flow.core.i.runtime.ResumeErrorParams;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;

/**
 * 此类主要是存放数据
 */
public class FlowCacheData {

    public static final Log log = LogFactory.getLog(FlowCacheData.class);
    /**
     * Filled once by the static initializer and used by getRuntime to parse runtime JSON that was
     * written with class names.
     */
    public static FlowRuntimeParserConfig FLOW_RUNTIME_PARSER_CONFIG = new FlowRuntimeParserConfig();

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private FlowCacheData() {

    }

    static {
        // Runs before any static method, so the parser config is complete before getRuntime first
        // parses a runtime document.
        initParserConfig();
    }

    private static void initParserConfig() {
        // Scans only the kd.ai.gai.core.engine.message package, so Message subclasses declared
        // elsewhere are not added by this scan.
        Reflections reflections = new Reflections("kd.ai.gai.core.engine.message", new SubTypesScanner());
        Set<Class<? extends Message>> messageTypes = reflections.getSubTypesOf(Message.class);
        // 添加全部的Message子类
        messageTypes.forEach(messageType -> FLOW_RUNTIME_PARSER_CONFIG.addAccept(messageType.getName()));
        Set<Class<? extends ActionCallbackMessage>> callbackMessageTypes = reflections.getSubTypesOf(ActionCallbackMessage.class);
        // 添加全部的CallbackMessage子类
        callbackMessageTypes.forEach(messageType -> FLOW_RUNTIME_PARSER_CONFIG.addAccept(messageType.getName()));

        // These fixed types are added to the same accept list as the scanned message classes.
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(FlowNodeLog.class.getName());

        FLOW_RUNTIME_PARSER_CONFIG.addAccept(ErrorCode.class.getName());
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(InterruptInfo.class.getName());
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(ResumePoint.class.getName());
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(ResumeErrorParams.class.getName());
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(AskUserOptionVO.class.getName());


        // ErrorCode values get a dedicated deserializer in addition to being accepted.
        FLOW_RUNTIME_PARSER_CONFIG.putDeserializer(ErrorCode.class, new BosErrorCodeDeserializer());
    }

    public static Flow createFlow(String chatSessionId, long processId) {
        // Passes no callback, so the flow is cached exactly as decoded and translated.
        return createFlow(chatSessionId, processId, null);
    }

    /**
     * Fails with KDBizException when the process is missing or has no flow data. A new instance id
     * is drawn on every call, so two calls for the same process give two separate instances. The
     * result is written only to the caches, with no timestamp, so the first getFlowById treats the
     * local copy as expired and rereads the app cache.
     */
    public static Flow createFlow(String chatSessionId, long processId, Consumer<Flow> beforeCacheAction) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);

        kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            throw new KDBizException(Errors.flowNotExistedError(String.valueOf(processId)));
        }
        String flowBase64Str = process.getFlow();
        if (StringUtils.isEmpty(flowBase64Str)) {
            throw new KDBizException(Errors.flowNotDataError(String.valueOf(processId)));
        }
        Flow flow = JsonUtil.fromBase64String(flowBase64Str);
        long flowId = DB.genLongId("t_gai_process");
        flow.setId(flowId);
        flow.setDefId(processId);
        flow.setNumber(process.getNumber());
        flow.setName(process.getName());
        // The callback runs before translation and encoding, so any changes it makes are what gets
        // cached.
        if (beforeCacheAction != null) {
            beforeCacheAction.accept(flow);
        }
        MLUtils.replaceTranslatedText(processId, flow);
        log.info("实例化流程{}-{}, 流程实例ID{}", chatSessionId, processId, flowId);
        // Encodes the flow again so the cached string carries the new id, definition id, number,
        // name and translated text.
        flowBase64Str = JsonUtil.toBase64String(flow);

        String key = buildFlowInstanceIdKey(flowId);
        appCache.put(key, flowBase64Str);
        localMemoryCache.put(key, flowBase64Str);

        // For session "s1" and process 42, this clears the entry "s1_42" from both cache levels.
        String resultKey = String.format("%s_%s", chatSessionId, processId);
        clearCache(chatSessionId, resultKey);
        return flow;
    }

    /**
     * Looks in the local cache, then the app cache, then the persistent store. A hit in the store
     * is copied back into both caches. Returns null only when no level has the instance.
     */
    public static Flow getFlowById(String chatSessionId, long flowId) {
        String key = buildFlowInstanceIdKey(flowId);

        if (isLocalCacheExpired(chatSessionId, key)) {
            log.info("Flow localMemoryCache expired, clear local cache.");
            clearLocalCache(chatSessionId, key);
        }

        String flowBase64Str = getCache(chatSessionId, key);
        if (StringUtils.isNotEmpty(flowBase64Str)) {
            return JsonUtil.fromBase64String(flowBase64Str);
        }
        flowBase64Str = FlowPersistStore.get(chatSessionId, key);
        if (StringUtils.isNotEmpty(flowBase64Str)) {
            putCache(chatSessionId, key, flowBase64Str);
            return JsonUtil.fromBase64String(flowBase64Str);
        }
        return null;
    }

    public static void clearFlow(String chatSessionId, long flowId) {
        // Closes the message system before any cached state is removed.
        FlowMessageSystem.close(chatSessionId, flowId);

        String flowKey = buildFlowInstanceIdKey(flowId);
        String runtimeDocKey = getRuntimeDocCacheKey(flowId);
        // The ask-user and current-flow-id keys are per session, not per flow, so clearing one
        // flow also clears them for the whole session.
        String askUserKey = chatSessionId + "_ASK_USER";
        String sessionCurrentFlowIdKey = getSessionCurrentFlowIdKey(chatSessionId);

        clearCache(chatSessionId, flowKey);
        clearCache(chatSessionId, runtimeDocKey);
        clearCache(chatSessionId, askUserKey);
        clearCache(chatSessionId, sessionCurrentFlowIdKey);
        clearCache(chatSessionId, "supIndex");

        FlowPersistStore.remove(chatSessionId, flowKey, runtimeDocKey, askUserKey, sessionCurrentFlowIdKey);

        // The host key lives only in the persistent store, so it is removed there and not from the
        // caches.
        String flowHostKey = getFlowHostKey(chatSessionId, flowId);
        FlowPersistStore.remove(chatSessionId, flowHostKey);

        EndPointAwait.clearCache(flowId);

        FlowCancelManager.removeCancellationToken(chatSessionId, flowId);
    }

    public static String getFlowHostKey(String chatSessionId, long flowId) {
        // For session "s1" and flow 7 this gives "s1#7#HOST".
        return chatSessionId + "#" + flowId + "#HOST";
    }

    public static String buildFlowInstanceIdKey(long flowId) {
        return "F_IT_" + flowId;
    }

    /**
     * Reads only the app cache. A miss returns the immutable empty map, so callers must not add to
     * the result.
     */
    public static Map<String, String> getFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        Map<String, String> data = appCache.get(flowNodeKey(flowId, nodeId), Map.class);
        if (data != null) {
            return data;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * A null or empty map is ignored and leaves any existing entry in place; clearing must go
     * through clearFlowNodeData.
     */
    public static void setFlowNodeData(String chatSessionId, long flowId, int nodeId, Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put(flowNodeKey(flowId, nodeId), data);
    }

    public static void clearFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.remove(flowNodeKey(flowId, nodeId));
    }

    private static String flowNodeKey(long flowId, int nodeId) {
        // For flow 7 and node 3 the key is "ND-7-3".
        return String.format("ND-%s-%s", flowId, nodeId);
    }


    /**
     * The context is overwritten on every call. The RequestContext, however, is captured only when
     * no "RC-" entry exists yet, so the first caller's request context is the one kept.
     */
    public static void putContext(String chatSessionId, Context context) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put("CTX-" + chatSessionId, context);

        if (StringUtils.isEmpty(appCache.get("RC-" + chatSessionId, String.class))) {
            appCache.put("RC-" + chatSessionId, SerializationUtils.serializeToBase64(RequestContext.get()));
        }
    }

    /**
     * Falls back to ChatSessionService on a cache miss and re-caches the result through
     * putContext, which also captures the request context if it is absent. Logs an error and
     * returns null when both sources miss.
     */
    public static Context getContext(String chatSessionId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        Context context = appCache.get("CTX-" + chatSessionId, Context.class);
        if (context != null) {
            return context;
        }
        context = ChatSessionService.getChatContext(chatSessionId);
        if (context != null) {
            putContext(chatSessionId, context);
            return context;
        }
        log.error("Context error，chatSessionId:{}", chatSessionId);
        return null;
    }

    /**
     * 主动恢复请求上下文（主要用于异步调用or走线程池的场景）
     */
    public static void restoreRequestContext(String chatSessionId) {
        // Does nothing when no request context was stored.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        try {
            String rcBase64 = appCache.get("RC-" + chatSessionId, String.class);
            if (rcBase64 != null) {
                RequestContext rc = SerializationUtils.deSerializeFromBase64(rcBase64);
                // The current trace id is read before restoring, because the restore replaces the
                // thread's context.
                String curTraceId = RequestContext.get().getTraceId(); // 由于要用cache，本次的traceId一定要保存住，不然日志里会串
                RequestContextCreator.restoreForThreadPool(rc);
                RequestContext.get().setTraceId(curTraceId);
                RequestContextThreadBinder.bind(RequestContext.get());
            }
        } catch (Exception e) {
            // 反序列化出错，先删除cache了
            appCache.remove("RC-" + chatSessionId);
            // The failed entry was removed above, so the next putContext captures a fresh request
            // context.
            log.error(e.getMessage(), e);
        }
    }

    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        // The root page id serves both as the cache partition id and as part of the key.
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        return appCache.get("RootPageId-" + rootPageId, RootPageIdContext.class);
    }

    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext rootPageIdContext) {
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        appCache.put("RootPageId-" + rootPageId, rootPageIdContext);
    }

    /**
     * Writes the local cache first, then the app cache; neither write updates the LastCacheTime
     * timestamp.
     */
    public static void putCache(String chatSessionId, String key, String value) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);

        localMemoryCache.put(key, value);
        appCache.put(key, value);
    }

    /**
     * Any non-null local value is returned through toString. An empty string in the app cache
     * counts as a miss, and an app-cache hit is copied into the local cache.
     */
    public static String getCache(String chatSessionId, String key) {
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);
        Object value = localMemoryCache.get(key);
        if (value != null) {
            return value.toString();
        }

        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String valStr = appCache.get(key, String.class);
        if (StringUtils.isNotEmpty(valStr)) {
            localMemoryCache.put(key, valStr);
            return valStr;
        }

        return null;
    }

    public static void clearCache(String chatSessionId, String key) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);

        localMemoryCache.remove(key);
        appCache.remove(key);
    }

    /**
     * Leaves the app cache untouched, so the next getCache reloads the value from it.
     */
    public static void clearLocalCache(String chatSessionId, String key) {
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);
        localMemoryCache.remove(key);
    }

    /**
     * When the caches hold the value, they are cleared and the persistent store is left unchanged;
     * only a cache miss consumes the entry from the store.
     */
    public static String getAndRemoveCache(String chatSessionId, String key) {
        String val = getCache(chatSessionId, key);
        if (val != null) {
            clearCache(chatSessionId, key);
            return val;
        }

        return FlowPersistStore.getAndRemove(chatSessionId, key);
    }

    public static String getRuntimeDocCacheKey(long flowId) {
        // For flow 7 this gives "7_FLOW_RUNTIME_DOC".
        return String.format("%s_%s", flowId, "FLOW_RUNTIME_DOC");
    }

    /**
     * Writes only to the caches: no persistence and no timestamp update.
     */
    @Deprecated
    public static void putRuntimeDoc(String chatSessionId, long flowId, FlowRuntime runtime) {
        putCache(chatSessionId, getRuntimeDocCacheKey(flowId),
                JSON.toJSONString(runtime.toJson(), SerializerFeature.WriteClassName));
    }

    /**
     * The cache write comes first, then persistence if needed, then the timestamps.
     */
    public static void putRuntimeDoc(String chatSessionId, Flow gaiFlow, FlowRuntime runtime) {
        long flowId = gaiFlow.getId();
        putRuntimeDoc(chatSessionId, flowId, runtime);

        // Without an interrupt point, the runtime lives only in the caches and is lost once they
        // are cleared or evicted.
        if (runtime.getLastInterruptPoint() != null) {
            // 只有存在中断点时才持久化
            FlowPersistStore.put(chatSessionId,
                    getRuntimeDocCacheKey(flowId), JSON.toJSONString(runtime.toJson(), SerializerFeature.WriteClassName));
            FlowPersistStore.put(chatSessionId,
                    buildFlowInstanceIdKey(flowId), JsonUtil.toBase64String(gaiFlow));
            FlowPersistStore.put(chatSessionId,
                    getSessionCurrentFlowIdKey(chatSessionId), String.valueOf(gaiFlow.getId()));

            // 最新Log同步持久化
            TraceUtil.persistFlowTraceInfo(chatSessionId, gaiFlow.getId());
        }

        // 更新最后写Cache时间
        updateLastCacheTime(chatSessionId, getRuntimeDocCacheKey(flowId));
        // Fresh timestamps make other readers whose local copies are older drop them. putCache
        // also writes the same value locally, so this process's own copy stays current.
        updateLastCacheTime(chatSessionId, buildFlowInstanceIdKey(flowId));
        updateLastCacheTime(chatSessionId, getSessionCurrentFlowIdKey(chatSessionId));
    }

    /**
     * Stores the current time in milliseconds as a decimal string in both cache levels.
     */
    private static void updateLastCacheTime(String chatSessionId, String key) {
        putCache(chatSessionId,
                getLastCacheTimeKey(key), String.valueOf(System.currentTimeMillis()));
    }

    /**
     * A missing timestamp at either level counts as expired. For example, a local value of 1000
     * with an app value of 1500 returns true, while equal values return false. A non-numeric value
     * makes Long.parseLong throw.
     */
    private static boolean isLocalCacheExpired(String chatSessionId, String key) {
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);
        Object localCacheTimeStr = localMemoryCache.get(getLastCacheTimeKey(key));
        if (localCacheTimeStr == null) {
            return true;
        }
        long localCacheTimeMS = Long.parseLong(localCacheTimeStr.toString());

        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String appCacheTimeStr = appCache.get(getLastCacheTimeKey(key), String.class);
        if (StringUtils.isEmpty(appCacheTimeStr)) {
            return true;
        }
        long appCacheTimeMS = Long.parseLong(appCacheTimeStr);

        return appCacheTimeMS > localCacheTimeMS;
    }

    private static String getLastCacheTimeKey(String key) {
        return String.format("LastCacheTime#%s", key);
    }

    /**
     * Uses the same freshness check and fallback order as getFlowById, and caches a document found
     * in the persistent store. Rebuilding needs both the session context and the flow instance,
     * since FlowEngine.buildFlow uses them before fromJson restores state. Returns null when no
     * runtime document exists.
     */
    public static FlowRuntime getRuntime(String chatSessionId, long flowId) {
        if (isLocalCacheExpired(chatSessionId, getRuntimeDocCacheKey(flowId))) {
            log.info("Runtime localMemoryCache expired, clear local cache.");
            clearLocalCache(chatSessionId, getRuntimeDocCacheKey(flowId));
        }

        String runtimeJson = getCache(chatSessionId, getRuntimeDocCacheKey(flowId));
        if (StringUtils.isEmpty(runtimeJson)) {
            runtimeJson = FlowPersistStore.get(chatSessionId, getRuntimeDocCacheKey(flowId));
            if (StringUtils.isNotEmpty(runtimeJson)) {
                putCache(chatSessionId, getRuntimeDocCacheKey(flowId), runtimeJson);
            }
        }

        if (StringUtils.isNotEmpty(runtimeJson)) {
            Context context = getContext(chatSessionId);
            Flow gaiFlow = getFlowById(chatSessionId, flowId);
            kd.ai.gai.flow.flow.core.Flow flow = FlowEngine.buildFlow(context, gaiFlow);
            // Parses with the configured accept list and no extra parser features.
            Map runtimeDoc = JSON.parseObject(runtimeJson, Map.class, FLOW_RUNTIME_PARSER_CONFIG, new Feature[0]);
            return flow.fromJson(runtimeDoc);
        }
        return null;
    }

    public static String getSessionCurrentFlowIdKey(String chatSessionId) {
        // For session "s1" this gives "CHATSESSIONID#s1#FLOWID".
        return "CHATSESSIONID#" + chatSessionId + "#FLOWID";
    }
}
