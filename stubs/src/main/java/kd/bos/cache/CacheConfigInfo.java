// Stand-in for the host platform class kd.bos.cache.CacheConfigInfo.
package kd.bos.cache;

/**
 * Settings of a local memory cache: how many items it holds (0: no limit), the timeout in
 * seconds (0: entries never expire), and whether the timeout counts from the write only
 * (timeToLive) or restarts on every read (the default).
 */
public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;
    private boolean timeToLive;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
