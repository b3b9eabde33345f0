/*
 * Builds request contexts for running work as a given user.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import kd.bos.context.RequestContext;

/**
 * Request contexts for running work as another user.
 */
public class ContextUtil {

    private ContextUtil() {
    }

    /**
     * A new request context of the user in the account and tenant, with the current thread's
     * language (the default when the thread has none). Nothing else is set; the caller copies
     * what it needs.
     */
    public static RequestContext createRequestContext(String accountId, String tenantId, String userId, String userName) {
        // This is a fresh context, not a copy of the current one, so anything not set below, such
        // as the org, stays unset.
        RequestContext rc = new RequestContext();
        rc.setAccountId(accountId);
        rc.setTenantId(tenantId);
        rc.setUserId(userId);
        rc.setUserName(userName);
        RequestContext current = RequestContext.get();
        // The language is copied only when the current thread has a context with a language.
        if (current != null && current.getLang() != null) {
            rc.setLang(current.getLang());
        }
        return rc;
    }
}
