/*
 * Runs third-party OpenAPI tools whose operations are described by a swagger schema stored in the
 * tool config. call resolves a tool by id to its config. callApi then finds the requested
 * operation among those parsed from the schema and hands it to handlerCall from APIService.
 * reHandlerResult passes results through unchanged.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAPIService extends APIService {

    private static final Log logger = LogFactory.getLog(OpenAPIService.class);

    public static OpenAPIService getService(){
        return new OpenAPIService();
    }

    /**
     * Fails with a localized message when toolId is null or no tool exists for it, and only then
     * sets the tool type and delegates with the stored config.
     */
    public BaseResult call(ThirdOpenAPI api) {
        logger.info("执行调用第三方OpenAPI工具接口参数:{}", JSONObject.toJSONString(api));
        Long toolId = api.getToolId();
        if (toolId == null) {
            return BaseResult.fail(ResManager.loadKDString("toolId参数错误，不能为空", "OpenAPIService_0", "ai-gai-core", new Object[0]));
        }
        AgentTool tool = AgentToolService.getAgentTool(toolId);
        if (tool == null) {
            return BaseResult.fail(ResManager.loadKDString("工具不存在", "OpenAPIService_1", "ai-gai-core", new Object[0]));
        }
        api.setToolType(ToolConstant.ToolType.THIRD_OPENAPI);
        String config = tool.getConfig();
        return callApi(config,api);
    }

    /**
     * Skips the tool lookup and uses the given config directly. toolParams must itself contain
     * operationId, because callApi reads the operation name from there.
     */
    public BaseResult callOpenAPITool(String toolConfig,JSONObject toolParams){
        return callApi(toolConfig,new ThirdOpenAPI(null,null,toolParams));
    }
    @Override
    public Map<String,OperationParam> parserOperationParam(String toolConfig,String operationId) {
        JSONObject swagger=JSONObject.parseObject(toolConfig);
        String swaggerConfig=swagger.getString("swaggerSchema");
        return OpenAPIUtils.parseOperationParam(swaggerConfig);
    }

    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api) {
        // The cast requires api to be a ThirdOpenAPI. The operation name comes from the tool
        // params, not from the api's own fields. An id missing from the schema fails with that id
        // in the message.
        ThirdOpenAPI thirdOpenAPI = (ThirdOpenAPI) api;
        JSONObject toolParams = thirdOpenAPI.getToolParams();
        String operationId = toolParams.getString("operationId");
        Map<String,OperationParam> operationParamMap=parserOperationParam(toolConfig,operationId);
        if (!operationParamMap.containsKey(operationId)){
            return BaseResult.fail(String.format(ResManager.loadKDString("工具中不存在名为%s的接口", "OpenAPIService_2", "ai-gai-core", new Object[0]), operationId));
        }
        api.setToolType(ToolConstant.ToolType.THIRD_OPENAPI);
        OperationParam operationParam=operationParamMap.get(operationId);
        return handlerCall(toolConfig, api,operationParam);

    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return originResult;
    }

}
