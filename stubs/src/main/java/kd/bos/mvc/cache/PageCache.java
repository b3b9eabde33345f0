// Stand-in for the host platform class kd.bos.mvc.cache.PageCache.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ExpiringStore;
import kd.bos.form.IPageCache;

/**
 * The string values kept for one page (form instance) by its page id. Every PageCache of the same
 * page id sees the same values (a page view's own page cache should be one of these); a page's
 * values go when it has not been used for two hours.
 */
public class PageCache implements IPageCache {
    private static final long PAGE_IDLE_MILLIS = 2 * 60 * 60 * 1000L;
    private static final ExpiringStore<Map<String, String>> PAGES = new ExpiringStore<>(PAGE_IDLE_MILLIS, true, 0);

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public void put(String key, String value) {
        Map<String, String> page = PAGES.compute(pageId, cur -> cur == null ? new ConcurrentHashMap<>() : cur, PAGE_IDLE_MILLIS);
        if (value == null) {
            page.remove(key);
        } else {
            page.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        Map<String, String> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }

    public void remove(String key) {
        Map<String, String> page = PAGES.get(pageId);
        if (page != null) {
            page.remove(key);
        }
    }
}
