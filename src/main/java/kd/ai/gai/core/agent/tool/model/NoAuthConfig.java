/*
 * Has no fields; an instance only signals that no credentials apply.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * 无鉴权：不带任何凭据。
 */
public class NoAuthConfig implements AuthConfig {

    private static final long serialVersionUID = 1L;

    public NoAuthConfig() {
        // no credentials
    }
}
