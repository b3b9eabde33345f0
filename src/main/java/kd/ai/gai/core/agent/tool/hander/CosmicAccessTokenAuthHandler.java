/*
 * Calls a Cosmic OpenAPI endpoint after fetching a fresh access token on every call. The token
 * route depends on tokenUrl. A URL containing api/login.do takes a two-step route, getAppToken
 * then a login post; any other URL posts client credentials through getAccessToken. The token goes
 * into the accesstoken header, and the request is dispatched as in the other handlers. The
 * response's output string is then parsed as JSON and judged by its errorCode. A StringBuilder is
 * shared with the app-token route to collect error text for the final failure message.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 苍穹AccessToken鉴权处理类，每次调用时重新获取token
 *
 */
public class CosmicAccessTokenAuthHandler extends BaseHandler implements IOpenAPIHandler {

	private static final Log logger = LogFactory.getLog(CosmicAccessTokenAuthHandler.class);

	@Override
	public BaseResult call(APIParam params) {
		JSONObject toolParams = params.getToolParams();
		OperationParam operationParam = params.getOperationParam();
		Map<String, String> headerParamsMap = new HashMap<>();
		Map<String, Object> queryParamsMap = new HashMap<>();
		Map<String, Object> pathParamsMap = new HashMap<>();
		String toolType = params.getToolType();
		logger.info("toolType:{}", toolType);
		Integer timeout = params.getTimeout();
		setReadTimeout(timeout);
		JSONArray headers = params.getHeaders();
		JSONArray bodyCommonParams = params.getBodyCommonParams();

		//处理工具属性参数
		preHandler(toolType,toolParams,operationParam,headerParamsMap,queryParamsMap,pathParamsMap,headers,bodyCommonParams);


		CosmicAccessTokenAuthConfig config = (CosmicAccessTokenAuthConfig)params.getConfig();
		// client Id
		String clientId = config.getClient_id();
		// client secret
		String clientSecret = ToolUtils.decoderToolAuthSecret(config.getClient_secret());
		// 账套id
		String accountId = config.getAccountId();
		// 用户名
		String username = config.getUsername();
		String tokenUrl = config.getTokenUrl();
		String accessToken = null;
		StringBuilder sb = new StringBuilder();
		// 判断是否需为旧版本OpenAPI
		if(tokenUrl.endsWith("api/login.do") || tokenUrl.indexOf("api/login.do") != -1) {
			logger.info("使用苍穹6.0以下版本的OpenAPI.");
			accessToken = getAccessTokenByAppToken(sb, tokenUrl, clientId, clientSecret, accountId, username);
		}
		else {
			if(tokenUrl.endsWith("oauth2/getToken") || tokenUrl.indexOf("oauth2/getToken") != -1) {
				logger.info("使用苍穹6.0以上版本的OpenAPI.");
			}
			// sb is not passed on this route, so a failure here leaves the detail part of the
			// final message empty.
			accessToken = getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
		}
		// A null or empty token skips the request entirely and falls through to the failure result
		// at the end.
		if(!StringUtils.isEmpty(accessToken)) {
			headerParamsMap.put("accesstoken", accessToken);  //苍穹OpenAPI接口基于AccessToken鉴权一般放这个参数中
			//获取接口参数
			String server = operationParam.getServer();
			String path = operationParam.getPath();
			String method = operationParam.getMethod();
			JSONObject data = buildRequestData(toolParams, toolType, method);
			// A RESTFUL_API tool whose method is neither GET nor POST keeps this placeholder. Its
			// data has no output, so the empty-response failure below is returned.
			BaseResult br = new BaseResult(new JSONObject());
			if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
				br = sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
			} else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
				if(StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
					br = sendGetRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
				}
				else if(StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
					br = sendPostJSONRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
				}
			}
			else {
				br = sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
			}
			// The send result's data is cast to JSONObject, and its output string is the text
			// examined below.
			JSONObject resdata = (JSONObject)br.getData();
			String output = resdata.getString("output");
			if(StringUtils.isEmpty(output)) {
				BaseResult baseResult = BaseResult.fail(ResManager.loadKDString("OpenAPI接口返回为空", "CosmicAccessTokenAuthHandler_0", "ai-gai-core", new Object[0]));
				JSONObject dataJo = new JSONObject();
				dataJo.put("output", "");
				baseResult.setData(dataJo);
				return baseResult;
			}
			// output must parse as a JSON object. There is no catch here, so a parse failure
			// propagates out of call.
			JSONObject res = JSONObject.parseObject(output);
			String errCode = res.getString("errorCode");
			logger.info("调用苍穹OpenAPI返回errcode:{}", errCode);
			// Success requires errorCode to equal 0 ignoring case; a missing errorCode is null and
			// also counts as failure. Example: {"errorCode":"401","message":"m"} returns a failure
			// with message m, errCode 401 and an empty output.
			if(!StringUtils.equalsIgnoreCase(errCode, "0")) {
				// 苍穹OpenAPI错误提示取message字段
				String errorMsg = res.getString("message");
				BaseResult baseResult = BaseResult.fail(errorMsg);
				JSONObject dataJo = new JSONObject();
				dataJo.put("output", "");
				baseResult.setData(dataJo);
				baseResult.setErrCode(errCode);
				return baseResult;
			}
			// On success, RESTFUL_API tools get the raw output text, while other types get only
			// the serialized data field.
			if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
				//Restful API工具请求成功则直接将返回内容作为返回值
				JSONObject dataJo = new JSONObject();
				dataJo.put("output", output);
				br.setData(dataJo);
			}
			else {
				//苍穹OpenAPI需要取data字段内容放output字段返回数据
				Object cosmicData = res.get("data");
				JSONObject dataJo = new JSONObject();
				dataJo.put("output", JSONObject.toJSONString(cosmicData));
				br.setData(dataJo);
			}
			return br;
		}
		// Reached only when no token was obtained; sb holds whatever error text the app-token
		// route appended.
		String errMsg = sb.toString();
		return BaseResult.fail(ResManager.loadKDString("调用第三方OpenAPI接口，通过苍穹AccessToken鉴权获取accessToken失败，clientId(%1$s)，%2$s", "CosmicAccessTokenAuthHandler_1", "ai-gai-core", new Object[]{clientId, errMsg}));
	}

	/**
	 * 获取云ERP接口AccessToken
	 * @param tokenUrl 云ERP AccessToken接口地址
	 * @param clientId 账号ID
	 * @param clientSecret 加密串
	 * @param accountId 账套ID
	 * @param username 用户名
	 * @return 集成OpenAPI接口Accesstoken
	 */
	public static String getAccessToken(String tokenUrl, String clientId, String clientSecret, String accountId, String username) {
		String accessToken = null;
		try {
			Map<String, Object> queryParamsMap = new HashMap<>();
			queryParamsMap.put("client_id", clientId);
			queryParamsMap.put("client_secret", clientSecret);
			queryParamsMap.put("accountId", accountId);
			queryParamsMap.put("username", username);
			// Nonce and timestamp are generated per call, so no two token requests carry the same
			// pair.
			queryParamsMap.put("nonce", UUID.randomUUID().toString());
			queryParamsMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
			String result = HttpClientUtils.postAppJson(tokenUrl, new HashMap<>(), queryParamsMap);
			if (!StringUtils.isEmpty(result)) {
				JSONObject response = JSONObject.parseObject(result);
				String errCode = response.getString("errorCode");
				if (Errors.OK.getCode().equalsIgnoreCase(errCode)) {
					JSONObject data = response.getJSONObject("data");
					if (data != null) {
						accessToken = data.getString("access_token");
					}
				}
			}
			return accessToken;
		} catch (Exception e) {
			logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}", e.getMessage());
			return accessToken;
		}
	}

	/**
	 * 通过AppToken的方式获取云ERP接口的AccessToken
	 * @param sb 失败流程记录
	 * @param tokenUrl 集成OpenAPI接口登录接口
	 * @param clientId message id
	 * @param clientSecret private key
	 * @param accountId 苍穹账套id
	 * @param username 苍穹接口用户
	 * @return 集成OpenAPI接口AccessToken
	 */
	public static String getAccessTokenByAppToken(StringBuilder sb, String tokenUrl, String clientId, String clientSecret, String accountId, String username) {
		String accessToken = null;
		try {
			String appTokenPrefix = tokenUrl.substring(0, tokenUrl.indexOf("api/login.do"));
			String appTokenUrl = String.format("%s%s", appTokenPrefix, "api/getAppToken.do");
			String appToken = getAppToken(sb, appTokenUrl, clientId, clientSecret, accountId);
			// A blank app token ends the attempt with a null result. Any error text from
			// getAppToken is already in sb.
			if(StringUtils.isBlank(appToken)) {
				logger.info("get app token error.");
			}
			else {
				Map<String, Object> queryParamsMap = new HashMap<>();
				queryParamsMap.put("user", username);
				queryParamsMap.put("usertype", "UserName");
				queryParamsMap.put("apptoken", appToken);
				queryParamsMap.put("accountId", accountId);
				String result = HttpClientUtils.postAppJson(tokenUrl, new HashMap<>(), queryParamsMap);
				if (!StringUtils.isEmpty(result)) {
					JSONObject response = JSONObject.parseObject(result);
					String state = response.getString("state");
					// Success is judged by state equal to success, ignoring case. Any other state
					// appends errorMsg to sb, and a missing errorMsg appends the text null. A
					// success state with no data returns null without adding text.
					if("success".equalsIgnoreCase(state)) {
						JSONObject data = response.getJSONObject("data");
						if (data != null) {
							accessToken = data.getString("access_token");
						}
					}
					else {
						String errorMsg = response.getString("errorMsg");
						sb.append(errorMsg);
					}

				}
			}
		} catch (Exception e) {
			// Exceptions, including any from building the URL, are recorded in sb and logged
			// rather than thrown.
			sb.append(e.getMessage());
			logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}", e.getMessage());
		}
		return accessToken;
	}




	/**
	 * 基于AppToken鉴权方式获取AppToken
	 * @param sb 执行异常流水
	 * @param appTokenUrl 集成OpenAPI接口获取App Token地址
	 * @param clientId Message ID
	 * @param clientSecret Private key
	 * @param accountId 账套ID
	 * @return AppToken
	 */
	public static String getAppToken(StringBuilder sb, String appTokenUrl, String clientId, String clientSecret, String accountId) {
		String appToken = null;
		try {
			Map<String, Object> queryParamsMap = new HashMap<>();
			queryParamsMap.put("appId", clientId);
			queryParamsMap.put("appSecret", clientSecret);
			queryParamsMap.put("accountId", accountId);
			String result = HttpClientUtils.postAppJson(appTokenUrl, new HashMap<>(), queryParamsMap);
			if (!StringUtils.isEmpty(result)) {
				JSONObject response = JSONObject.parseObject(result);
				String state = response.getString("state");
				if ("success".equalsIgnoreCase(state)) {
					JSONObject data = response.getJSONObject("data");
					if (data != null) {
						appToken = data.getString("app_token");
					}
				}
				else {
					String errorMsg = response.getString("errorMsg");
					sb.append(errorMsg);
				}

			}
		}
		catch (Exception e) {
			logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AppToken失败，错误信息：{}", e.getMessage());
			sb.append(e.getMessage());
		}
		return appToken;
	}
}
