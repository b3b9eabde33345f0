package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Request Data to call Cosmic OpenAPI; refer toolId, toolParams, header
 * 
 */
@Deprecated
public class CosmicOpenAPI extends BaseAPI implements Serializable {

	public CosmicOpenAPI() {
		super();
	}


	/**
	 * Ends in the same state as BaseAPI(toolId, toolParams, header), with chatSessionId and runId
	 * left null.
	 */
	public CosmicOpenAPI(Long toolId, JSONObject toolParams, Map<String, String> header) {
		super(toolId, toolParams);
		this.setHeader(header);
	}
	
}
