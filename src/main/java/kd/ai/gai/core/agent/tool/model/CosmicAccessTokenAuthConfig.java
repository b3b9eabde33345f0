/*
 * Mutable bean holding the inputs for fetching a platform access token. The JSON keys client_id
 * and client_secret map to the snake-case fields, while accountId, username and tokenUrl bind
 * under their own names. Nothing here checks that any of the values is present.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 平台 AccessToken 鉴权配置（authtype=cosmic_access_token），由 fastjson 从工具配置的
 * cosmicAccessTokenConfig 绑定；键名与平台取令牌接口的参数名一致（client_id、client_secret）。
 * client_secret 可能是加密后的文本，使用前经 ToolUtils.decoderToolAuthSecret 解密。
 */
public class CosmicAccessTokenAuthConfig implements AuthConfig {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "client_id")
    private String client_id;

    @JSONField(name = "client_secret")
    private String client_secret;

    /**
     * Has no annotation, so it binds under the camelCase key accountId as written.
     */
    private String accountId;

    private String username;

    private String tokenUrl;

    public CosmicAccessTokenAuthConfig() {
    }

    @JSONField(name = "client_id")
    public String getClient_id() {
        return client_id;
    }

    @JSONField(name = "client_id")
    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    @JSONField(name = "client_secret")
    public String getClient_secret() {
        return client_secret;
    }

    @JSONField(name = "client_secret")
    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
