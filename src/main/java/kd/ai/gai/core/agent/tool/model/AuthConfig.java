package kd.ai.gai.core.agent.tool.model;

import java.io.Serializable;

/**
 * 工具接口鉴权配置的公共类型。APIService.parseAuthConfig 按工具配置中的 authtype
 * 构造具体的实现（NoAuthConfig、APIKeyAuthConfig、OAuthCredentialsConfig、CosmicAccessTokenAuthConfig），
 * 鉴权处理器再把它转换回自己的类型。
 */
public interface AuthConfig extends Serializable {
}
