/*
 * Builds typed views over named local memory caches in one shared region, each capped at 30000
 * items with a timeout of 3600. Callers pass either a cache type name, or a type plus a flow id to
 * get one cache per flow. The nested constants hold the type names used by the convenience
 * getters.
 */
package kd.ai.gai.core.flow.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;

public class FlowCacheFactory {

    private static final String LOCAL_CACHE_REGION = "gai_flow_local_cache";

    private FlowCacheFactory() {

    }

    public static <V> FlowCache<String, V> getFlowLocalCache(String cacheTypeNme, long flowId) {
        // Appends the flow id to the type name: type "gai-flow-signal-data" with flowId 42 gives
        // the cache name "gai-flow-signal-data_42".
        return getFlowLocalCache(String.format("%s_%s", cacheTypeNme, flowId));
    }

    public static <V> FlowCache<String, V> getFlowLocalCache(String cacheTypeNme) {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setMaxItemSize(30000);
        cacheConfigInfo.setTimeout(3600);

        LocalMemoryCache cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(LOCAL_CACHE_REGION, cacheTypeNme, cacheConfigInfo);
        // Each call returns a new wrapper, and its lock is not shared with other wrappers over the
        // same cache name.
        return new FlowLocalCache<>(cache);
    }

    public static <V> FlowCache<String, V> getFlowSignalDataCache(long flowId) {
        return getFlowLocalCache(FlowCacheFactory.FlowLocalCacheType.SIGNAL_DATA, flowId);
    }

    public static <V> FlowCache<String, V> getFlowMessagePusherCache() {
        return getFlowLocalCache(FlowLocalCacheType.FLOW_MESSAGE_PUSHER);
    }

    public static <V> FlowCache<String, V> getFlowCancelTokenCache() {
        return getFlowLocalCache(FlowLocalCacheType.FLOW_CANCEL_TOKEN);
    }

    static class FlowLocalCacheType {
        private FlowLocalCacheType() {
        }

        static final String SIGNAL_DATA = "gai-flow-signal-data";

        static final String FLOW_MESSAGE_PUSHER = "gai-flow-message-pusher";

        static final String FLOW_CANCEL_TOKEN = "gai-flow-cancel-token";
    }
}
