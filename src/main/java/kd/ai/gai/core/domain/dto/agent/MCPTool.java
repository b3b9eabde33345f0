package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * Request Data to call MCP Tool API; refer chatSessionId, runId, toolParams
 * 
 */
@Deprecated
public class MCPTool extends BaseAPI {
	public MCPTool() {

	}

	/**
	 * toolId stays null; only the session, run and parameters are set.
	 */
	public MCPTool(String chatSessionId, Long runId, JSONObject toolParams) {
		super(chatSessionId, runId, toolParams);
	}
}
