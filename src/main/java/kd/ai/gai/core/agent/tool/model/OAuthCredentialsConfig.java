/*
 * Mutable bean with a no-argument constructor. Its four strings bind under camelCase keys, unlike
 * the snake-case keys in CosmicAccessTokenAuthConfig, and nothing checks them.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * OAuth 客户端模式（client_credentials）鉴权配置，由 fastjson 从工具配置的 oauthConfig 绑定。
 * clientSecret 可能是加密后的文本，使用前经 ToolUtils.decoderToolAuthSecret 解密。
 */
public class OAuthCredentialsConfig implements AuthConfig {

    private static final long serialVersionUID = 1L;

    private String tokenUrl;

    private String clientId;

    private String clientSecret;

    /**
     * Optional: stays null when the source JSON has no scope key.
     */
    private String scope;

    public OAuthCredentialsConfig() {
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
