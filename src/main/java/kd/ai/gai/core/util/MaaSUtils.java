/*
 * Keeps a chat round tied to its MaaS parameters across requests. MaaSContextInit records the
 * current request's trace id in the engine cache under the round id. restoreTraceData reads that
 * id back through getFromContextTraceID, finds the maasParam entry cached under the earlier trace,
 * and copies it under the current trace, so the current request sees the same sourceCode,
 * sceneSessionId and scene.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MaaSUtils {

    private static Log logger = LogFactory.getLog(MaaSUtils.class);

    private static Map<String, String> sourceCodeMap = new HashMap<>(5);
    private static final String MAAS_START_KEY = "maas_start";
    private static Log log = LogFactory.getLog(MaaSUtils.class);

    /**
     * 初始化 MaaSTraceID 到 engine 缓存中，以 roundId 作为缓存标识
     */
    public static void MaaSContextInit(Context context) {
        RequestContext rc = RequestContext.get();
        String chatTraceId = context.getRoundId();
        IAppCache appCache = EngineCache.getAppCache(chatTraceId);
        appCache.put("maasTraceId", rc.getTraceId());
        logger.info("rounid cache:{},rc trace:{}", chatTraceId, rc.getTraceId());

    }

    /**
     *  每次进来时，先从context 取出上一次的traceID，再有当前rc取出sourceID写进 后续的context流程就和之前一样
     *
     */
    public static void restoreTraceData(Context context) {
        String lastContextTraceId = getFromContextTraceID(context.getRoundId());
        log.info("maas chatsessionid:{},rounid:{}, lastContextTraceId:{},currentTraceId:{}", context.getChatSessionId(), context.getRoundId(), lastContextTraceId, RequestContext.get().getTraceId());
        if (lastContextTraceId != null) {
            RequestContext currentContext = RequestContext.get();
            IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(lastContextTraceId));
            String traceCacheStr = sourceCache.get("maasParam", String.class);
            if (StringUtils.isNotEmpty(traceCacheStr)) {
                Map<String, String> newMap = new HashMap<>();
                // Only these three keys are carried over; other entries in the cached JSON are
                // dropped, and a missing key is copied as a null value.
                Map<String, String> cacheMap = (Map<String, String>) JSON.parseObject(traceCacheStr, Map.class);
                newMap.put("sourceCode", cacheMap.get("sourceCode"));
                newMap.put("sceneSessionId", cacheMap.get("sceneSessionId"));
                newMap.put("scene", cacheMap.get("scene"));
                // The round's maasTraceId is not updated on this path, so every later request of
                // the round still reads the first trace id and copies from its cache.
                IAppCache newCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(currentContext.getTraceId()));
                newCache.put("maasParam", JSON.toJSONString(newMap));
            } else {
                MaaSContextInit(context);
            }
        } else {
            // This is the first request of the round, so store the current trace id for later
            // requests to find.
            MaaSContextInit(context);
        }

    }

    public static String getFromContextTraceID(String chatTraceId) {
        IAppCache chatTraceCache = EngineCache.getAppCache(chatTraceId);
        String traceId = chatTraceCache.get("maasTraceId", String.class);
        logger.info("getFromChatTraceID traceId:{}", traceId);
        return traceId;
    }
}
