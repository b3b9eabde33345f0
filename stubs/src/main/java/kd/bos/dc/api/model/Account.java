// Stand-in for the host platform class kd.bos.dc.api.model.Account.
package kd.bos.dc.api.model;

import java.io.Serializable;

/**
 * A data centre (account) of a tenant.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accountId;
    private final String tenantId;
    private final String accountName;

    public Account(String accountId, String tenantId, String accountName) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.accountName = accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountName() {
        return accountName;
    }
}
