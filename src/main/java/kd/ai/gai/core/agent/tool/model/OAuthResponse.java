/*
 * Mutable bean that fastjson fills from a token response. Each snake-case JSON key is pinned with
 * @JSONField on the field, the getter and the setter. scope needs no annotation because its Java
 * and JSON names match. Fields absent from the JSON stay null.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * OAuth 取令牌接口的响应（RFC 6749 第 5.1 节的字段名），由 fastjson 绑定。
 */
public class OAuthResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "access_token")
    private String access_token;

    @JSONField(name = "token_type")
    private String token_type;

    /**
     * Boxed Long, so a missing expires_in stays null instead of reading as 0; the value is a
     * lifetime in seconds.
     */
    @JSONField(name = "expires_in")
    private Long expires_in;

    /**
     * Optional in a token response; stays null when the server sends none.
     */
    @JSONField(name = "refresh_token")
    private String refresh_token;

    private String scope;

    @JSONField(name = "access_token")
    public String getAccess_token() {
        return access_token;
    }

    @JSONField(name = "access_token")
    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    @JSONField(name = "token_type")
    public String getToken_type() {
        return token_type;
    }

    @JSONField(name = "token_type")
    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    @JSONField(name = "expires_in")
    public Long getExpires_in() {
        return expires_in;
    }

    @JSONField(name = "expires_in")
    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
    }

    @JSONField(name = "refresh_token")
    public String getRefresh_token() {
        return refresh_token;
    }

    @JSONField(name = "refresh_token")
    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
