/*
 * Carries the caller's identity and environment (user, organisation, account, tenant, language and
 * domain URL) through a flow as plain strings. Every field starts as null and has a matching
 * getter and setter. The setters take snake_case parameter names but store the values into
 * camelCase fields.
 */
package kd.ai.gai.core.domain.dto;

/**
 * @ClassName: FlowContext
 */
public class FlowContext {
    /**
     * Ids are held as strings, not numbers, so no parsing or range check happens in this class.
     */
    private String userId;
    private String userName;
    private String userNumber;
    private String orgId;
    private String accountId;
    private String tenantId;
    private String lang;

    /**
     * Kept apart from the identity fields; if it is never set, it reads back as null.
     */
    private String domainUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String user_id) {
        this.userId = user_id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String user_name) {
        this.userName = user_name;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String user_number) {
        this.userNumber = user_number;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String org_id) {
        this.orgId = org_id;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String account_id) {
        this.accountId = account_id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenant_id) {
        this.tenantId = tenant_id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }
}
