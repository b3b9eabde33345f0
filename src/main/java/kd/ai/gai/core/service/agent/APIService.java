/*
 * Abstract base for invoking an agent tool's remote API. call() validates the request stored
 * through setRequest, loads the tool's JSON config through AgentToolService and restores the chat
 * session's request context, then hands off to a subclass's callApi. handlerCall is the shared
 * path for subclasses: it reads the timeout and auth type from the config, builds an APIParam with
 * headers and body parameters, and dispatches to the auth-specific handler. It then lets
 * reHandlerResult post-process the response.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.hander.IOpenAPIHandler;
import kd.ai.gai.core.agent.tool.hander.OpenAPIAuthHandlerFactory;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.NoAuthConfig;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class APIService {
	
	private static final Log logger = LogFactory.getLog(APIService.class);
	
	/**
	 * Seconds used by handlerCall when the tool config has no timeout or a timeout of 0.
	 */
	public static final Integer DEFAULT_TIMEOUT_SECONDS = 120;
	
	/**
	 * Request read by call(); it must be assigned through setRequest first, and call() returns a
	 * failure result while it is null.
	 */
	private BaseAPI request;

	/**
	 * Checks run in order, and the first failing one returns a localized failure result instead of
	 * throwing. The toolId null check must come before getAgentTool, because its long parameter
	 * would throw NullPointerException when unboxing a null id.
	 */
	public BaseResult call() {
		BaseAPI api = this.getRequest();
		if (api == null) {
			return BaseResult.fail(ResManager.loadKDString("请求参数错误，不能为空", "APIService_0", "ai-gai-core"));
		}
		Long toolId = api.getToolId();
		if (toolId == null) {
			return BaseResult.fail(ResManager.loadKDString("toolId参数错误，不能为空", "APIService_1", "ai-gai-core"));
		}
		JSONObject toolParams = api.getToolParams();
		if (toolParams == null) {
			return BaseResult.fail(ResManager.loadKDString("toolParams参数错误，不能为空", "APIService_2", "ai-gai-core"));
		}
		String operationId = api.getOperationId();
		ToolConstant.ToolType toolType = api.getToolType();
		// An empty operationId is accepted only for COSMIC_ACTION tools. For example, a
		// RESTFUL_API request with operationId "" fails here, while a COSMIC_ACTION request with
		// no operationId continues.
		if (ObjectUtils.isEmpty(operationId) && ToolConstant.ToolType.COSMIC_ACTION != toolType) {
			return BaseResult.fail(ResManager.loadKDString("operationId参数错误，不能为空", "APIService_3", "ai-gai-core"));
		}
		AgentTool agentTool = AgentToolService.getAgentTool(toolId);
		if (agentTool == null) {
			return BaseResult.fail(String.format(ResManager.loadKDString("id为%s的工具不存在", "APIService_4", "ai-gai-core"), toolId));
		}
		String toolConfig = agentTool.getConfig();
		String chatSessionId = api.getChatSessionId();
		Long runId = api.getRunId();
		logger.info("chatSessionId:{},runId:{}",chatSessionId, runId);
		// Restoring is skipped when there is no chat session id, so callApi then runs without that
		// session's request context.
		if (!StringUtils.isEmpty(chatSessionId)) {
			FlowCacheData.restoreRequestContext(chatSessionId);
		} 
		
		return this.callApi(toolConfig, api);
	}
	
	/**
	 * Implemented by subclasses and called from call() and callApi(BaseAPI) with the config string
	 * produced by AgentToolService.getAgentTool.
	 */
	protected abstract BaseResult callApi(String manfastString, BaseAPI request);
	
	/**
	 * Hook applied in handlerCall to the auth handler's raw result before it is returned.
	 */
	protected abstract BaseResult reHandlerResult(BaseResult res, OperationParam operationParam);
	
	/**
	 * 处理API请求
	 */
	protected BaseResult handlerCall(String toolConfig, BaseAPI api, OperationParam operationParam) {
		String chatSessionId = api.getChatSessionId();
		Long runId = api.getRunId();
		JSONObject toolParams = api.getToolParams(); 	// 与swagger中属性对应参数
		// The config must be JSON object text; authtype, timeout, headerList and bodyParamList are
		// all read from it.
		JSONObject swagger = JSONObject.parseObject(toolConfig);
		
		String at = swagger.getString("authtype");
		Integer timeout = swagger.getInteger("timeout");
		// Example: a config without timeout, or with timeout 0, gives 120, while timeout 30 stays
		// 30.
		timeout = timeout == null || timeout == 0? DEFAULT_TIMEOUT_SECONDS : timeout;
		// The authtype string is used twice: parseAuthType here picks the handler, and
		// parseAuthConfig re-parses the same config to build the matching credentials object,
		// throwing KDBizException for an unrecognised type.
		AuthType authType = AuthType.parseAuthType(at);
		AuthConfig config = parseAuthConfig(toolConfig);
		
		// 准备API调用参数
		APIParam param = this.handlerAPIParam(operationParam, toolParams, config, swagger, chatSessionId, runId);
		// api.getToolType() must be non-null here, or this line throws.
		param.setToolType(api.getToolType().getType());
		param.setTimeout(timeout);
		
		IOpenAPIHandler handler = OpenAPIAuthHandlerFactory.getHandler(authType);
		return this.reHandlerResult(handler.call(param), operationParam);
	}

	/**
	 * Variant of call() that takes the request directly. Unlike call(), it does not check for a
	 * null request, and it requires a non-empty operationId for every tool type, including
	 * COSMIC_ACTION.
	 */
	protected BaseResult callApi(BaseAPI api) {
		Long toolId = api.getToolId();
		if (toolId == null) {
			return BaseResult.fail(ResManager.loadKDString("toolId参数错误，不能为空", "APIService_1", "ai-gai-core"));
		}
		JSONObject toolParams = api.getToolParams();
		if (toolParams == null) {
			return BaseResult.fail(ResManager.loadKDString("toolParams参数错误，不能为空", "APIService_2", "ai-gai-core"));
		}
		String operationId = api.getOperationId();
		if (ObjectUtils.isEmpty(operationId)) {
			return BaseResult.fail(ResManager.loadKDString("toolParams参数中operationId参数为空", "APIService_5", "ai-gai-core"));
		}
		AgentTool agentTool = AgentToolService.getAgentTool(toolId);
		if (agentTool == null) {
			return BaseResult.fail(String.format(ResManager.loadKDString("id为%s的工具不存在", "APIService_4", "ai-gai-core"), toolId));
		}
		String toolConfig = agentTool.getConfig();
		String chatSessionId = api.getChatSessionId();
		Long runId = api.getRunId();
		logger.info("chatSessionId:{},runId:{}",chatSessionId, runId);
		if (!StringUtils.isEmpty(chatSessionId)) {
			FlowCacheData.restoreRequestContext(chatSessionId);
		} 
		
		return this.callApi(toolConfig, api);
	}
		
	
	/**
	 * Abstract lookup from a tool config and operationId to operation parameters keyed by string;
	 * nothing in this class calls it.
	 */
	protected abstract Map<String, OperationParam> parserOperationParam(String manfastString, String operationId);
	
	/**
	 * 处理 API 鉴权参数
	 */
	protected APIParam handlerAPIParam(OperationParam operationParam, JSONObject toolParams, AuthConfig config, 
			JSONObject toolConfigJo, String chatSessionId, Long runId) {
		// Tool-level headers from headerList form the base list. A missing list becomes an empty
		// array, so the session header can still be appended.
		JSONArray commonHeaders = toolConfigJo.getJSONArray("headerList") ;
		if (commonHeaders == null) {
			commonHeaders = new JSONArray();
		}
		// 构造通用 header
		if (!StringUtils.isEmpty(chatSessionId)) {
			buildChatSessionIdHeader(commonHeaders, chatSessionId, runId);
			logger.info("build commonHeaders : {}",JSONObject.toJSONString(commonHeaders));
		} else {
			logger.error("build commonHeaders,chatSessionId is empty");
		}
		
		
		// 获取公共请求参数
		JSONArray bodyCommonParams = toolConfigJo.getJSONArray("bodyParamList");
		// bodyParamList is passed through as read, so it is null when the config has none.
		APIParam param = new APIParam(toolParams, config, operationParam);
		param.setHeaders(commonHeaders);
		param.setBodyCommonParams(bodyCommonParams);
		return param;
	}
	
	/**
	 * Appends one header entry shaped as key "gaiParams" with a JSON string value. For example,
	 * chatSessionId "s1", runId 5 and no context give a value holding only chatSessionId "s1" and
	 * runId 5.
	 */
	protected void buildChatSessionIdHeader(JSONArray commonHeaders, String chatSessionId, Long runId) {
		JSONObject sidHeader = new JSONObject();
		JSONObject gaiParams = new JSONObject();
		gaiParams.put("chatSessionId", chatSessionId);
		gaiParams.put("runId", runId);
		// 存在上下文
		
		Context context = FlowCacheData.getContext(chatSessionId);
		// Page ids are added only when FlowCacheData holds a context for this session.
		if (context != null) {
			gaiParams.put("PAGE_ID", context.getBizPageId());
			gaiParams.put("ROOT_PAGE_ID", context.getRootPageId());
		}
		sidHeader.put("key", "gaiParams");
		// WriteMapNullValue keeps keys whose value is null, such as a null runId, in the
		// serialized header instead of dropping them.
		sidHeader.put("value", JSONObject.toJSONString(gaiParams, SerializerFeature.WriteMapNullValue));
		commonHeaders.add(sidHeader);
	}
	
	/**
	 * Matches authtype case-insensitively against the supported AuthType values. For service,
	 * OAuth and Cosmic access token types, the named sub-object is serialized and re-parsed into
	 * the typed config class, while no-auth needs no settings. Any other value throws
	 * KDBizException.
	 */
	public static AuthConfig parseAuthConfig(String toolConfig) {
		JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
		String at = toolConfigJo.getString("authtype");
		AuthConfig config;
		if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
			JSONObject serviceConfig = toolConfigJo.getJSONObject("serviceConfig");
			APIKeyAuthConfig apiKeyAuthConfig = JSONObject.parseObject(JSONObject.toJSONString(serviceConfig), APIKeyAuthConfig.class);
			config = apiKeyAuthConfig;
		} else if (StringUtils.equalsIgnoreCase(at, AuthType.OAUTH.getType())) {
			JSONObject oauthConfig = toolConfigJo.getJSONObject("oauthConfig");
			OAuthCredentialsConfig oAuthConfig = JSONObject.parseObject(JSONObject.toJSONString(oauthConfig), OAuthCredentialsConfig.class);
			config = oAuthConfig;
		} else if (StringUtils.equalsIgnoreCase(at, AuthType.NO_AUTH.getType())) {
			config = new NoAuthConfig();
		} else if (StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
			JSONObject cosmicConfig = toolConfigJo.getJSONObject("cosmicAccessTokenConfig");
			CosmicAccessTokenAuthConfig cosmicAccessTokenConfig = JSONObject.parseObject(JSONObject.toJSONString(cosmicConfig), CosmicAccessTokenAuthConfig.class);
			config = cosmicAccessTokenConfig;
		} else {
			throw new KDBizException(ResManager.loadKDString("暂不支持的鉴权类型。", "APIService_6", "ai-gai-core"));
		}
		return config;
	}
	
	
	protected BaseAPI getRequest() {
		return request;
	}

	protected void setRequest(BaseAPI request) {
		this.request = request;
	}
}
