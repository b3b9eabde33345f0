/*
 * Checks that EngineCache.getLocalCache separates its caches by the current RequestContext's
 * account as well as by the given key, by switching the thread's context between two accounts.
 */
package kd.ai.gai.core.engine;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** The instance-level local caches of EngineCache. */
class EngineCacheTest {

    @Test
    void accountsUsingTheSameKeyDoNotShareALocalCache() {
        RequestContext caller = RequestContext.get();
        try {
            RequestContext.set(account("acct-a"));
            EngineCache.getLocalCache("shared-key").put("answer", "for account a");
            RequestContext.set(account("acct-b"));
            assertNull(EngineCache.getLocalCache("shared-key").get("answer"));
        } finally {
            // The caller's context is restored even when an assertion fails, so later tests on
            // this thread keep their own account.
            RequestContext.set(caller);
        }
    }

    private static RequestContext account(String accountId) {
        RequestContext rc = new RequestContext();
        rc.setAccountId(accountId);
        return rc;
    }
}
