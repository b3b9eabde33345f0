package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * Request Data structure to Call OpenAPI; refer toolId, chatSessionId, runId, toolParams
 *
 */
@Deprecated
public class RestfulAPI extends BaseAPI {

	public RestfulAPI() {
	}

	public RestfulAPI(String chatSessionId, Long runId, JSONObject toolParams) {
		super(chatSessionId, runId, toolParams);
	}

	/**
	 * Sets only toolId and toolParams, so chatSessionId and runId stay null.
	 */
	public RestfulAPI(Long toolId,  JSONObject toolParams) {
		super(toolId,toolParams);
	}

}
