/*
 * Value object that captures the caller's tenant and account from the request context once, at
 * construction, together with the given repo id. Later changes to the context do not alter an
 * existing instance. On a thread with no request context, both tenant and account are null instead
 * of failing. toString lists all three values for logging.
 */
package kd.ai.gai.core.search.index.schema;

import kd.bos.context.RequestContext;

/**
 * Identifies the keyword index of a structured knowledge base: the current tenant and account
 * plus the repo. KeywordServiceHelper builds the index names from it.
 */
public class KeywordIndexSchema {

    private final String tenantId;

    private final String accountId;

    private final Long repoId;

    /**
     * Tenant and account are read from the request context of the calling thread.
     */
    public KeywordIndexSchema(Long repoId) {
        RequestContext rc = RequestContext.get();
        this.tenantId = rc == null ? null : rc.getTenantId();
        this.accountId = rc == null ? null : rc.getAccountId();
        this.repoId = repoId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getRepoId() {
        return repoId;
    }

    @Override
    public String toString() {
        return "KeywordIndexSchema{tenantId='" + tenantId + "', accountId='" + accountId + "', repoId=" + repoId + '}';
    }
}
