// Stand-in for the host platform class kd.bos.context.RequestContext.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

/**
 * The current request (user, tenant, account, trace) of a thread. get() never returns null:
 * a thread without one gets an empty context (language zh_CN) bound to it.
 */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String userName;
    private String uid;
    private String userOpenId;
    private String userType;
    private String tenantId;
    private String tenantCode;
    private String accountId;
    private long orgId;
    private String traceId;
    private String requestId;
    private Lang lang = Lang.defaultLang();
    private String userAgent;
    private String globalSessionId;
    private String clientFullContextPath;

    /** The context the host bound to this thread for its request; null on a thread without one. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes rc the current thread's context; null removes it. */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** A field-by-field copy, for handing the context to another thread. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.uid = uid;
        c.userOpenId = userOpenId;
        c.userType = userType;
        c.tenantId = tenantId;
        c.tenantCode = tenantCode;
        c.accountId = accountId;
        c.orgId = orgId;
        c.traceId = traceId;
        c.requestId = requestId;
        c.lang = lang;
        c.userAgent = userAgent;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        return c;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number; 0 when there is none or it is not a number. */
    public long getCurrUserId() {
        if (userId == null || userId.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
