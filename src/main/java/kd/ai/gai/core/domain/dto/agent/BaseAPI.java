/*
 * Carries the request data for one tool call: which tool, which chat session, run and run step,
 * the JSON parameters, an operation id, a header map and the tool type. Its many constructors each
 * fill a different subset of these fields and leave the rest null, so a consumer must check which
 * ones a given caller set. No constructor sets toolType; it is only assigned through setToolType.
 * CosmicAction, CosmicOpenAPI, MCPTool and RestfulAPI reuse these constructors and setters.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;

/**
 * fields common between MCPTool Api calling,Restful API Calling, COSMIC Action
 *
 */
public class BaseAPI implements Serializable {
	private Long toolId;
	private String chatSessionId;
	private Long runId;

	/**
	 * Stored by reference: the JSONObject passed in or set is the same object callers read back.
	 */
	private JSONObject toolParams;
	private String operationId;


	/**
	 * Null after every constructor; set it with setToolType before reading it.
	 */
	private ToolConstant.ToolType toolType;
	private Map<String,String> header;
	private Long runStepId;

	public BaseAPI() {
	}

	/**
	 * Leaves operationId, header and runStepId null; the runStepId overload builds on this one.
	 */
	public BaseAPI(Long toolId, String chatSessionId, Long runId, JSONObject toolParams) {
		this.toolId = toolId;
		this.chatSessionId = chatSessionId;
		this.runId = runId;
		this.toolParams = toolParams;
	}

	/**
	 * Sets only toolId and toolParams; chatSessionId and runId stay null.
	 */
	public BaseAPI(Long toolId, JSONObject toolParams) {
		this.toolId = toolId;
		this.toolParams = toolParams;
	}

	public BaseAPI(Long toolId, String chatSessionId, Long runId) {
		this.toolId = toolId;
		this.chatSessionId = chatSessionId;
		this.runId = runId;
	}

	public BaseAPI(Long toolId, JSONObject toolParams, Map<String, String> header) {
		this.toolId = toolId;
		this.toolParams = toolParams;
		this.header = header;
	}

	/**
	 * Argument order is toolId, operationId, toolParams, header, unlike the full constructor,
	 * where operationId comes after toolParams.
	 */
	public BaseAPI(Long toolId, String operationId, JSONObject toolParams, Map<String, String> header) {
		this.toolId = toolId;
		this.toolParams = toolParams;
		this.operationId = operationId;
		this.header = header;
	}

    /**
     * Delegates to the four-argument constructor first so the shared fields are set in one place,
     * then adds runStepId.
     */
    public BaseAPI(Long toolId, String chatSessionId, Long runId, JSONObject toolParams, Long runStepId) {
		this(toolId,chatSessionId,runId,toolParams);
		this.runStepId = runStepId;
    }

	/**
	 * No toolId is set; chatSessionId and runId identify the call instead.
	 */
	public BaseAPI(String chatSessionId, Long runId, JSONObject toolParams) {
		this.chatSessionId = chatSessionId;
		this.runId = runId;
		this.toolParams = toolParams;
	}

	public BaseAPI(Long toolId, String chatSessionId, Long runId, JSONObject toolParams, String operationId,
			Map<String, String> header) {
		this.toolId = toolId;
		this.chatSessionId = chatSessionId;
		this.runId = runId;
		this.toolParams = toolParams;
		this.operationId = operationId;
		this.header = header;
	}
	/**
	 * Has no toolId, chatSessionId or runId, so operationId is the only identifier set.
	 */
	public BaseAPI(String operationId, JSONObject toolParams, Map<String, String> header) {
		this.toolParams = toolParams;
		this.operationId = operationId;
		this.header = header;
	}
	public JSONObject getToolParams() {
		return toolParams;
	}

	public void setToolParams(JSONObject toolParams) {
		this.toolParams = toolParams;
	}

	public Long getToolId() {
		return toolId;
	}

	public void setToolId(Long toolId) {
		this.toolId = toolId;
	}

	public String getChatSessionId() {
		return chatSessionId;
	}

	public void setChatSessionId(String chatSessionId) {
		this.chatSessionId = chatSessionId;
	}

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public ToolConstant.ToolType getToolType() {
		return toolType;
	}

	public void setToolType(ToolConstant.ToolType toolType) {
		this.toolType = toolType;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public Long getRunStepId() {
		return runStepId;
	}

	public void setRunStepId(Long runStepId) {
		this.runStepId = runStepId;
	}
}
