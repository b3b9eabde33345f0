/*
 * Calls a platform OpenAPI that is registered under a numeric id and adapts its reply. call parses
 * operationId, has CosmicOpenAPIUtils check the API and load its record, then invokes the record's
 * URL with the request's tool params and header through OpenApiSdkUtil. The record's
 * isoutparawithoutstatus flag decides the wrapping: bare data is wrapped as a success, and any
 * other result is cast to OpenApiResult. callApi turns that into a BaseResult for the APIService
 * contract.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

import org.apache.commons.lang3.ObjectUtils;

public class CosmicOpenAPIService extends APIService {

    private static final Log logger = LogFactory.getLog(CosmicOpenAPIService.class);


    public static CosmicOpenAPIService getService() {
        return new CosmicOpenAPIService();
    }


    /**
     * 调用苍穹内部OpenAPI接口
     */
    public OpenApiResult call(BaseAPI api) {
        logger.info("执行调用苍穹OpenAPI接口参数:{}", JSONObject.toJSONString(api));
        String operationId = api.getOperationId();
        if (ObjectUtils.isEmpty(operationId)) {
            return OpenApiResult.builder().fail(
                    ResManager.loadKDString("operationId参数错误，不能为空", "CosmicOpenAPIService_0", "ai-gai-core",
                            new Object[0]));
        }
        // A non-numeric id throws NumberFormatException from parseLong, which is not caught here.
        // An id of 0 throws a KDBizException instead of returning a failure.
        Long apiId = Long.parseLong(operationId);
        if (apiId == null || apiId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("参数错误，apiId不能为空。", "CosmicOpenAPIService_1", "ai-gai-core", new Object[0]));
        }
        // 检查苍穹OpenAPI接口有效性
        DynamicObject apiJo = CosmicOpenAPIUtils.checkIsSupportCosmicOperationOpenAPI(apiId);
        Boolean withoutStatus = apiJo.getBoolean("isoutparawithoutstatus");
        Map<String, Object> requestData = api.getToolParams();
        Map<String, String> header = api.getHeader();

        String apiUrl = apiJo.getString("urlformat");
        OpenApiResult openApiResult = null;
        try {
            // 调用苍穹OpenAPI
            Object result = OpenApiSdkUtil.invokeOpenApi(apiUrl, requestData, header);
            // When the flag is set, the endpoint returns bare data with no status, so it is
            // wrapped as a success with the OK status code.
            if (withoutStatus) {
                openApiResult = OpenApiResult.builder().success(result);
                //设置错误码
                openApiResult.setErrorCode(ApiErrorCode.OK.getStatusCode());
                return openApiResult;
            }
            // Otherwise the reply is expected to be an OpenApiResult already; null becomes a
            // Data_Invalid failure.
            openApiResult = result != null ? (OpenApiResult) result : OpenApiResult.builder().fail(ApiErrorCode.Data_Invalid.toString(),
                    ApiErrorCode.Data_Invalid.getStatusCode());
            return openApiResult;
        } catch (OpenApiException e) {
            // Only OpenApiException is turned into a failure carrying its message and code; other
            // exceptions propagate.
            openApiResult = OpenApiResult.builder().fail(e.getMessage(), e.getCode());
            return openApiResult;
        }
    }


    @Override
    public Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
        return null;
    }

    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api) {
        // Both arguments are ignored and getRequest() is used. On success the whole OpenApiResult
        // is wrapped. On failure the result carries the message, the error code, an empty data
        // object and status false.
        OpenApiResult result = call(getRequest());
        BaseResult br = null;
        if (result.isStatus()) {
            br = new BaseResult(result);
        } else {
            br = BaseResult.fail(result.getMessage());
            br.setErrCode(result.getErrorCode());
            br.setData(new JSONObject());
            br.setStatus(result.isStatus());
        }
        return br;
    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return null;
    }
}
