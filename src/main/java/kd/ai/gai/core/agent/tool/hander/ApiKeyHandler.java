/*
 * Sends one request for a tool secured by an API key. After setting the read timeout, it passes
 * three empty maps for headers, query and path values to the inherited preHandler, along with the
 * tool's parameters and its common headers and body parameters. It then puts the decoded key into
 * the header or query map named by the configured location. The body comes from buildRequestData,
 * and the tool type and HTTP method pick which inherited send method makes the call, with sendCall
 * as the default.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * api key 鉴权
 *
 */
public class ApiKeyHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(ApiKeyHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        logger.info("处理第三方OpenAPI工具APIKey鉴权接口参数:{}", JSONObject.toJSONString(params));
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        String toolType = params.getToolType();
        // 设置读取超时时间
        Integer timeout = params.getTimeout();
        setReadTimeout(timeout);
        // ApiKey鉴权配置
        APIKeyAuthConfig config = (APIKeyAuthConfig)params.getConfig();
        String location = config.getLocation();
        String paramName = config.getParamName();
        // The stored key is decoded by ToolUtils first, and only the decoded value is placed in
        // the request.
        String paramValue = ToolUtils.decoderToolAuthSecret(config.getParamValue());
        JSONArray headers = params.getHeaders();
        JSONArray bodyCommonParams = params.getBodyCommonParams();
        //处理工具属性参数
        preHandler(toolType, toolParams, operationParam, headerParamsMap, queryParamsMap, pathParamsMap, headers,
                bodyCommonParams);
        // The key is added after preHandler, so it replaces any entry of the same name already in
        // that map. Locations are matched without regard to case. A location that matches none of
        // the three branches adds no key, and the request is still sent.
        if(StringUtils.equalsIgnoreCase(location, SecurityScheme.In.HEADER.getValue())) {
            headerParamsMap.put(paramName, paramValue);
        }
        else if(StringUtils.equalsIgnoreCase(location, SecurityScheme.In.QUERY.getValue())) {
            queryParamsMap.put(paramName, paramValue);
        }
        else if(StringUtils.equalsIgnoreCase(location, SecurityScheme.In.COOKIE.getValue())) {
            //cookie功能暂未支持
        }
        //获取接口参数
        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();
        JSONObject data = buildRequestData(toolParams, toolType, method);
        // THIRD_OPENAPI always goes through sendCall; RESTFUL_API uses the GET or POST sender,
        // chosen by a case-insensitive match on the method.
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
        // Reached for any other tool type, and for a RESTFUL_API tool whose method is neither GET
        // nor POST, such as PUT.
        return sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);

    }
}
