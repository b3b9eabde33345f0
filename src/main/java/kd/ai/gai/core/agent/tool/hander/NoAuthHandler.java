/*
 * Sends one request for a tool that needs no authentication. It sets the read timeout and lets the
 * inherited preHandler fill empty header, query and path maps from the tool's parameters and its
 * common headers and body parameters. It then builds the body with buildRequestData and picks the
 * send method from the tool type and HTTP method.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 无鉴权处理类
 *
 */
public class NoAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(NoAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        logger.info("处理第三方OpenAPI工具无鉴权接口参数:{}", JSONObject.toJSONString(params));
        JSONObject toolParams = params.getToolParams();
        OperationParam operationParam = params.getOperationParam();
        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap = new HashMap<>();
        // 设置读取超时时间
        Integer timeout = params.getTimeout();
        // Applied before the maps are filled and before any send method runs.
        setReadTimeout(timeout);
        String toolType = params.getToolType();
        JSONArray headers = params.getHeaders();
        JSONArray bodyCommonParams = params.getBodyCommonParams();
        //处理工具属性参数
        preHandler(toolType,toolParams,operationParam,headerParamsMap,queryParamsMap,pathParamsMap,headers,bodyCommonParams);

        //获取接口参数
        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();
        JSONObject data = buildRequestData(toolParams, toolType, method);
        // The dispatch matches the other handlers. THIRD_OPENAPI uses sendCall, while RESTFUL_API
        // selects GET or POST by a case-insensitive method match.
        if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
            return sendCall(server,path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
            if(StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
                return sendGetRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
            }
            else if(StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
                return sendPostJSONRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
            }
        }
        // Fallback for any other tool type and for RESTFUL_API methods other than GET and POST, so
        // every path ends in a send call.
        return sendCall(server,path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
    }
}
