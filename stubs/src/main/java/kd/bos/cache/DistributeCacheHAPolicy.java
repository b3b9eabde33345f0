// Stand-in for the host platform class kd.bos.cache.DistributeCacheHAPolicy.
package kd.bos.cache;

/**
 * How a distributed cache behaves when its server is unavailable. Here the cache lives in this
 * process, so the policy is only kept.
 */
public class DistributeCacheHAPolicy {
    private final boolean highAvailable;
    private final boolean fallbackToLocal;

    public DistributeCacheHAPolicy(boolean highAvailable, boolean fallbackToLocal) {
        this.highAvailable = highAvailable;
        this.fallbackToLocal = fallbackToLocal;
    }

    public boolean isHighAvailable() {
        return highAvailable;
    }

    public boolean isFallbackToLocal() {
        return fallbackToLocal;
    }
}
