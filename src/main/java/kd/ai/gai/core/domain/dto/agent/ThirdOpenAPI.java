/*
 * Requests a call to a third-party OpenAPI tool; all of its state lives in BaseAPI.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * 调用第三方 OpenAPI 工具的请求：工具 id、会话、运行及工具参数（见 BaseAPI）。
 */
public class ThirdOpenAPI extends BaseAPI {

	public ThirdOpenAPI() {
	}

	public ThirdOpenAPI(String chatSessionId, Long runId, JSONObject toolParams) {
		super(chatSessionId, runId, toolParams);
	}

}
