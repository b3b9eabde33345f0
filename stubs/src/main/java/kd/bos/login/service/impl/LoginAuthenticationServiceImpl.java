// Stand-in for the host platform class kd.bos.login.service.impl.LoginAuthenticationServiceImpl (reached by name).
package kd.bos.login.service.impl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.util.HexUtils;

/**
 * Issues one-time authorisation codes for a user of an account (the code a user centre exchanges
 * for a token). Codes are random; each is kept with the user and account it was issued for.
 */
public class LoginAuthenticationServiceImpl {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();

    /** A map with the new code under "code", plus "userId" and "accountId". */
    public Map<String, Object> generateAuthorizaCode(HttpServletRequest request, Account account, String userId) {
        if (account == null) {
            throw new IllegalArgumentException("no account to issue a code for");
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String code = HexUtils.toHex(bytes);
        issued.put(code, new String[]{userId, account.getAccountId()});
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("userId", userId);
        result.put("accountId", account.getAccountId());
        return result;
    }
}
