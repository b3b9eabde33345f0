/*
 * Deprecated BaseAPI subtype whose constructors set the tool, session, run and run step ids
 * through the parent.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

@Deprecated
public class CosmicAction extends BaseAPI {

	public CosmicAction() {
	}

	public CosmicAction(Long toolId, String chatSessionId, Long runId, JSONObject toolParams, Long runStepId) {
		super(toolId, chatSessionId, runId, toolParams);
		setRunStepId(runStepId);
	}
	/**
	 * Leaves toolParams null, since the three-argument parent constructor does not set it.
	 */
	public CosmicAction(Long toolId, String chatSessionId, Long runId, Long runStepId) {
		super(toolId, chatSessionId, runId);
		setRunStepId(runStepId);
	}
}
