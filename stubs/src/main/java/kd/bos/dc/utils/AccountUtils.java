// Stand-in for the host platform class kd.bos.dc.utils.AccountUtils.
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

/**
 * The accounts of this host: the current request's account (its tenant; its name is the setting
 * "host.account.name", else the id). Other ids name no account.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /** The account with this id; null when there is none. */
    public static Account getAccountById(String accountId) {
        RequestContext rc = RequestContext.get();
        if (accountId == null || rc == null || !accountId.equals(rc.getAccountId())) {
            return null;
        }
        return new Account(accountId, rc.getTenantId(), System.getProperty("host.account.name", accountId));
    }
}
