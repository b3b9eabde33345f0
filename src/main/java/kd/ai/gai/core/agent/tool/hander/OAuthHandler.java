/*
 * Sends one request for a tool secured by the OAuth client-credentials grant, fetching a new token
 * on every call. The maps are filled through preHandler, the token is requested with the decoded
 * client secret, and the token is added to the query map as access_token before the usual dispatch
 * by tool type and method. A null token response, an empty token or a KDBizException each become a
 * failed BaseResult rather than an exception.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OAuthResponse;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * OAuth鉴权处理器
 */
public class OAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(OAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        logger.info("处理第三方OpenAPI工具OAuth鉴权接口参数:{}", JSONObject.toJSONString(params));
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        // 设置读取超时时间
        Integer timeout = params.getTimeout();
        setReadTimeout(timeout);
        String toolType = params.getToolType();
        JSONArray headers = params.getHeaders();
        JSONArray bodyCommonParams = params.getBodyCommonParams();

        //处理工具属性参数
        preHandler(toolType,toolParams,operationParam,headerParamsMap,queryParamsMap,pathParamsMap,headers,bodyCommonParams);

        OAuthCredentialsConfig config = (OAuthCredentialsConfig)params.getConfig();
        String tokenUrl = config.getTokenUrl();
        String clientId = config.getClientId();
        // The stored secret is decoded before being sent to the token endpoint.
        String clientSecret = ToolUtils.decoderToolAuthSecret(config.getClientSecret());
        String scope = config.getScope();
        OAuthResponse response = null;
        try {
            // Token failures reported by the endpoint arrive as a KDBizException and are turned
            // into a failure result by the catch below.
            response = getAccessToken(tokenUrl, clientId, clientSecret, scope);
            if (response != null) {
                String accessToken = response.getAccess_token();
                if (!StringUtils.isEmpty(accessToken)) {
                    // The token travels as a query parameter, not a header, and replaces any
                    // access_token entry preHandler already put there.
                    queryParamsMap.put("access_token", accessToken);
                    //获取接口参数
                    String server = operationParam.getServer();
                    String path = operationParam.getPath();
                    String method = operationParam.getMethod();
                    JSONObject data = buildRequestData(toolParams, toolType, method);
                    if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
                        return sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
                    } else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
                        if(StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
                            return sendGetRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
                        }
                        else if(StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
                            return sendPostJSONRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
                        }
                    }
                    // Fallback for any other tool type and for RESTFUL_API methods other than GET
                    // and POST.
                    return sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);

                }
                else {
                    // A response that parsed but carried no token ends here without sending the
                    // request.
                    return BaseResult.fail(ResManager.loadKDString("OAuth鉴权客户端模式获取accessToken为空", "OAuthHandler_0", "ai-gai-core", new Object[0]));
                }
            }
            else {
                return BaseResult.fail(ResManager.loadKDString("OAuth鉴权客户端模式获取accessToken失败,接口响应为空", "OAuthHandler_1", "ai-gai-core", new Object[0]));
            }
        } catch (KDBizException e) {
            logger.error(e.getMessage());
            return BaseResult.fail(e.getMessage());
        }

    }

    /**
     * OAuth鉴权客户端模式获取accessToken
     * @param tokenUrl 鉴权获取Token接口
     * @param clientId 客户端ID
     * @param clientSecret 客户端秘钥
     * @param scope 可访问数据范围
     * @return accessToken
     */
    private OAuthResponse getAccessToken(String tokenUrl, String clientId, String clientSecret, String scope) throws KDBizException {
        OAuthResponse response = null;
        try {
            Map<String, Object> queryParamsMap = new HashMap<>();
            queryParamsMap.put("grant_type", "client_credentials");
            queryParamsMap.put("client_id", clientId);
            queryParamsMap.put("client_secret", clientSecret);
            queryParamsMap.put("scope", scope);
            String result = HttpClientUtils.post(tokenUrl, new HashMap<>(), queryParamsMap);
            if (!StringUtils.isEmpty(result)) {
                JSONObject res = JSONObject.parseObject(result);
                // 出错情况，接口调用结果为: {"error_description":"client is invalid","error":"invalid_request"}
                if(res.containsKey("error")) {
                    String error = res.getString("error");
                    String errorDescription = res.getString("error_description");
                    logger.info(String.format("request access token response: (%s:%s)", error, errorDescription));
                    throw new KDBizException(String.format("%s:%s", error, errorDescription));
                }
                // Only access_token is read from the parsed response by call.
                response = JSONObject.parseObject(result, OAuthResponse.class);
            }
            return response;
        }
        catch (Exception e) {
            logger.error("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:{}", e.getMessage());
            throw new KDBizException(ResManager.loadKDString("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:%1$s", "OAuthHandler_2", "ai-gai-core", e.getMessage()));
        }
    }
}
